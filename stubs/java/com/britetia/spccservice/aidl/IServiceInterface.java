package com.britetia.spccservice.aidl;

import android.app.PendingIntent;
import android.os.RemoteException;

/**
 * Stand-in for the britetia SPCC system service's binder interface (vendor SDK, served by no
 * registry), with the calls that the com.britetia.spcclib managers make.
 */
public interface IServiceInterface {
    void enableSentrifyService(boolean enable) throws RemoteException;
    boolean isSentrifyEnabled() throws RemoteException;
    void enableSentrifyPrivileges(String packageName, boolean noUninstall, boolean disableKill, boolean restartOnSystemCrash) throws RemoteException;
    void disableSentrifyPrivileges(String packageName) throws RemoteException;
    boolean isPrivilegedApplication(String packageName) throws RemoteException;
    int getAppPrivileges(String packageName) throws RemoteException;
    boolean setAppInstallLock(boolean enable) throws RemoteException;
    boolean getAppInstallLock() throws RemoteException;
    boolean setAppUninstallLock(boolean enable) throws RemoteException;
    boolean getAppUninstallLock() throws RemoteException;
    boolean setApplicationEnabled(String packageName, boolean enable) throws RemoteException;

    String setVpnProfile(String vpnProfile) throws RemoteException;
    boolean removeVpnProfile(String vpnName, int vpnType) throws RemoteException;
    int setMobileApnProfile(String name, String apn, String profile) throws RemoteException;
    boolean configWiFiHotSpot(String config) throws RemoteException;
    boolean stopTethering(int type) throws RemoteException;
    boolean startTethering(int type) throws RemoteException;
    boolean switchSIMSlot(int slotId) throws RemoteException;
    boolean getUSBTetherState() throws RemoteException;
    boolean getBluetoothTetherState() throws RemoteException;
    boolean getWifiTetherState() throws RemoteException;

    boolean setScreenLockPin(String pin) throws RemoteException;
    void doFDR() throws RemoteException;
    void doReboot() throws RemoteException;

    boolean addRectangularGeoFence(String packageName, int geoId, double[] latitudes, double[] longitudes, PendingIntent pendingIntent) throws RemoteException;
    boolean addPolygonGeoFence(String packageName, int geoId, double[] latitudes, double[] longitudes, PendingIntent pendingIntent) throws RemoteException;
    boolean removeRectangularGeofence(int geoId, String poiName) throws RemoteException;
    boolean removePolygonGeofence(int geoId, String poiName) throws RemoteException;
    void setDebugMockLocation(String packageName, int mockType, double latitude, double longitude, boolean set) throws RemoteException;
}
