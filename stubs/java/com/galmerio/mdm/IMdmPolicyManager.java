package com.galmerio.mdm;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the binder interface of the galmerio vendor MDM system service "mdm_policy" (served
 * by no registry), with the calls MdmPolicyManager makes. Stub.asInterface hands back a service
 * living in this process (such as MdmPolicyService); it has no proxy for another process.
 */
public interface IMdmPolicyManager extends IInterface {

    abstract class Stub extends Binder implements IMdmPolicyManager {
        private static final String DESCRIPTOR = "com.galmerio.mdm.IMdmPolicyManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMdmPolicyManager asInterface(IBinder binder) {
            if (binder == null)
                return null;
            return (IMdmPolicyManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    boolean allowInstallation(ComponentName admin, int uid, int allow, int userId) throws RemoteException;
    boolean installPackage(ComponentName admin, Uri packageUri, PackageInstallObserver observer, int flags, String installerPackageName, int userId) throws RemoteException;
    boolean uninstallPackage(ComponentName admin, String packageName, PackageDeleteObserver observer, boolean keepData, int userId) throws RemoteException;
    boolean stopProcessByPackage(ComponentName admin, String packageName, int userId) throws RemoteException;
    boolean doFactoryDataReset(ComponentName admin, boolean wipeExternal) throws RemoteException;
    boolean doRebootDevice(ComponentName admin, int userId) throws RemoteException;
    boolean emergencyCall(ComponentName admin, String number) throws RemoteException;
    String[] getEmergencyCallNumbers(ComponentName admin) throws RemoteException;
    int getVersion() throws RemoteException;

    boolean createVpnProfile(ComponentName admin, VpnProfile profile, int userId) throws RemoteException;
    boolean removeVpnProfile(ComponentName admin, String name, int userId) throws RemoteException;
    List<String> getVpnNames(ComponentName admin, int userId) throws RemoteException;

    boolean getDeviceLog(ComponentName admin, String type, String path) throws RemoteException;
    boolean removeDeviceLog(ComponentName admin) throws RemoteException;
    boolean setDeviceLogEnable(ComponentName admin, int mode, byte[] key) throws RemoteException;
    int getDeviceLogEnable(ComponentName admin) throws RemoteException;

    int setMailAccountForExchange(ComponentName admin, String s1, String s2, String s3, String s4, String s5, int i1, String s6) throws RemoteException;
    int setMailAccountForExchangeIdCert(ComponentName admin, String s1, String s2, String s3, String s4, String s5, int i1, String s6, String s7, byte[] cert, String s8) throws RemoteException;
    int setMailAccountForIMAP(ComponentName admin, String s1, String s2, String s3, String s4, String s5, String s6, int i1, String s7, String s8, int i2) throws RemoteException;
    int setMailAccountForPOP3(ComponentName admin, String s1, String s2, String s3, String s4, String s5, String s6, int i1, String s7, String s8, int i2) throws RemoteException;
    boolean removeMailAccount(ComponentName admin, String type, String address) throws RemoteException;

    boolean setApplicationEnabledSetting(ComponentName admin, String packageName, boolean enabled, int userId) throws RemoteException;
    boolean getApplicationEnabledSetting(ComponentName admin, String packageName, int userId) throws RemoteException;
    boolean setAssignePttApp(ComponentName admin, String packageName, String intentName, boolean flag, int userId) throws RemoteException;
    boolean initializeAssignedPttApp(ComponentName admin, int userId) throws RemoteException;
    String getAssignedPttPackageName(ComponentName admin, int userId) throws RemoteException;
    String getAssignedPttIntentName(ComponentName admin, int userId) throws RemoteException;
    void setBluetoothCod(ComponentName admin, long cod, int userId) throws RemoteException;
    void clearBluetoothCod(ComponentName admin, int userId) throws RemoteException;
    long getBluetoothCod(int userId) throws RemoteException;
    boolean setLauncherApp(ComponentName admin, String packageName, int userId) throws RemoteException;
    boolean releaseLauncherApp(ComponentName admin, int userId) throws RemoteException;
    int getMdmSetLauncherStatus(ComponentName admin, int userId) throws RemoteException;
    boolean setRecoveryModeRestricted(ComponentName admin, boolean restricted, int userId) throws RemoteException;
    boolean getRecoveryModeRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setUnknownSourceEnabledSetting(ComponentName admin, boolean enabled, int userId) throws RemoteException;
    boolean getUnknownSourceEnabledSetting(ComponentName admin, int userId) throws RemoteException;

    boolean setAlertNotifications(ComponentName admin, int mask, int userId) throws RemoteException;
    int getAlertNotifications(ComponentName admin, int userId) throws RemoteException;
    boolean setBluetoothRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getBluetoothRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setCaptureRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getCaptureRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setCellularRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getCellularRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setFeatureForceEnable(ComponentName admin, int mask, int userId) throws RemoteException;
    int getFeatureForceEnable(ComponentName admin, int userId) throws RemoteException;
    boolean setFeatureRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getFeatureRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setHomeScreenRotationEnable(ComponentName admin, int mask, int userId) throws RemoteException;
    int getHomeScreenRotationEnable(ComponentName admin, int userId) throws RemoteException;
    boolean setLocationRequired(ComponentName admin, int mask, int userId) throws RemoteException;
    int getLocationRequired(ComponentName admin, int userId) throws RemoteException;
    boolean setLocationRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getLocationRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setMdmKeyRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getMdmKeyRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setMdmUsbRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getMdmUsbRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setMdmWifiRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getMdmWifiRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setNativeAppRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getNativeAppRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setNetworkFunctions(ComponentName admin, int mask, int userId) throws RemoteException;
    int getNetworkFunctions(ComponentName admin, int userId) throws RemoteException;
    boolean setOffModeCharge(ComponentName admin, int mask, int userId) throws RemoteException;
    int getOffModeCharge(ComponentName admin, int userId) throws RemoteException;
    boolean setPhoneCallRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getPhoneCallRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setSdcardRestricted(ComponentName admin, int mask, int userId) throws RemoteException;
    int getSdcardRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setStorageEncryption(ComponentName admin, int mask, int userId) throws RemoteException;
    int getStorageEncryption(ComponentName admin, int userId) throws RemoteException;

    void clearAllowedIncomingNumber(ComponentName admin, int userId) throws RemoteException;
    void setAllowedIncomingNumber(ComponentName admin, String number, int userId) throws RemoteException;
    boolean hasAllowedIncomingNumber(ComponentName admin, String number, int userId) throws RemoteException;
    void clearAllowedOutgoingNumber(ComponentName admin, int userId) throws RemoteException;
    void setAllowedOutgoingNumber(ComponentName admin, String number, int userId) throws RemoteException;
    boolean hasAllowedOutgoingNumber(ComponentName admin, String number, int userId) throws RemoteException;
    void clearAllowedManageContactListPackages(ComponentName admin, int userId) throws RemoteException;
    void setAllowedManageContactListPackages(ComponentName admin, String packageName, int userId) throws RemoteException;
    boolean hasAllowedManageContactListPackage(ComponentName admin, String packageName, int userId) throws RemoteException;
    void clearDataSaverWhiteListPackages(ComponentName admin, int userId) throws RemoteException;
    void setDataSaverWhiteListPackages(ComponentName admin, String packageName, int userId) throws RemoteException;
    boolean hasDataSaverWhiteListPackage(ComponentName admin, String packageName, int userId) throws RemoteException;
    void setWhiteListToDataSaver() throws RemoteException;
    void clearDeactivateAdminBlockedPackages(ComponentName admin, int userId) throws RemoteException;
    void setDeactivateAdminBlockedPackages(ComponentName admin, String packageName, int userId) throws RemoteException;
    boolean hasDeactivateAdminBlockedPackage(ComponentName admin, String packageName, int userId) throws RemoteException;
    void clearDozeWhiteListPackages(ComponentName admin, int userId) throws RemoteException;
    void setDozeWhiteListPackages(ComponentName admin, String packageName, int userId) throws RemoteException;
    boolean hasDozeWhiteListPackage(ComponentName admin, String packageName, int userId) throws RemoteException;
    void clearUnremovablePackages(ComponentName admin, int userId) throws RemoteException;
    void setUnremovablePackages(ComponentName admin, String packageName, int userId) throws RemoteException;
    boolean hasUnremovablePackage(ComponentName admin, String packageName, int userId) throws RemoteException;
}
