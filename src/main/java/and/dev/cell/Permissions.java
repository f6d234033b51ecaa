package and.dev.cell;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions the app needs: the policy's androidPermissions list, or without one
 * every dangerous permission that the manifest requests.
 */
public class Permissions {
    private static List<String> permissionsList;

    static void initPermissionsList(Context context, JSONArray policyPermissions) {
        try {
            List<String> list = new ArrayList<>();

            if (policyPermissions != null) {
                for (int i = 0; i < policyPermissions.length(); i++)
                    list.add(policyPermissions.getString(i));
            } else {
                PackageManager pm = context.getPackageManager();
                String[] requested = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;

                if (requested != null) {
                    for (String permission : requested) {
                        try {
                            if ((pm.getPermissionInfo(permission, 0).protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS)
                                list.add(permission);
                        } catch (PackageManager.NameNotFoundException e) {
                            // A permission this Android version does not know is never asked for.
                        }
                    }
                }
            }

            permissionsList = list;
            GeneralInfo.log("permissions list: " + list);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static boolean checkPermission(Context context, String permission) {
        try {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;
    }

    // The permissions of the list that are not granted yet.
    static List<String> getMissingPermissions(Context context) {
        if (permissionsList == null)
            initPermissionsList(context, null);

        List<String> missing = new ArrayList<>();

        for (String permission : permissionsList) {
            if (!checkPermission(context, permission))
                missing.add(permission);
        }

        return missing;
    }
}
