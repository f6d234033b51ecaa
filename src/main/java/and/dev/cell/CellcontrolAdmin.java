package and.dev.cell;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import com.galmerio.mdm.MdmPolicyManager;

import org.json.JSONObject;

/**
 * The app's device admin. While it is active the app cannot be uninstalled, and Knox needs it for
 * its restrictions. On the vendor's E4610 it is also the admin in whose name the galmerio MDM
 * service installs the app's updates.
 */
public class CellcontrolAdmin extends DeviceAdminReceiver {

    /**
     * PackageManager's hidden flag: replace the installed app, keeping its data.
     */
    private static final int INSTALL_REPLACE_EXISTING = 2;

    static ComponentName getComponentName(Context context) {
        return new ComponentName(context, CellcontrolAdmin.class);
    }

    static boolean isAdminActive(Context context) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm.isAdminActive(getComponentName(context));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return false;
    }

    /**
     * Removes the admin, which lifts the no-uninstall protection (Policy, for an unregistered
     * phone).
     */
    static void deactivateNoUninstall(Context context) {
        try {
            if (!isAdminActive(context))
                return;

            GeneralInfo.log("removing device admin");
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.removeActiveAdmin(getComponentName(context));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Policy key androidGalmerioUpdate ({versionCode, src}): when the policy offers a newer version
     * and allows automatic updates, the galmerio MDM service is asked to install it from src.
     */
    static void galmerioUpdate() {
        try {
            JSONObject update = Policy.galmerioUpdate;
            int versionCode = update.getInt(Policy.UPDATE_VERSION_CODE);

            if (versionCode <= BuildConfig.VERSION_CODE || !Policy.galmerioAutoUpdate) {
                GeneralInfo.log("galmerio update to " + versionCode + " not installed, auto update: " + Policy.galmerioAutoUpdate);
                return;
            }

            Context context = CellApplication.getContext();
            boolean accepted = new MdmPolicyManager().installPackage(getComponentName(context),
                    Uri.parse(update.getString(Policy.UPDATE_SRC)), null, INSTALL_REPLACE_EXISTING, context.getPackageName());
            GeneralInfo.log("galmerio update to " + versionCode + " accepted: " + accepted);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
