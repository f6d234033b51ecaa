package com.galmerio.mdm;

import android.content.ComponentName;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the galmerio vendor MDM system service "mdm_policy" (served by no registry).
 * MdmPolicyManager finds it through ServiceManager; under Robolectric register it with
 * ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class, new MdmPolicyService()).
 *
 * It keeps what it is told, for the whole device (admin and user ids are not told apart), so each
 * getter reads back what its setter wrote: masks and settings in values, lists and requests in
 * lists. Install and uninstall requests are kept and accepted. What only a device can do (factory
 * reset, reboot, emergency call, device logs, stopping processes, mail accounts) it refuses.
 */
public class MdmPolicyService extends IMdmPolicyManager.Stub {
    /** The service speaks the same version as MdmPolicyManager's library. */
    private static final int VERSION = 16;
    /** The mail account setters' failure code, the same as MdmPolicyManager's fallback. */
    private static final int MAIL_REFUSED = 400;

    public final Map<String, Object> values = new HashMap<>();
    public final Map<String, List<String>> lists = new HashMap<>();

    private synchronized boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T get(String key, T absent) {
        Object value = values.get(key);
        return value == null ? absent : (T) value;
    }

    private synchronized List<String> list(String key) {
        List<String> list = lists.get(key);
        if (list == null) {
            list = new ArrayList<>();
            lists.put(key, list);
        }
        return list;
    }

    private synchronized boolean add(String key, String entry) {
        return list(key).add(entry);
    }

    private synchronized boolean has(String key, String entry) {
        return list(key).contains(entry);
    }

    private synchronized void clear(String key) {
        list(key).clear();
    }

    @Override public boolean allowInstallation(ComponentName admin, int uid, int allow, int userId) { return set("allowInstallation:" + uid, allow); }
    @Override public boolean installPackage(ComponentName admin, Uri packageUri, PackageInstallObserver observer, int flags, String installerPackageName, int userId) { return add("installPackage", String.valueOf(packageUri)); }
    @Override public boolean uninstallPackage(ComponentName admin, String packageName, PackageDeleteObserver observer, boolean keepData, int userId) { return add("uninstallPackage", packageName); }
    @Override public boolean stopProcessByPackage(ComponentName admin, String packageName, int userId) { return false; }
    @Override public boolean doFactoryDataReset(ComponentName admin, boolean wipeExternal) { return false; }
    @Override public boolean doRebootDevice(ComponentName admin, int userId) { return false; }
    @Override public boolean emergencyCall(ComponentName admin, String number) { return false; }
    /** The stand-in device has no emergency numbers of its own. */
    @Override public String[] getEmergencyCallNumbers(ComponentName admin) { return new String[0]; }
    @Override public int getVersion() { return VERSION; }

    @Override public boolean createVpnProfile(ComponentName admin, VpnProfile profile, int userId) { return add("vpn", profile.getVpnName()); }
    @Override public synchronized boolean removeVpnProfile(ComponentName admin, String name, int userId) { return list("vpn").remove(name); }
    @Override public synchronized List<String> getVpnNames(ComponentName admin, int userId) { return new ArrayList<>(list("vpn")); }

    @Override public boolean getDeviceLog(ComponentName admin, String type, String path) { return false; }
    @Override public boolean removeDeviceLog(ComponentName admin) { return false; }
    @Override public boolean setDeviceLogEnable(ComponentName admin, int mode, byte[] key) { return set("deviceLogEnable", mode); }
    @Override public int getDeviceLogEnable(ComponentName admin) { return get("deviceLogEnable", 0); }

    @Override public int setMailAccountForExchange(ComponentName admin, String s1, String s2, String s3, String s4, String s5, int i1, String s6) { return MAIL_REFUSED; }
    @Override public int setMailAccountForExchangeIdCert(ComponentName admin, String s1, String s2, String s3, String s4, String s5, int i1, String s6, String s7, byte[] cert, String s8) { return MAIL_REFUSED; }
    @Override public int setMailAccountForIMAP(ComponentName admin, String s1, String s2, String s3, String s4, String s5, String s6, int i1, String s7, String s8, int i2) { return MAIL_REFUSED; }
    @Override public int setMailAccountForPOP3(ComponentName admin, String s1, String s2, String s3, String s4, String s5, String s6, int i1, String s7, String s8, int i2) { return MAIL_REFUSED; }
    @Override public boolean removeMailAccount(ComponentName admin, String type, String address) { return false; }

    @Override public boolean setApplicationEnabledSetting(ComponentName admin, String packageName, boolean enabled, int userId) { return set("applicationEnabled:" + packageName, enabled); }
    @Override public boolean getApplicationEnabledSetting(ComponentName admin, String packageName, int userId) { return get("applicationEnabled:" + packageName, true); }
    @Override public boolean setAssignePttApp(ComponentName admin, String packageName, String intentName, boolean flag, int userId) { set("pttIntentName", intentName); return set("pttPackageName", packageName); }
    @Override public boolean initializeAssignedPttApp(ComponentName admin, int userId) { set("pttIntentName", null); return set("pttPackageName", null); }
    @Override public String getAssignedPttPackageName(ComponentName admin, int userId) { return get("pttPackageName", null); }
    @Override public String getAssignedPttIntentName(ComponentName admin, int userId) { return get("pttIntentName", null); }
    @Override public void setBluetoothCod(ComponentName admin, long cod, int userId) { set("bluetoothCod", cod); }
    @Override public void clearBluetoothCod(ComponentName admin, int userId) { set("bluetoothCod", null); }
    @Override public long getBluetoothCod(int userId) { return get("bluetoothCod", 0L); }
    @Override public boolean setLauncherApp(ComponentName admin, String packageName, int userId) { return set("launcherApp", packageName); }
    @Override public boolean releaseLauncherApp(ComponentName admin, int userId) { return set("launcherApp", null); }
    @Override public int getMdmSetLauncherStatus(ComponentName admin, int userId) { return get("launcherApp", null) != null ? MdmPolicyManager.MDM_LAUNCHER_SET : MdmPolicyManager.NOT_ACTIVE; }
    @Override public boolean setRecoveryModeRestricted(ComponentName admin, boolean restricted, int userId) { return set("recoveryModeRestricted", restricted); }
    @Override public boolean getRecoveryModeRestricted(ComponentName admin, int userId) { return get("recoveryModeRestricted", false); }
    @Override public boolean setUnknownSourceEnabledSetting(ComponentName admin, boolean enabled, int userId) { return set("unknownSourceEnabled", enabled); }
    @Override public boolean getUnknownSourceEnabledSetting(ComponentName admin, int userId) { return get("unknownSourceEnabled", false); }

    @Override public boolean setAlertNotifications(ComponentName admin, int mask, int userId) { return set("alertNotifications", mask); }
    @Override public int getAlertNotifications(ComponentName admin, int userId) { return get("alertNotifications", 0); }
    @Override public boolean setBluetoothRestricted(ComponentName admin, int mask, int userId) { return set("bluetoothRestricted", mask); }
    @Override public int getBluetoothRestricted(ComponentName admin, int userId) { return get("bluetoothRestricted", 0); }
    @Override public boolean setCaptureRestricted(ComponentName admin, int mask, int userId) { return set("captureRestricted", mask); }
    @Override public int getCaptureRestricted(ComponentName admin, int userId) { return get("captureRestricted", 0); }
    @Override public boolean setCellularRestricted(ComponentName admin, int mask, int userId) { return set("cellularRestricted", mask); }
    @Override public int getCellularRestricted(ComponentName admin, int userId) { return get("cellularRestricted", 0); }
    @Override public boolean setFeatureForceEnable(ComponentName admin, int mask, int userId) { return set("featureForceEnable", mask); }
    @Override public int getFeatureForceEnable(ComponentName admin, int userId) { return get("featureForceEnable", 0); }
    @Override public boolean setFeatureRestricted(ComponentName admin, int mask, int userId) { return set("featureRestricted", mask); }
    @Override public int getFeatureRestricted(ComponentName admin, int userId) { return get("featureRestricted", 0); }
    @Override public boolean setHomeScreenRotationEnable(ComponentName admin, int mask, int userId) { return set("homeScreenRotationEnable", mask); }
    @Override public int getHomeScreenRotationEnable(ComponentName admin, int userId) { return get("homeScreenRotationEnable", 0); }
    @Override public boolean setLocationRequired(ComponentName admin, int mask, int userId) { return set("locationRequired", mask); }
    @Override public int getLocationRequired(ComponentName admin, int userId) { return get("locationRequired", 0); }
    @Override public boolean setLocationRestricted(ComponentName admin, int mask, int userId) { return set("locationRestricted", mask); }
    @Override public int getLocationRestricted(ComponentName admin, int userId) { return get("locationRestricted", 0); }
    @Override public boolean setMdmKeyRestricted(ComponentName admin, int mask, int userId) { return set("mdmKeyRestricted", mask); }
    @Override public int getMdmKeyRestricted(ComponentName admin, int userId) { return get("mdmKeyRestricted", 0); }
    @Override public boolean setMdmUsbRestricted(ComponentName admin, int mask, int userId) { return set("mdmUsbRestricted", mask); }
    @Override public int getMdmUsbRestricted(ComponentName admin, int userId) { return get("mdmUsbRestricted", 0); }
    @Override public boolean setMdmWifiRestricted(ComponentName admin, int mask, int userId) { return set("mdmWifiRestricted", mask); }
    @Override public int getMdmWifiRestricted(ComponentName admin, int userId) { return get("mdmWifiRestricted", 0); }
    @Override public boolean setNativeAppRestricted(ComponentName admin, int mask, int userId) { return set("nativeAppRestricted", mask); }
    @Override public int getNativeAppRestricted(ComponentName admin, int userId) { return get("nativeAppRestricted", 0); }
    @Override public boolean setNetworkFunctions(ComponentName admin, int mask, int userId) { return set("networkFunctions", mask); }
    @Override public int getNetworkFunctions(ComponentName admin, int userId) { return get("networkFunctions", 0); }
    @Override public boolean setOffModeCharge(ComponentName admin, int mask, int userId) { return set("offModeCharge", mask); }
    @Override public int getOffModeCharge(ComponentName admin, int userId) { return get("offModeCharge", 0); }
    @Override public boolean setPhoneCallRestricted(ComponentName admin, int mask, int userId) { return set("phoneCallRestricted", mask); }
    @Override public int getPhoneCallRestricted(ComponentName admin, int userId) { return get("phoneCallRestricted", 0); }
    @Override public boolean setSdcardRestricted(ComponentName admin, int mask, int userId) { return set("sdcardRestricted", mask); }
    @Override public int getSdcardRestricted(ComponentName admin, int userId) { return get("sdcardRestricted", 0); }
    @Override public boolean setStorageEncryption(ComponentName admin, int mask, int userId) { return set("storageEncryption", mask); }
    @Override public int getStorageEncryption(ComponentName admin, int userId) { return get("storageEncryption", 0); }

    @Override public void clearAllowedIncomingNumber(ComponentName admin, int userId) { clear("allowedIncomingNumbers"); }
    @Override public void setAllowedIncomingNumber(ComponentName admin, String number, int userId) { add("allowedIncomingNumbers", number); }
    @Override public boolean hasAllowedIncomingNumber(ComponentName admin, String number, int userId) { return has("allowedIncomingNumbers", number); }
    @Override public void clearAllowedOutgoingNumber(ComponentName admin, int userId) { clear("allowedOutgoingNumbers"); }
    @Override public void setAllowedOutgoingNumber(ComponentName admin, String number, int userId) { add("allowedOutgoingNumbers", number); }
    @Override public boolean hasAllowedOutgoingNumber(ComponentName admin, String number, int userId) { return has("allowedOutgoingNumbers", number); }
    @Override public void clearAllowedManageContactListPackages(ComponentName admin, int userId) { clear("manageContactListPackages"); }
    @Override public void setAllowedManageContactListPackages(ComponentName admin, String packageName, int userId) { add("manageContactListPackages", packageName); }
    @Override public boolean hasAllowedManageContactListPackage(ComponentName admin, String packageName, int userId) { return has("manageContactListPackages", packageName); }
    @Override public void clearDataSaverWhiteListPackages(ComponentName admin, int userId) { clear("dataSaverWhiteList"); }
    @Override public void setDataSaverWhiteListPackages(ComponentName admin, String packageName, int userId) { add("dataSaverWhiteList", packageName); }
    @Override public boolean hasDataSaverWhiteListPackage(ComponentName admin, String packageName, int userId) { return has("dataSaverWhiteList", packageName); }
    @Override public synchronized void setWhiteListToDataSaver() { lists.put("dataSaverWhiteListApplied", new ArrayList<>(list("dataSaverWhiteList"))); }
    @Override public void clearDeactivateAdminBlockedPackages(ComponentName admin, int userId) { clear("deactivateAdminBlocked"); }
    @Override public void setDeactivateAdminBlockedPackages(ComponentName admin, String packageName, int userId) { add("deactivateAdminBlocked", packageName); }
    @Override public boolean hasDeactivateAdminBlockedPackage(ComponentName admin, String packageName, int userId) { return has("deactivateAdminBlocked", packageName); }
    @Override public void clearDozeWhiteListPackages(ComponentName admin, int userId) { clear("dozeWhiteList"); }
    @Override public void setDozeWhiteListPackages(ComponentName admin, String packageName, int userId) { add("dozeWhiteList", packageName); }
    @Override public boolean hasDozeWhiteListPackage(ComponentName admin, String packageName, int userId) { return has("dozeWhiteList", packageName); }
    @Override public void clearUnremovablePackages(ComponentName admin, int userId) { clear("unremovable"); }
    @Override public void setUnremovablePackages(ComponentName admin, String packageName, int userId) { add("unremovable", packageName); }
    @Override public boolean hasUnremovablePackage(ComponentName admin, String packageName, int userId) { return has("unremovable", packageName); }
}
