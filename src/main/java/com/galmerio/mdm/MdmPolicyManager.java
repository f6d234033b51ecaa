package com.galmerio.mdm;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import java.util.List;

/**
 * Client-side wrapper over the "mdm_policy" binder service. Every public call forwards to the
 * service and turns a RemoteException into a log line plus a fixed fallback value, so callers
 * never see the exception. The fallback differs by method, so a failed call can look like a real
 * answer.
 */
public class MdmPolicyManager {
  /**
   * True on every build type except "user", so the verbose trace lines appear only on eng and
   * userdebug builds.
   */
  private static final boolean DEBUG = !Build.TYPE.equals("user");
  /**
   * Same value as DEBUG. Methods pick one or the other for their trace line, but the two never
   * differ.
   */
  private static final boolean LOCAL_LOGV = DEBUG;
  private static final String TAG = "MdmPolicyManager";
  /**
   * Results of the getAlertState* decoders, not bits. They are compared by value and never
   * combined.
   */
  public static final int MDM_GET_ALERT_STATE_NONE = 0;
  public static final int MDM_GET_ALERT_STATE_DISABLE = 1;
  public static final int MDM_GET_ALERT_STATE_ENABLE = 2;

  /**
   * Decodes the severe-alert state from a mask returned by getAlertNotifications. The enable bit
   * is 0x20000 (ALERT_ENABLE_SEVERE) and the disable bit is 0x2 (ALERT_DISABLE_SEVERE). Example:
   * 0x20002 gives ENABLE, 0x00002 gives DISABLE, 0 gives NONE.
   */
  public static int getAlertStateSevere(int paramInt) {
    // The enable bit is tested first, so a mask with both bits set reads as ENABLE. Swapping the
    // two tests would change that result.
    if ((paramInt & 0x20000) == 131072)
      return MDM_GET_ALERT_STATE_ENABLE;
    if ((paramInt & 0x2) == 2)
      return MDM_GET_ALERT_STATE_DISABLE;
    return MDM_GET_ALERT_STATE_NONE;
  }

  /**
   * Amber uses enable bit 0x10000 and disable bit 0x1. Example: 0x10001 gives ENABLE and 0x1 gives
   * DISABLE. The literals must stay equal to ALERT_ENABLE_AMBER and ALERT_DISABLE_AMBER.
   */
  public static int getAlertStateAmber(int paramInt) {
    if ((paramInt & 0x10000) == 65536)
      return MDM_GET_ALERT_STATE_ENABLE;
    if ((paramInt & 0x1) == 1)
      return MDM_GET_ALERT_STATE_DISABLE;
    return MDM_GET_ALERT_STATE_NONE;
  }

  /**
   * Extreme uses enable bit 0x40000 and disable bit 0x4. Example: 0x4 gives DISABLE and 0x40004
   * gives ENABLE.
   */
  public static int getAlertStateExtreme(int paramInt) {
    if ((paramInt & 0x40000) == 262144)
      return MDM_GET_ALERT_STATE_ENABLE;
    if ((paramInt & 0x4) == 4)
      return MDM_GET_ALERT_STATE_DISABLE;
    return MDM_GET_ALERT_STATE_NONE;
  }

  /**
   * Binder proxy, looked up on first use and then reused for the life of this object. Nothing here
   * clears it.
   */
  private IMdmPolicyManager mIMdmPolicyManager;

  /**
   * Lazy lookup with no locking. Two threads racing here can each fetch a proxy, and the last
   * write wins. Both proxies point at the same service.
   */
  private IMdmPolicyManager getMdmPolicyManager() {
    // If the service lookup yields null, the field stays null and the lookup is retried on the
    // next call. Callers catch only RemoteException, so a null proxy surfaces as a
    // NullPointerException at the call site.
    if (this.mIMdmPolicyManager == null)
      this.mIMdmPolicyManager = IMdmPolicyManager.Stub.asInterface(ServiceManager.getService("mdm_policy"));
    return this.mIMdmPolicyManager;
  }

  public static final String ACCOUNT_EMAIL = "jp.galmerio.email";
  public static final String ACCOUNT_EXCHANGE = "jp.galmerio.exchange";
  /**
   * Alert flags: each disable flag sits in the low 16 bits, and its enable twin is the same bit
   * shifted left by 16.
   */
  public static final int ALERT_DISABLE_AMBER = 1;
  public static final int ALERT_DISABLE_EXTREME = 4;
  public static final int ALERT_DISABLE_SEVERE = 2;
  /**
   * 1 << 16 = 65536 (amber), 2 << 16 = 131072 (severe), 4 << 16 = 262144 (extreme). The
   * getAlertState* decoders hard-code these same values.
   */
  public static final int ALERT_ENABLE_AMBER = 65536;
  public static final int ALERT_ENABLE_EXTREME = 262144;
  public static final int ALERT_ENABLE_SEVERE = 131072;
  /**
   * Zero is the empty alert mask. All three getAlertState* decoders return
   * MDM_GET_ALERT_STATE_NONE for it.
   */
  public static final int ALERT_NO_RESTRICTION = 0;
  public static final String ACTION_GALMERIO_KEYCODE = "com.galmerio.intent.action.EXCHANGED_KEY_CODE";
  /**
   * Flag values repeat across groups; for example, many constants here equal 1. A constant only
   * has meaning inside the mask it belongs to, so only OR together flags from the same group.
   */
  public static final int ALL_SOUND_DISABLE = 1048576;
  public static final int ALL_SYSTEM_DIALOG_DISABLE = 2048;
  public static final int ALL_VIBRATE_DISABLE = 8192;
  public static final String ACTION_PACKAGE_NEEDS_VERIFICATION = "com.galmerio.action.PACKAGE_NEEDS_VERIFICATION";
  public static final int AUTOFILL_DISABLE = 8388608;
  public static final int BACK_KEY_DISABLE = 2;
  public static final int BATTERY_EXCHANGE_DIALOG_DISABLE = 1024;
  public static final int BLUETOOTH_AUDIO_ONLY = 8;
  public static final int BLUETOOTH_DATA_ONLY = 32;
  public static final int BLUETOOTH_DISABLE_ALL = 1;
  public static final int BLUETOOTH_DISABLE_DISCOVERY = 16;
  public static final int BLUETOOTH_DISABLE_TETHER = 2;
  public static final int BLUETOOTH_HFP_ONLY = 4;
  public static final int CAMERA_KEY_DISABLE = 128;
  public static final int CELL_DATA_DISABLE = 8;
  public static final int CELL_ROAM_DATA = 2;
  public static final int CELL_ROAM_VOICE = 1;
  public static final int CLIPBOARD_DISABLE = 4;
  public static final int DEFAULT_BROWSERS_DISABLE = 2;
  public static final int DEFAULT_CAMERA_APP_DISABLE = 32;
  public static final int DEFAULT_LAUNCHER_DISABLE = 8;
  public static final int DEVEDLOPER_OPTION_ENABLE = 1;
  public static final int EMERGENCY_ALERT_APPLICATION_DISABLE = 16;
  public static final int EMERGENCY_ALERT_DISABLE = 256;
  public static final int EXCHANGED_KEY_EVENT_ENABLE = 2;
  public static final int EXTERNAL_SPEAKER_KEY_DISABLE = 512;
  public static final int FACTORY_RESET_DISABLE = 32;
  public static final int GOOGLE_BACKUP_DISABLE = 1;
  public static final int HOME_KEY_DISABLE = 1;
  public static final int HOTSPOT_TETHER_DISABLE = 2;
  public static final int INCOMING_CALL_DIABLE = 1;
  public static final int INCOMING_CALL_DISABLE_EXCEPT_CONTACT_LIST = 4;
  public static final int INTERNAL_ENFORCE_ENCRYPTION = 1;
  public static final int INTERNAL_ENFORCE_ENCRYPTION_FULL = 2;
  public static final int KEYGUARD_APP_SHORTCUTS_DISABLE = 16777216;
  public static final int KEYGUARD_SECURITY_DISABLE = 4096;
  public static final int LOCATION_DISABLE_GPS = 8;
  public static final int LOCATION_DISABLE_NETWORK = 4;
  public static final int LOCATION_DISABLE_PASSIVE = 16;
  public static final int LOCATION_DISABLE_SETUP = 32;
  public static final int LOCATION_REQUIRE_GPS = 2;
  public static final int LOCATION_REQUIRE_NETWORK = 1;
  public static final int LONG_HOME_PREESS_DISABLE = 64;
  public static final int MANAGE_CONTACT_LIST_DISABLE = 524288;
  public static final int MDM_HOMESCREEN_ROTATION_ENABLE = 1;
  /**
   * Allow and reject are +1 and -1, so 0 falls in neither.
   */
  public static final int MDM_INSTALL_ALLOW = 1;
  public static final int MDM_INSTALL_REJECT = -1;
  public static final int MDM_LAUNCHER_SET = 1;
  public static final String MDM_GET_DEVICE_LOG_RESULT = "com.galmerio.intent.action.MDM_GET_DEVICE_LOG_RESULT";
  public static final int MDM_SETLOG_NONE = 0;
  public static final int MDM_SETLOG_LOGCAT = 1;
  public static final int MDM_SETLOG_QXDM = 2;
  public static final int MESSAGING_DISABLE = 4;
  public static final int MICROPHONE_DISABLE = 1;
  public static final int MOCK_LOCATION_DISABLE = 4194304;
  public static final int NFC_DISABLE = 8;
  /**
   * Same value as ALERT_ENABLE_SEVERE. It belongs to a different mask, and the two must not be
   * mixed in one int.
   */
  public static final int NOTIFICATIONPANEL_BATTERY_SHORTCUT_DISABLE = 131072;
  public static final int NOTIFICATIONPANEL_TIME_SHORTCUT_DISABLE = 65536;
  public static final int NOTIFICATION_PANEL_DISABLE = 512;
  public static final int OTA_UPDATES_DISABLE = 16;
  public static final int OUTGOING_CALL_DIABLE = 2;
  public static final int OUTGOING_CALL_DISABLE_EXCEPT_CONTACT_LIST = 8;
  public static final int POWER_KEY_DISABLE = 8;
  public static final int POWER_OFF_BY_USER_DISABLE = 2097152;
  public static final int POWER_OFF_FINISHED_CHARGING = 2;
  public static final int POWER_ON_STARTS_CHARGING = 1;
  public static final int PROGRAMMABLE_KEY_DISABLE = 256;
  public static final int QUICK_SETTINGS_DISABLE = 32768;
  public static final int QUICK_SETTINGS_EDIT_DISABLE = 262144;
  public static final int RECENT_KEY_DISABLE = 4;
  public static final int SAFEMODE_DISABLE = 16384;
  public static final int SCREENSHOT_DISABLE = 2;
  public static final int SDCARD_DISABLE = 1;
  public static final int SDCARD_DISABLE_PORTABLE = 4;
  public static final int SDCARD_ENFORCE_ENCRYPTION = 2;
  public static final int SIMCARD_LOCK_DISABLE = 64;
  public static final int TIME_DATE_DISABLE = 128;
  public static final int USB_DISABLE_DEBUG = 2;
  public static final int USB_DISABLE_MASS_STORAGE = 4;
  public static final int USB_DISABLE_MEDIA_PLAYER = 8;
  public static final int USB_DISABLE_TETHER = 1;
  public static final int USB_DISABLE_USBHOST = 16;
  public static final int USE_NON_SECURITY = 0;
  public static final int USE_SSL_ONLY = 1;
  public static final int USE_SSL_TRUST_ALL = 2;
  public static final int USE_TLS_ONLY = 4;
  public static final int USE_TLS_TRUST_ALL = 8;
  public static final int VOICE_DIALER_DISABLE = 4;
  public static final int VOLUME_DOWN_KEY_DISABLE = 32;
  public static final int VOLUME_UP_KEY_DISABLE = 16;
  public static final int VPN_DISABLE = 1;
  public static final int WIFI_DISABLE_ALL = 1;
  public static final int WIFI_DISABLE_OPEN = 2;
  public static final int WIFI_DISABLE_SETUP = 4;
  public static final int WIFI_DISABLE_TETHER = 8;
  public static final int NOT_ACTIVE = 0;
  /**
   * Fixed when the object is built and returned by getLibraryVersion without asking the service.
   */
  private final int MDM_API_VERSION;

  /**
   * Holds no connection. The service is looked up on the first real call.
   */
  public MdmPolicyManager()
  {
      MDM_API_VERSION = 16;
  }
  
  /**
   * Asks the service whether the given install is allowed for the calling user.
   */
  public boolean allowInstallation(ComponentName paramComponentName, int paramInt1, int paramInt2)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "allowInstallation");
    // The initial true is never returned. Success returns the service's answer, and failure forces
    // false below.
    boolean bool = true;
    try
    {
      // Most calls pass the caller's user id so the service applies the policy to that user. Calls
      // that omit it (factory reset, emergency call, device log, mail accounts, version) use the
      // service's own scope.
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().allowInstallation(paramComponentName, paramInt1, paramInt2, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
      bool = false;
    }
    return bool;
  }

  /**
   * No result is returned, so a failed call is only logged.
   */
  public void clearBluetoothCod(ComponentName paramComponentName)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "clearBluetoothCod");
    try
    {
      int i = UserHandle.myUserId();
      getMdmPolicyManager().clearBluetoothCod(paramComponentName, i);
      return;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
  }

  public boolean createVpnProfile(ComponentName paramComponentName, VpnProfile paramVpnProfile)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "createVpnProfile");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().createVpnProfile(paramComponentName, paramVpnProfile, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Passes no user id. The flag goes to the service as is.
   */
  public boolean doFactoryDataReset(ComponentName paramComponentName, boolean paramBoolean)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "doFactoryDataReset");
    boolean bool = false;
    try
    {
      boolean b = getMdmPolicyManager().doFactoryDataReset(paramComponentName, paramBoolean);
      bool = b;
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Returns false both when the service refuses and when it cannot be reached.
   */
  public boolean doRebootDevice(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "doRebootDevice");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().doRebootDevice(paramComponentName, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean emergencyCall(ComponentName paramComponentName, String paramString)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "emergencyCall");
    boolean bool = false;
    try
    {
      boolean b = getMdmPolicyManager().emergencyCall(paramComponentName, paramString);
      bool = b;
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Returns the raw alert mask for the getAlertState* decoders, or -1 if the service cannot be
   * reached.
   */
  public int getAlertNotifications(ComponentName paramComponentName)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "getAlertNotifications");
    try
    {
      int j = getMdmPolicyManager().getAlertNotifications(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    // Check for -1 before decoding. -1 has every bit set, so all three getAlertState* decoders
    // would report ENABLE for it.
    return -1;
  }

  public boolean getApplicationEnabledSetting(ComponentName paramComponentName, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getApplicationEnabledSetting");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().getApplicationEnabledSetting(paramComponentName, paramString, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Null on failure, the same as a service that has no assignment.
   */
  public String getAssignedPttIntentName(ComponentName paramComponentName)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "getAssignePttIntentName");
    try
    {
      String str = getMdmPolicyManager().getAssignedPttIntentName(paramComponentName, UserHandle.myUserId());
      return str;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return null;
  }

  public String getAssignedPttPackageName(ComponentName paramComponentName)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "getAssignePttPackageName");
    try
    {
      String str = getMdmPolicyManager().getAssignedPttPackageName(paramComponentName, UserHandle.myUserId());
      return str;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return null;
  }

  /**
   * Takes no ComponentName and returns 0 on failure. A stored class of device equal to 0 cannot be
   * told apart from a failure.
   */
  public long getBluetoothCod()
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "getBluetoothCod");
    long l = 0L;
    try
    {
      l = getMdmPolicyManager().getBluetoothCod(UserHandle.myUserId());
      return l;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return l;
  }

  /**
   * The int getters from here on return 0 when the service is unreachable. That is
   * indistinguishable from an empty mask.
   */
  public int getBluetoothRestricted(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getBluetoothRestricted");
    int i = 0;
    try
    {
      int j = UserHandle.myUserId();
      i = getMdmPolicyManager().getBluetoothRestricted(paramComponentName, j);
      return i;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getCaptureRestricted(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getCaptureRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getCaptureRestricted(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getCellularRestricted(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getCellularRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getCellularRestricted(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  /**
   * Passes the two strings through unchanged and reports only the service's boolean.
   */
  public boolean getDeviceLog(ComponentName paramComponentName, String paramString1, String paramString2)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getDeviceLog");
    boolean bool = false;
    try
    {
      boolean b = getMdmPolicyManager().getDeviceLog(paramComponentName, paramString1, paramString2);
      bool = b;
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public int getDeviceLogEnable(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getDeviceLogEnable");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getDeviceLogEnable(paramComponentName);
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  /**
   * Null on failure. A successful call may still return an empty array.
   */
  public String[] getEmergencyCallNumbers(ComponentName paramComponentName)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "getEmergencyCallNumbers");
    try
    {
      String[] arrayOfString = getMdmPolicyManager().getEmergencyCallNumbers(paramComponentName);
      return arrayOfString;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return null;
  }

  public int getFeatureForceEnable(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getFeatureForceEnable");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getFeatureForceEnable(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getFeatureRestricted(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getFeatureRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getFeatureRestricted(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getHomeScreenRotationEnable(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getHomeScreenRotationEnable");
    int i = 0;
    try
    {
      int j = UserHandle.myUserId();
      i = getMdmPolicyManager().getHomeScreenRotationEnable(paramComponentName, j);
      return i;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  /**
   * A local constant; it does not contact the service.
   */
  public int getLibraryVersion()
  {
      return MDM_API_VERSION;
  }

  public int getLocationRequired(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getLocationRequired");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getLocationRequired(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getLocationRestricted(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getLocationRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getLocationRestricted(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getMdmKeyRestricted(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getMdmKeyRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getMdmKeyRestricted(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getMdmSetLauncherStatus(ComponentName paramComponentName)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "getMdmSetLauncherStatus");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getMdmSetLauncherStatus(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getMdmUsbRestricted(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getMdmUsbRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getMdmUsbRestricted(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getMdmWifiRestricted(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getMdmWifiRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getMdmWifiRestricted(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getNativeAppRestricted(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getNativeAppRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getNativeAppRestricted(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getNetworkFunctions(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getNetworkFunction");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getNetworkFunctions(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getOffModeCharge(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getOffModeCharge");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getOffModeCharge(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getPhoneCallRestricted(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getPhoneCallRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getPhoneCallRestricted(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  /**
   * False on failure, the same as "not restricted".
   */
  public boolean getRecoveryModeRestricted(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getRecoveryModeRestricted");
    try
    {
      int i = UserHandle.myUserId();
      boolean bool = getMdmPolicyManager().getRecoveryModeRestricted(paramComponentName, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return false;
  }

  public int getSdcardRestricted(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getSdcardRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getSdcardRestricted(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int getStorageEncryption(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getStorageEncryption");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getStorageEncryption(paramComponentName, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public boolean getUnknownSourceEnabledSetting(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getUnknownSourceEnabledSetting");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().getUnknownSourceEnabledSetting(paramComponentName, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Service-side version, or -1 when the service is unreachable. This is separate from
   * getLibraryVersion. Unlike the other calls, it logs no trace line.
   */
  public int getVersion()
  {
    try
    {
      int j = getMdmPolicyManager().getVersion();
      return j;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with policy service", localRemoteException);
    }
    return -1;
  }

  /**
   * Null on failure, so callers must handle null as well as an empty list.
   */
  public List<String> getVpnNames(ComponentName paramComponentName)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "getVpnNames");
    try
    {
      List<String> localList = getMdmPolicyManager().getVpnNames(paramComponentName, UserHandle.myUserId());
      return localList;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return null;
  }

  public boolean initializeAssignedPttApp(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "initializeAssignedPttApp");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().initializeAssignedPttApp(paramComponentName, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * The observer and Uri are handed to the service. This method returns only whether the request
   * was accepted, or false on failure.
   */
  public boolean installPackage(ComponentName paramComponentName, Uri paramUri, PackageInstallObserver paramPackageInstallObserver, int paramInt, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "installPackage");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().installPackage(paramComponentName, paramUri, paramPackageInstallObserver, paramInt, paramString, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Forwards to hasAllowedIncomingNumber. False on failure reads as "not allowed".
   */
  public boolean isAllowedIncomingPhoneNumber(ComponentName paramComponentName, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isAllowedIncomingPhoneNumber");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().hasAllowedIncomingNumber(paramComponentName, paramString, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * False on failure reads as "not allowed".
   */
  public boolean isAllowedManageContactListPackage(ComponentName paramComponentName, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isAllowedManageContactListPackage");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().hasAllowedManageContactListPackage(paramComponentName, paramString, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean isAllowedOutgoingPhoneNumber(ComponentName paramComponentName, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isAllowedOutgoingPhoneNumber");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().hasAllowedOutgoingNumber(paramComponentName, paramString, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * The is*Package checks below all return false on failure, the same as "package not in the
   * list".
   */
  public boolean isDataSaverWhiteListPackage(ComponentName paramComponentName, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isDataSaverWhiteListPackage");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().hasDataSaverWhiteListPackage(paramComponentName, paramString, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean isDeactivateAdminBlockedPackage(ComponentName paramComponentName, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isDeactivateAdminBlockedPackage");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().hasDeactivateAdminBlockedPackage(paramComponentName, paramString, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean isDozeWhiteListPackage(ComponentName paramComponentName, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isDozeWhiteListPackage");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().hasDozeWhiteListPackage(paramComponentName, paramString, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean isUnremovablePackage(ComponentName paramComponentName, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isUnremovablePackage");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().hasUnremovablePackage(paramComponentName, paramString, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Same service call as setLauncherApp with a null package.
   */
  public boolean releaseLauncherApp(ComponentName paramComponentName)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "releaseLauncherApp");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().releaseLauncherApp(paramComponentName, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean removeDeviceLog(ComponentName paramComponentName)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "removeDeviceLog");
    boolean bool = false;
    try
    {
      boolean b = getMdmPolicyManager().removeDeviceLog(paramComponentName);
      bool = b;
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean removeMailAccount(ComponentName paramComponentName, String paramString1, String paramString2)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "removeMailAccount");
    boolean bool = false;
    try
    {
      boolean b = getMdmPolicyManager().removeMailAccount(paramComponentName, paramString1, paramString2);
      bool = b;
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean removeVpnProfile(ComponentName paramComponentName, String paramString)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "removeVpnProfile");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().removeVpnProfile(paramComponentName, paramString, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Setters return false both on refusal and on failure to reach the service.
   */
  public boolean setAlertNotifications(ComponentName paramComponentName, int paramInt)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setAlertNotifications");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setAlertNotifications(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Replaces the whole allow list: clear, then add one entry per call. A failure partway leaves
   * only the entries added so far and returns false.
   */
  public boolean setAllowedIncomingPhoneNumbers(ComponentName paramComponentName, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setAllowedIncomingPhoneNumbers");
    boolean bool = true;
    try
    {
      int j = UserHandle.myUserId();
      // The clear must come before the adds. Without it, old numbers would stay allowed alongside
      // the new ones.
      getMdmPolicyManager().clearAllowedIncomingNumber(paramComponentName, j);
      // paramList must not be null. A null list throws NullPointerException here, after the old
      // list has already been cleared. An empty list leaves the allow list empty.
      int i = paramList.size();
      for (int k = 0; k < i; k++)
      {
        String str = paramList.get(k);
        // Re-read on each pass but always the same value as j in this thread.
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setAllowedIncomingNumber(paramComponentName, str, l);
      }
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
      bool = false;
    }
    return bool;
  }

  /**
   * Same clear-then-add replacement as the phone number lists.
   */
  public boolean setAllowedManageContactListPackages(ComponentName paramComponentName, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setAllowedManageContactListPackages");
    boolean bool = true;
    try
    {
      int j = UserHandle.myUserId();
      getMdmPolicyManager().clearAllowedManageContactListPackages(paramComponentName, j);
      // A null list means "clear only" and returns true after the clear.
      if (paramList == null)
        return bool;
      int i = paramList.size();
      for (int k = 0; k < i; k++)
      {
        String str = paramList.get(k);
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setAllowedManageContactListPackages(paramComponentName, str, l);
      }
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
      bool = false;
    }
    return bool;
  }

  /**
   * Same rules as setAllowedIncomingPhoneNumbers: the list is cleared first, a null list throws
   * after the clear, and a partial failure returns false.
   */
  public boolean setAllowedOutgoingPhoneNumbers(ComponentName paramComponentName, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setAllowedOutgoingPhoneNumbers");
    boolean bool = true;
    try
    {
      int j = UserHandle.myUserId();
      getMdmPolicyManager().clearAllowedOutgoingNumber(paramComponentName, j);
      int i = paramList.size();
      for (int k = 0; k < i; k++)
      {
        String str = paramList.get(k);
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setAllowedOutgoingNumber(paramComponentName, str, l);
      }
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
      bool = false;
    }
    return bool;
  }

  public boolean setApplicationEnabledSetting(ComponentName paramComponentName, String paramString, boolean paramBoolean)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setApplicationEnabledSetting");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setApplicationEnabledSetting(paramComponentName, paramString, paramBoolean, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Both strings are required. Null in either returns false without contacting the service. This
   * overload sends false for the service's boolean flag.
   */
  public boolean setAssignePttApp(ComponentName paramComponentName, String paramString1, String paramString2)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setAssignePttApp");
    boolean bool = false;
    if ((paramString1 == null) || (paramString2 == null))
      return false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setAssignePttApp(paramComponentName, paramString1, paramString2, false, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Same null checks as the three-argument form, but the boolean flag is passed through.
   */
  public boolean setAssignePttApp(ComponentName paramComponentName, String paramString1, String paramString2, boolean paramBoolean)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setAssignePttApp");
    boolean bool = false;
    if ((paramString1 == null) || (paramString2 == null))
      return false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setAssignePttApp(paramComponentName, paramString1, paramString2, paramBoolean, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * A null value means "clear": it falls through to clearBluetoothCod instead of sending null to
   * the service.
   */
  public void setBluetoothCod(ComponentName paramComponentName, Long paramLong)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setBluetoothCod");
    if (paramLong != null)
      try
      {
        if (DEBUG)
          Log.v("MdmPolicyManager", "hciClass : " + paramLong.toString());
        int i = UserHandle.myUserId();
        getMdmPolicyManager().setBluetoothCod(paramComponentName, paramLong, i);
        return;
      }
      catch (RemoteException localRemoteException)
      {
        Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
        // A failed set returns here and does not fall through to the clear below.
        return;
      }
    if (DEBUG)
      Log.v("MdmPolicyManager", "hciClass : null");
    clearBluetoothCod(paramComponentName);
  }

  public boolean setBluetoothRestricted(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setBluetoothRestricted");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setBluetoothRestricted(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setCaptureRestricted(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setCaptureRestricted");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setCaptureRestricted(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setCellularRestricted(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setCellularRestricted");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setCellularRestricted(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Clears the list, adds each package, then pushes the result with setWhiteListToDataSaver.
   */
  public boolean setDataSaverWhiteListPackages(ComponentName paramComponentName, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setDataSaverWhiteListPackages");
    boolean bool = true;
    try
    {
      int i = UserHandle.myUserId();
      getMdmPolicyManager().clearDataSaverWhiteListPackages(paramComponentName, i);
      // A null list returns after the clear but before setWhiteListToDataSaver, so that final push
      // is skipped.
      if (paramList == null)
        return bool;
      int j = paramList.size();
      for (int k = 0; k < j; k++)
      {
        String str = paramList.get(k);
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setDataSaverWhiteListPackages(paramComponentName, str, l);
      }
      // Called once after all adds. Moving it into the loop would push every partial list.
      getMdmPolicyManager().setWhiteListToDataSaver();
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
      bool = false;
    }
    return bool;
  }

  /**
   * Clear-then-add replacement. A null list clears and returns true.
   */
  public boolean setDeactivateAdminBlockedPackages(ComponentName paramComponentName, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setDeactivateAdminBlockedPackages");
    boolean bool = true;
    try
    {
      int j = UserHandle.myUserId();
      getMdmPolicyManager().clearDeactivateAdminBlockedPackages(paramComponentName, j);
      if (paramList == null)
        return bool;
      int i = paramList.size();
      for (int k = 0; k < i; k++)
      {
        String str = paramList.get(k);
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setDeactivateAdminBlockedPackages(paramComponentName, str, l);
      }
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
      bool = false;
    }
    return bool;
  }

  /**
   * Same as the three-argument form with a null byte array.
   */
  public boolean setDeviceLogEnable(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setDeviceLogEnable");
    boolean bool = false;
    try
    {
      boolean b = getMdmPolicyManager().setDeviceLogEnable(paramComponentName, paramInt, null);
      bool = b;
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setDeviceLogEnable(ComponentName paramComponentName, int paramInt, byte[] paramArrayOfByte)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setDeviceLogEnable");
    boolean bool = false;
    try
    {
      boolean b = getMdmPolicyManager().setDeviceLogEnable(paramComponentName, paramInt, paramArrayOfByte);
      bool = b;
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Clear-then-add replacement. A null list clears and returns true.
   */
  public boolean setDozeWhiteListPackages(ComponentName paramComponentName, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setDozeWhiteListPackages");
    boolean bool = true;
    try
    {
      int j = UserHandle.myUserId();
      getMdmPolicyManager().clearDozeWhiteListPackages(paramComponentName, j);
      if (paramList == null)
        return bool;
      int i = paramList.size();
      for (int k = 0; k < i; k++)
      {
        String str = paramList.get(k);
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setDozeWhiteListPackages(paramComponentName, str, l);
      }
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
      bool = false;
    }
    return bool;
  }

  public boolean setFeatureForceEnable(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setFeatureForceEnable");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setFeatureForceEnable(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setFeatureRestricted(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setFeatureRestricted");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setFeatureRestricted(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setHomeScreenRotationEnable(ComponentName paramComponentName, int paramInt)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setHomeScreenRotationEnable");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setHomeScreenRotationEnable(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * A null package releases the launcher through releaseLauncherApp instead of setting one. Both
   * branches return the service's answer.
   */
  public boolean setLauncherApp(ComponentName paramComponentName, String paramString)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setLauncherApp");
    boolean bool1 = false;
    try
    {
      if (paramString != null)
      {
        int i = UserHandle.myUserId();
        boolean bool2 = getMdmPolicyManager().setLauncherApp(paramComponentName, paramString, i);
        bool1 = bool2;
        return bool1;
      }
      int j = UserHandle.myUserId();
      boolean bool3 = getMdmPolicyManager().releaseLauncherApp(paramComponentName, j);
      bool1 = bool3;
      return bool1;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool1;
  }

  public boolean setLocationRequired(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setLocationRequired");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setLocationRequired(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setLocationRestricted(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setLocationRestricted");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setLocationRestricted(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * Returns the service's int code. 400 is returned unchanged when the service cannot be reached.
   */
  public int setMailAccountForExchange(ComponentName paramComponentName, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, int paramInt, String paramString6)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setMailAccountForExchange");
    int i = 400;
    try
    {
      int j = getMdmPolicyManager().setMailAccountForExchange(paramComponentName, paramString1, paramString2, paramString3, paramString4, paramString5, paramInt, paramString6);
      i = j;
      return i;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  /**
   * Its trace line reuses the text "setMailAccountForExchange", so the two calls look the same in
   * the log.
   */
  public int setMailAccountForExchangeIdCert(ComponentName paramComponentName, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, int paramInt, String paramString6, String paramString7, byte[] paramArrayOfByte, String paramString8)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setMailAccountForExchange");
    int i = 400;
    try
    {
      int j = getMdmPolicyManager().setMailAccountForExchangeIdCert(paramComponentName, paramString1, paramString2, paramString3, paramString4, paramString5, paramInt, paramString6, paramString7, paramArrayOfByte, paramString8);
      i = j;
      return i;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  public int setMailAccountForIMAP(ComponentName paramComponentName, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, int paramInt1, String paramString7, String paramString8, int paramInt2)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setMailAccountForIMAP");
    int i = 400;
    try
    {
      int j = getMdmPolicyManager().setMailAccountForIMAP(paramComponentName, paramString1, paramString2, paramString3, paramString4, paramString5, paramString6, paramInt1, paramString7, paramString8, paramInt2);
      i = j;
      return i;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return i;
  }

  /**
   * Same 400 fallback as the other mail account setters.
   */
  public int setMailAccountForPOP3(ComponentName paramComponentName, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, int paramInt1, String paramString7, String paramString8, int paramInt2)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setMailAccountForPOP3");
    int i = 400;
    try
    {
      // Logged on every build type, unlike the DEBUG-gated line above. The "fail" line in the
      // catch block is logged on every build type too.
      Log.v("MdmPolicyManager", "setMailAccountForPOP3: start");
      int j = getMdmPolicyManager().setMailAccountForPOP3(paramComponentName, paramString1, paramString2, paramString3, paramString4, paramString5, paramString6, paramInt1, paramString7, paramString8, paramInt2);
      i = j;
      return i;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
      Log.v("MdmPolicyManager", "setMailAccountForPOP3: fail");
    }
    return i;
  }

  public boolean setMdmKeyRestricted(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setMdmKeyRestricted");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setMdmKeyRestricted(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setMdmUsbRestricted(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setMdmUsbRestricted");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setMdmUsbRestricted(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setMdmWifiRestricted(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setMdmWifiRestricted");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setMdmWifiRestricted(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setNativeAppRestricted(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setNativeAppRestricted");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setNativeAppRestricted(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setNetworkFunctions(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setNetworkFunction");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setNetworkFunctions(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setOffModeCharge(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setOffModeCharge");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setOffModeCharge(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setPhoneCallRestricted(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setPhoneCallRestricted");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setPhoneCallRestricted(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setRecoveryModeRestricted(ComponentName paramComponentName, boolean paramBoolean)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setRecoveryModeRestricted");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setRecoveryModeRestricted(paramComponentName, paramBoolean, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setSdcardRestricted(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setSdcardRestricted");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setSdcardRestricted(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setStorageEncryption(ComponentName paramComponentName, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setStorageEncryption");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setStorageEncryption(paramComponentName, paramInt, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  public boolean setUnknownSourceEnabledSetting(ComponentName paramComponentName, boolean paramBoolean)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setUnknownSourceEnabledSetting");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().setUnknownSourceEnabledSetting(paramComponentName, paramBoolean, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * paramList must not be null. A null list throws NullPointerException after the clear. A failure
   * partway leaves a partial list and returns false.
   */
  public boolean setUnremovablePackages(ComponentName paramComponentName, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setUnremovablePackage");
    boolean bool = true;
    try
    {
      int j = UserHandle.myUserId();
      getMdmPolicyManager().clearUnremovablePackages(paramComponentName, j);
      int i = paramList.size();
      for (int k = 0; k < i; k++)
      {
        String str = paramList.get(k);
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setUnremovablePackages(paramComponentName, str, l);
      }
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
      bool = false;
    }
    return bool;
  }

  /**
   * Returns false both when the service declines and when it cannot be reached.
   */
  public boolean stopProcessByPackage(ComponentName paramComponentName, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "stopProcessByPackage");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().stopProcessByPackage(paramComponentName, paramString, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }

  /**
   * The observer goes to the service. The return value only says whether the service accepted the
   * request.
   */
  public boolean uninstallPackage(ComponentName paramComponentName, String paramString, PackageDeleteObserver paramPackageDeleteObserver, boolean paramBoolean)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "uninstallPackage");
    boolean bool = false;
    try
    {
      int i = UserHandle.myUserId();
      bool = getMdmPolicyManager().uninstallPackage(paramComponentName, paramString, paramPackageDeleteObserver, paramBoolean, i);
      return bool;
    }
    catch (RemoteException localRemoteException)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", localRemoteException);
    }
    return bool;
  }
}
