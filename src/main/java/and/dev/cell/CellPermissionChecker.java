package and.dev.cell;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Run by CellService at start and on ACTION_CHECK_PERMISSIONS: runs the default-dialer probe and
 * notifies the user when a permission or special access is still missing.
 */
class CellPermissionChecker {
    static final int PERMISSIONS_ID = 4015;

    CellPermissionChecker(Context context) {
        try {
            // Also runs a probe that was deferred because a call was in progress.
            TruceTelephony.isDefaultDialerNeeded(context);

            List<String> missing = Permissions.getMissingPermissions(context);

            for (int label : PermissionsActivity.getMissingSpecial(context).keySet())
                missing.add(context.getString(label));

            if (!missing.isEmpty()) {
                GeneralInfo.log("missing permissions: " + missing);
                new CellNotification(context).notify(context.getString(R.string.permissions_title),
                        context.getString(R.string.permissions_needed),
                        new Intent(context, PermissionsActivity.class), PERMISSIONS_ID);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
