package com.samsung.android.knox;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Samsung Knox's EnterpriseDeviceManager (the Knox SDK is served by no registry),
 * with only the members the app calls.
 *
 * It answers as a phone without Knox: getAPILevel() and getInstance() throw, unless the Java
 * system property "knox.apiLevel" names a Knox API level above 0 (a Samsung phone with Knox).
 * The licence service behind activateLicense() always refuses: it answers with the licence status
 * broadcast, as a failure (error 201, invalid licence; result type 800, activation). No licence is
 * ever active, so every policy call is refused with a SecurityException, as a device does.
 */
public class EnterpriseDeviceManager {
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    private static final int ERROR_INVALID_LICENSE = 201;
    private static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;

    private final Context context;

    private EnterpriseDeviceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static int getAPILevel() {
        int level = Integer.getInteger("knox.apiLevel", 0);
        if (level <= 0)
            throw new UnsupportedOperationException("Knox is not available on this device");
        return level;
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        getAPILevel();
        return new EnterpriseDeviceManager(context);
    }

    /**
     * The licence server refuses every key. The answer comes back to the calling app only.
     */
    public void activateLicense(String licenseKey) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra("edm.intent.extra.knox_license.status", "fail");
        intent.putExtra("edm.intent.extra.knox_license.errorcode", ERROR_INVALID_LICENSE);
        intent.putExtra("edm.intent.extra.knox_license.result_type", LICENSE_RESULT_TYPE_ACTIVATION);
        context.sendBroadcast(intent);
    }

    public void allowSafeMode(boolean allow) { refuse(); }
    public void allowPowerSavingMode(boolean allow) { refuse(); }
    public void setApplicationUninstallationEnabled(String packageName, boolean enabled) { refuse(); }
    public void setApplicationNotificationMode(int mode) { refuse(); }
    public void installApplication(String source) { refuse(); }
    public void setApplicationEnabled(String packageName, boolean enabled) { refuse(); }
    public void setDefaultLauncher(String packageName) { refuse(); }
    public void clearDefaultLauncher(String packageName) { refuse(); }
    public void enableKioskMode(String packageName) { refuse(); }
    public void disableKioskMode() { refuse(); }
    public void hideStatusBar(boolean hide) { refuse(); }
    public void allowMultiWindowMode(boolean allow) { refuse(); }
    public void allowTaskManager(boolean allow) { refuse(); }
    public void allowEdgeScreen(boolean allow) { refuse(); }
    public void allowRecentsKey(boolean allow) { refuse(); }

    private void refuse() {
        throw new SecurityException("No active Knox licence");
    }
}
