package and.dev.cell;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.samsung.android.knox.EnterpriseDeviceManager;

/**
 * Applies the policy's Knox part (Policy.knoxPolicy) through Samsung Knox. Every Knox restriction
 * stays behind the Knox licence: until KnoxLicenseReceiver has stored a successful activation
 * ("knoxActivated"), the service only asks for the activation through KnoxActivity. On a phone
 * without Knox it logs that Knox is not there, turns Policy.useKnox off and does nothing more.
 */
public class KnoxMDMService extends Service implements Constants {

    static final String ACTION_KNOX_POLICY_UPDATED = "KNOX_POLICY_UPDATED";
    static final String ACTION_ACTIVATE_KNOX = "ACTIVATE_KNOX";
    /**
     * Both are sent without a dot after the prefix (CellService, ShutdownReceiver,
     * ManagedDeviceService); they are matched as they are sent.
     */
    static final String ACTION_CHECK_KNOX_STATUS = "and.dev.cellACTION_CHECK_KNOX_STATUS";
    static final String ACTION_BECOME_LAUNCHER = "and.dev.cellACTION_BECOME_LAUNCHER";
    static final String ACTION_SHOW_LAUNCHER = "and.dev.cell.ACTION_SHOW_LAUNCHER";
    static final String EXTRA_SHOW_LAUNCHER = "and.dev.cell.EXTRA_SHOW_LAUNCHER";
    static final String EXTRA_ACTIVITY_RESUMED = "and.dev.cell.EXTRA_ACTIVITY_RESUMED";

    /**
     * BECOME_LAUNCHER arrives on every managed pass while an allowed app is up; Knox is told once
     * until kiosk mode ends.
     */
    private static boolean defaultLauncherSet = false;

    public static void start(Context context, String action) {
        try {
            Intent intent = new Intent(context, KnoxMDMService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Called by KnoxLicenseReceiver after a successful activation: keeps its time and applies the
     * policy, which the licence now allows.
     */
    static void licenseActivated(Context context, String action) {
        try {
            GeneralInfo.log("knox license activated by " + action);
            Prefs.put("knoxLicenseActivated", System.currentTimeMillis());
            start(context, ACTION_KNOX_POLICY_UPDATED);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Called on every managed pass. Knox is told only when the wanted state differs from the one
     * stored in "knoxKioskMode", which is written once Knox has taken the whole change.
     */
    static synchronized void setKioskMode(Context context, boolean enable) {
        try {
            if (Prefs.getBoolean("knoxKioskMode", false) == enable)
                return;

            GeneralInfo.log("setting knox kiosk mode: " + enable);
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            KnoxPolicy policy = Policy.knoxPolicy != null ? Policy.knoxPolicy : new KnoxPolicy(null);

            if (enable) {
                edm.enableKioskMode(context.getPackageName());
            } else {
                edm.disableKioskMode();
                if (defaultLauncherSet || Prefs.getBoolean("knoxDefaultLauncherSet", false)) {
                    edm.clearDefaultLauncher(context.getPackageName());
                    defaultLauncherSet = false;
                    Prefs.put("knoxDefaultLauncherSet", false);
                }
            }

            // Entering applies the policy's restrictions; leaving lifts them all.
            edm.hideStatusBar(enable && policy.hideStatusBar);
            edm.allowMultiWindowMode(!enable || policy.allowMultiWindowMode);
            edm.allowTaskManager(!enable || policy.allowTaskManager);
            edm.allowEdgeScreen(!enable || policy.allowEdgeScreen);
            edm.allowRecentsKey(!enable || policy.allowRecentsKey);
            for (String app : context.getResources().getStringArray(R.array.voiceAssistantApps))
                edm.setApplicationEnabled(app, !(enable && policy.disableVoiceAssistants));

            Prefs.put("knoxKioskMode", enable);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String action = intent.getAction();
            GeneralInfo.log("KnoxMDMService action: " + action);

            if (action != null && isKnoxAvailable()) {
                switch (action) {
                    case ACTION_KNOX_POLICY_UPDATED:
                        policyUpdated();
                        break;
                    case ACTION_ACTIVATE_KNOX:
                        // The answer comes back as the licence status broadcast (KnoxLicenseReceiver).
                        EnterpriseDeviceManager.getInstance(this).activateLicense(LICENSE_KEY);
                        break;
                    case ACTION_CHECK_KNOX_STATUS:
                        // A kiosk mode left on (a restart in a trip, or a shutdown) is released
                        // once the phone is no longer blocked.
                        if (!Globals.inManagedState || Policy.allowBlocking == 0)
                            setKioskMode(this, false);
                        break;
                    case ACTION_BECOME_LAUNCHER:
                        becomeLauncher();
                        break;
                    case ACTION_SHOW_LAUNCHER:
                        showLauncher(intent.getBooleanExtra(EXTRA_SHOW_LAUNCHER, false),
                                intent.getBooleanExtra(EXTRA_ACTIVITY_RESUMED, false));
                        break;
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Any failure of the Knox SDK (exception or missing class) means Knox is not on this phone.
     */
    private boolean isKnoxAvailable() {
        try {
            return EnterpriseDeviceManager.getAPILevel() > 0;
        } catch (Throwable e) {
            GeneralInfo.log("Knox is not available on this device, going on without it: " + e);
            Policy.useKnox = false;
        }
        return false;
    }

    /**
     * Without an activated licence the user is asked for it; SINGLE_TOP keeps an open KnoxActivity
     * and its state. The restrictions need the device admin as well.
     */
    private void policyUpdated() throws Exception {
        if (!Prefs.getBoolean("knoxActivated", false)) {
            GeneralInfo.log("knox license not activated, asking the user");
            Intent activation = new Intent(this, KnoxActivity.class);
            activation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(activation);
            return;
        }

        KnoxPolicy policy = Policy.knoxPolicy;
        if (policy == null)
            return;
        if (!CellcontrolAdmin.isAdminActive(this)) {
            GeneralInfo.log("knox policy waits for the device admin");
            return;
        }

        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(this);
        edm.allowSafeMode(policy.allowSafeMode);
        edm.allowPowerSavingMode(policy.allowPowerSavingMode);
        edm.setApplicationUninstallationEnabled(getPackageName(), policy.uninstallEnabled);
        if (policy.setNotificationMode)
            edm.setApplicationNotificationMode(policy.notificationMode);

        if (policy.update != null && policy.update.getInt(Policy.UPDATE_VERSION_CODE) > BuildConfig.VERSION_CODE) {
            GeneralInfo.log("knox update to version " + policy.update.getInt(Policy.UPDATE_VERSION_CODE));
            edm.installApplication(policy.update.getString(Policy.UPDATE_SRC));
        }

        // A policy that no longer asks for kiosk mode releases it.
        if (!KnoxPolicy.shouldUseKnoxKioskMode())
            setKioskMode(this, false);
    }

    /**
     * An allowed app is in front during kiosk mode: the app becomes the default launcher, so that
     * home leads back to the blocking screen.
     */
    private void becomeLauncher() {
        if (defaultLauncherSet || Policy.knoxPolicy == null || !Policy.knoxPolicy.becomeDefaultLauncher)
            return;

        EnterpriseDeviceManager.getInstance(this).setDefaultLauncher(getPackageName());
        defaultLauncherSet = true;
        Prefs.put("knoxDefaultLauncherSet", true);
    }

    /**
     * In kiosk mode the blocking screen is shown as the launcher activity, and hidden by closing
     * that activity.
     */
    private void showLauncher(boolean show, boolean activityResumed) {
        if (show && !activityResumed) {
            Intent launcher = new Intent(this, BlockingScreenActivity.class);
            launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launcher.setAction("and.dev.cell.ACTION_SHOW_BLOCKINGSCREEN_VIEW");
            launcher.putExtra(BlockingScreenService.EXTRA_BLOCKING, Globals.inManagedState);
            startActivity(launcher);
        } else if (!show && activityResumed) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("and.dev.cell.CLOSE_BLOCKINGSCREEN_ACTIVITY"));
        }
    }
}
