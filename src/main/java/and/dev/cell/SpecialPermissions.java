package and.dev.cell;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

/**
 * Checks for the access that is granted in the system settings rather than by a permission
 * request. Below the API level that introduced each setting the access comes with the install.
 */
public class SpecialPermissions {

    // Usage access, used to read the foreground app.
    static boolean checkUsageStatisticsPermission(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());

            if (mode == AppOpsManager.MODE_DEFAULT)
                return Permissions.checkPermission(context, "android.permission.PACKAGE_USAGE_STATS");

            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;
    }

    static boolean checkWriteSettingsPermission(Context context) {
        try {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;
    }

    // Do Not Disturb access.
    static boolean checkPermissionForNotificationPolicyAccess(Context context) {
        try {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;
    }

    static boolean checkDrawOverOtherApps(Context context) {
        try {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;
    }
}
