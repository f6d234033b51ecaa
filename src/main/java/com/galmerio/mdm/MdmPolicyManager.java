/*
 * Wraps the system binder service registered under the name mdm_policy in a plain Java API that a
 * device-management admin uses to read and change device policy. Most public methods follow one
 * pattern: write a verbose entry log when DEBUG or LOCAL_LOGV is on, fetch the cached
 * IMdmPolicyManager proxy through getMdmPolicyManager, and forward the arguments. Most calls also
 * send the caller's user id from UserHandle.myUserId, and the method returns the service's answer.
 * Every try block catches RemoteException, logs it as a warning and returns a fallback chosen per
 * method, such as false, 0, -1, 400 or null. The static getAlertState helpers decode an alert mask
 * locally without any binder call. The list setters first clear the stored list on the service and
 * then add the entries one at a time.
 */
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
 * Instances hold one piece of mutable state, the lazily fetched service proxy; everything else is
 * constants or the final library version, so separate instances share nothing but the service
 * behind them.
 */
public class MdmPolicyManager {
  /**
   * True on any build whose Build.TYPE is not "user", for example eng or userdebug, so the verbose
   * entry logs below appear only on such builds; the warning on a failed binder call is written on
   * every build.
   */
  private static final boolean DEBUG = !Build.TYPE.equals("user");
  /**
   * Holds the same value as DEBUG, and each method gates its entry log on one or the other, so
   * changing only one of these two fields silences only the methods that read that field.
   */
  private static final boolean LOCAL_LOGV = DEBUG;
  private static final String TAG = "MdmPolicyManager";
  /**
   * Results of the three getAlertState helpers: NONE when the mask sets neither bit for that alert
   * type, DISABLE when only the disable bit is set, ENABLE when the enable bit is set.
   */
  public static final int MDM_GET_ALERT_STATE_NONE = 0;
  public static final int MDM_GET_ALERT_STATE_DISABLE = 1;
  public static final int MDM_GET_ALERT_STATE_ENABLE = 2;

  /**
   * Decodes the severe-alert state from a mask. The enable bit 131072 (0x20000) is tested before
   * the disable bit 2, so a mask with both, 0x20002, yields ENABLE, 0x2 yields DISABLE and 0
   * yields NONE; bits of the other alert types do not affect the answer.
   */
  public static int getAlertStateSevere(int mask) {
    if ((mask & ALERT_ENABLE_SEVERE) == ALERT_ENABLE_SEVERE)
      return MDM_GET_ALERT_STATE_ENABLE;
    if ((mask & ALERT_DISABLE_SEVERE) == ALERT_DISABLE_SEVERE)
      return MDM_GET_ALERT_STATE_DISABLE;
    return MDM_GET_ALERT_STATE_NONE;
  }

  /**
   * Amber uses enable bit 0x10000 and disable bit 0x1. Example: 0x10001 gives ENABLE and 0x1 gives
   * DISABLE.
   */
  public static int getAlertStateAmber(int mask) {
    // Only the two amber bits are examined, so a mask of 0x20000, which is the severe enable bit,
    // returns NONE here.
    if ((mask & ALERT_ENABLE_AMBER) == ALERT_ENABLE_AMBER)
      return MDM_GET_ALERT_STATE_ENABLE;
    if ((mask & ALERT_DISABLE_AMBER) == ALERT_DISABLE_AMBER)
      return MDM_GET_ALERT_STATE_DISABLE;
    return MDM_GET_ALERT_STATE_NONE;
  }

  /**
   * Same decoding for extreme alerts with enable bit 262144 (0x40000) and disable bit 4: 0x40004
   * and 0x40000 both give ENABLE, 0x4 gives DISABLE, and 0x3 gives NONE because it holds only
   * amber and severe disable bits.
   */
  public static int getAlertStateExtreme(int mask) {
    if ((mask & ALERT_ENABLE_EXTREME) == ALERT_ENABLE_EXTREME)
      return MDM_GET_ALERT_STATE_ENABLE;
    if ((mask & ALERT_DISABLE_EXTREME) == ALERT_DISABLE_EXTREME)
      return MDM_GET_ALERT_STATE_DISABLE;
    return MDM_GET_ALERT_STATE_NONE;
  }

  /**
   * Cached binder proxy; it starts null, is filled on first use by getMdmPolicyManager, and is
   * then reused by every later call on this instance.
   */
  private IMdmPolicyManager mIMdmPolicyManager;

  /**
   * Looks the mdm_policy service up through ServiceManager only while the cache is empty and wraps
   * the binder with the generated Stub.asInterface, so an instance performs the lookup once and
   * every wrapper method afterwards talks to the same proxy.
   */
  private IMdmPolicyManager getMdmPolicyManager() {
    if (this.mIMdmPolicyManager == null)
      this.mIMdmPolicyManager = IMdmPolicyManager.Stub.asInterface(ServiceManager.getService("mdm_policy"));
    return this.mIMdmPolicyManager;
  }

  public static final String ACCOUNT_EMAIL = "jp.galmerio.email";
  public static final String ACCOUNT_EXCHANGE = "jp.galmerio.exchange";
  /**
   * Alert bits used by the getAlertState helpers: each disable bit sits in the low half (1 amber,
   * 2 severe, 4 extreme) and its enable bit is the same bit shifted left by 16, for example 2 <<
   * 16 = 131072 for severe.
   */
  public static final int ALERT_DISABLE_AMBER = 1;
  public static final int ALERT_DISABLE_EXTREME = 4;
  public static final int ALERT_DISABLE_SEVERE = 2;
  public static final int ALERT_ENABLE_AMBER = 65536;
  public static final int ALERT_ENABLE_EXTREME = 262144;
  public static final int ALERT_ENABLE_SEVERE = 131072;
  /**
   * Zero sets no alert bit, so each of the three getAlertState helpers returns NONE for it.
   */
  public static final int ALERT_NO_RESTRICTION = 0;
  public static final String ACTION_GALMERIO_KEYCODE = "com.galmerio.intent.action.EXCHANGED_KEY_CODE";
  /**
   * Many int constants that follow are distinct powers of two within one name prefix, so they can
   * be ORed into one mask; the same value recurs under different prefixes (262144 is both
   * QUICK_SETTINGS_EDIT_DISABLE and ALERT_ENABLE_EXTREME, 1 is shared by many), so a value only
   * has meaning next to the other flags of its own prefix.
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
   * The allow and reject values differ in sign, 1 and -1, rather than being bits of a mask.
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
  /**
   * USE_NON_SECURITY is 0 while the other USE_ values are the single bits 1, 2, 4 and 8, so 0 is
   * the only value here that sets no bit.
   */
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
   * Version of this client library, fixed by the constructor and reported by getLibraryVersion; it
   * is separate from the number the service reports through getVersion.
   */
  private final int MDM_API_VERSION;

  public MdmPolicyManager()
  {
      // Only this field is initialised; the service proxy is not fetched here but on the first
      // policy call, so constructing an instance never contacts the service.
      MDM_API_VERSION = 16;
  }
  
  /**
   * Forwards the two ints with the caller's user id and returns the service's verdict.
   */
  public boolean allowInstallation(ComponentName admin, int paramInt1, int paramInt2)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "allowInstallation");
    boolean result = true;
    try
    {
      // The user id is that of the process making the call, so the request is made on behalf of
      // the user this code runs as.
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().allowInstallation(admin, paramInt1, paramInt2, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
      // Needed because result starts as true; without this assignment an unreachable service would
      // be reported as allowing the installation.
      result = false;
    }
    return result;
  }

  /**
   * Returns nothing, so a failed binder call is visible only in the log and the caller cannot tell
   * whether the Bluetooth Cod value was cleared; setBluetoothCod delegates here when handed null.
   */
  public void clearBluetoothCod(ComponentName admin)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "clearBluetoothCod");
    try
    {
      int i = UserHandle.myUserId();
      getMdmPolicyManager().clearBluetoothCod(admin, i);
      return;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
  }

  /**
   * Sends the VpnProfile across the binder with the user id; false is returned both when the
   * service refuses and when it cannot be reached, and the caller cannot tell these apart.
   */
  public boolean createVpnProfile(ComponentName admin, VpnProfile paramVpnProfile)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "createVpnProfile");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().createVpnProfile(admin, paramVpnProfile, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Unlike most methods here no user id is sent, only the admin and the flag; false is returned
   * when the binder call throws.
   */
  public boolean doFactoryDataReset(ComponentName admin, boolean paramBoolean)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "doFactoryDataReset");
    boolean result = false;
    try
    {
      boolean b = getMdmPolicyManager().doFactoryDataReset(admin, paramBoolean);
      result = b;
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Sends the admin and the caller's user id and returns the service's answer, or false on
   * RemoteException.
   */
  public boolean doRebootDevice(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "doRebootDevice");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().doRebootDevice(admin, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * The string is forwarded unchanged without a user id; false means the service refused or could
   * not be reached.
   */
  public boolean emergencyCall(ComponentName admin, String paramString)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "emergencyCall");
    boolean result = false;
    try
    {
      boolean b = getMdmPolicyManager().emergencyCall(admin, paramString);
      result = b;
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Returns the service's alert mask or -1 when the call fails. A mask of 65538, which is
   * ALERT_ENABLE_AMBER | ALERT_DISABLE_SEVERE, decodes to amber ENABLE, severe DISABLE and extreme
   * NONE; -1 has every bit set, so feeding it to the helpers unchecked gives ENABLE for all three,
   * which is why callers check for -1 first.
   */
  public int getAlertNotifications(ComponentName admin)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "getAlertNotifications");
    try
    {
      int j = getMdmPolicyManager().getAlertNotifications(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return -1;
  }

  /**
   * Gives false both when the service answers false and when the call fails, so false alone does
   * not show which happened.
   */
  public boolean getApplicationEnabledSetting(ComponentName admin, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getApplicationEnabledSetting");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().getApplicationEnabledSetting(admin, paramString, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Null is the failure value, so callers treat a null result as having no usable answer.
   */
  public String getAssignedPttIntentName(ComponentName admin)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "getAssignePttIntentName");
    try
    {
      String str = getMdmPolicyManager().getAssignedPttIntentName(admin, UserHandle.myUserId());
      return str;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return null;
  }

  /**
   * Same shape and fallback as getAssignedPttIntentName: the service's string for the caller's
   * user, or null on failure.
   */
  public String getAssignedPttPackageName(ComponentName admin)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "getAssignePttPackageName");
    try
    {
      String str = getMdmPolicyManager().getAssignedPttPackageName(admin, UserHandle.myUserId());
      return str;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return null;
  }

  /**
   * Takes no admin, only the user id; 0 is returned on failure, which callers cannot distinguish
   * from a stored value of 0.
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
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return l;
  }

  /**
   * The 0 fallback reads the same as a mask with no bits set, so a failed call looks like no
   * Bluetooth restriction at all.
   */
  public int getBluetoothRestricted(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getBluetoothRestricted");
    int i = 0;
    try
    {
      int j = UserHandle.myUserId();
      i = getMdmPolicyManager().getBluetoothRestricted(admin, j);
      return i;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Returns the service's int for the caller's user, or 0 when the binder call throws.
   */
  public int getCaptureRestricted(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getCaptureRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getCaptureRestricted(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * The 0 fallback equals a mask with no bits set, so an unreachable service looks like no
   * cellular restriction.
   */
  public int getCellularRestricted(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getCellularRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getCellularRestricted(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Sends the two strings without a user id; the boolean only reports whether the service accepted
   * the request, and false also covers a failed call.
   */
  public boolean getDeviceLog(ComponentName admin, String paramString1, String paramString2)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getDeviceLog");
    boolean result = false;
    try
    {
      boolean b = getMdmPolicyManager().getDeviceLog(admin, paramString1, paramString2);
      result = b;
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * No user id is sent for this query; 0 is returned on failure.
   */
  public int getDeviceLogEnable(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getDeviceLogEnable");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getDeviceLogEnable(admin);
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Returns the service's array as received, or null on failure.
   */
  public String[] getEmergencyCallNumbers(ComponentName admin)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "getEmergencyCallNumbers");
    try
    {
      String[] arrayOfString = getMdmPolicyManager().getEmergencyCallNumbers(admin);
      return arrayOfString;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return null;
  }

  /**
   * Queries with the caller's user id; 0 on failure, the same as a value with no bits set.
   */
  public int getFeatureForceEnable(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getFeatureForceEnable");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getFeatureForceEnable(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Same pattern as getFeatureForceEnable, again with 0 as the failure value.
   */
  public int getFeatureRestricted(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getFeatureRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getFeatureRestricted(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Returns the service's value for the caller's user or 0 on failure;
   * MDM_HOMESCREEN_ROTATION_ENABLE is 1, so a failure reads the same as any stored value other
   * than 1.
   */
  public int getHomeScreenRotationEnable(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getHomeScreenRotationEnable");
    int i = 0;
    try
    {
      int j = UserHandle.myUserId();
      i = getMdmPolicyManager().getHomeScreenRotationEnable(admin, j);
      return i;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Answers locally from MDM_API_VERSION, which the constructor sets to 16, without a binder call,
   * so it works even when the service is unreachable; getVersion is the call that asks the
   * service.
   */
  public int getLibraryVersion()
  {
      return MDM_API_VERSION;
  }

  /**
   * Queries with the caller's user id; 0 on failure, which is the same as no LOCATION_REQUIRE bit
   * set.
   */
  public int getLocationRequired(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getLocationRequired");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getLocationRequired(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Returns the service's restriction value, or 0 when the binder call throws.
   */
  public int getLocationRestricted(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getLocationRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getLocationRestricted(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Returns the key restriction value for the caller's user, or 0 on failure.
   */
  public int getMdmKeyRestricted(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getMdmKeyRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getMdmKeyRestricted(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Returns the service's launcher status; MDM_LAUNCHER_SET is 1, so the 0 failure value reads the
   * same as a status other than set.
   */
  public int getMdmSetLauncherStatus(ComponentName admin)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "getMdmSetLauncherStatus");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getMdmSetLauncherStatus(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Returns the service's USB restriction value, or 0 on failure, the same as a value with no bits
   * set.
   */
  public int getMdmUsbRestricted(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getMdmUsbRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getMdmUsbRestricted(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Returns the service's Wi-Fi restriction value, or 0 on failure, the same as a value with no
   * bits set.
   */
  public int getMdmWifiRestricted(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getMdmWifiRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getMdmWifiRestricted(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Queries with the caller's user id and falls back to 0.
   */
  public int getNativeAppRestricted(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getNativeAppRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getNativeAppRestricted(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Queries with the caller's user id and falls back to 0 on RemoteException.
   */
  public int getNetworkFunctions(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getNetworkFunction");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getNetworkFunctions(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Returns the service's value; with POWER_ON_STARTS_CHARGING 1 and POWER_OFF_FINISHED_CHARGING
   * 2, a failure returns 0, which sets neither bit.
   */
  public int getOffModeCharge(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getOffModeCharge");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getOffModeCharge(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Returns the call restriction value for the caller's user, or 0 on failure.
   */
  public int getPhoneCallRestricted(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getPhoneCallRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getPhoneCallRestricted(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * A failed call returns false, which reads the same as no restriction being reported.
   */
  public boolean getRecoveryModeRestricted(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getRecoveryModeRestricted");
    try
    {
      int i = UserHandle.myUserId();
      boolean result = getMdmPolicyManager().getRecoveryModeRestricted(admin, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return false;
  }

  /**
   * Returns the SD card restriction value, or 0 on failure.
   */
  public int getSdcardRestricted(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getSdcardRestricted");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getSdcardRestricted(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Returns the service's value, or 0 on failure, which sets neither the
   * INTERNAL_ENFORCE_ENCRYPTION bit 1 nor INTERNAL_ENFORCE_ENCRYPTION_FULL 2.
   */
  public int getStorageEncryption(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getStorageEncryption");
    int i = 0;
    try
    {
      int j = getMdmPolicyManager().getStorageEncryption(admin, UserHandle.myUserId());
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Returns the service's boolean for the caller's user, with false on failure.
   */
  public boolean getUnknownSourceEnabledSetting(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "getUnknownSourceEnabledSetting");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().getUnknownSourceEnabledSetting(admin, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Asks the service for its own version with neither admin nor user id and writes no entry log
   * even on debug builds; -1 marks a failed call.
   */
  public int getVersion()
  {
    try
    {
      int j = getMdmPolicyManager().getVersion();
      return j;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with policy service", e);
    }
    return -1;
  }

  /**
   * Returns the service's list as received, or null on failure.
   */
  public List<String> getVpnNames(ComponentName admin)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "getVpnNames");
    try
    {
      List<String> localList = getMdmPolicyManager().getVpnNames(admin, UserHandle.myUserId());
      return localList;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return null;
  }

  /**
   * Sends the admin and the user id; false means refusal or a failed call.
   */
  public boolean initializeAssignedPttApp(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "initializeAssignedPttApp");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().initializeAssignedPttApp(admin, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the Uri, the observer, the int and the string together with the user id; the boolean
   * is the service's immediate answer, and false also covers a failed call.
   */
  public boolean installPackage(ComponentName admin, Uri paramUri, PackageInstallObserver paramPackageInstallObserver, int paramInt, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "installPackage");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().installPackage(admin, paramUri, paramPackageInstallObserver, paramInt, paramString, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Maps onto the service's hasAllowedIncomingNumber; because the fallback is false, an
   * unreachable service makes every number appear disallowed.
   */
  public boolean isAllowedIncomingPhoneNumber(ComponentName admin, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isAllowedIncomingPhoneNumber");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().hasAllowedIncomingNumber(admin, paramString, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Maps onto hasAllowedManageContactListPackage with the caller's user id; false on failure.
   */
  public boolean isAllowedManageContactListPackage(ComponentName admin, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isAllowedManageContactListPackage");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().hasAllowedManageContactListPackage(admin, paramString, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Maps onto hasAllowedOutgoingNumber; as with incoming numbers, a failed call makes the number
   * appear disallowed.
   */
  public boolean isAllowedOutgoingPhoneNumber(ComponentName admin, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isAllowedOutgoingPhoneNumber");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().hasAllowedOutgoingNumber(admin, paramString, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Maps onto hasDataSaverWhiteListPackage; false on failure.
   */
  public boolean isDataSaverWhiteListPackage(ComponentName admin, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isDataSaverWhiteListPackage");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().hasDataSaverWhiteListPackage(admin, paramString, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Maps onto hasDeactivateAdminBlockedPackage; false on failure, so a package appears not blocked
   * when the service cannot be reached.
   */
  public boolean isDeactivateAdminBlockedPackage(ComponentName admin, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isDeactivateAdminBlockedPackage");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().hasDeactivateAdminBlockedPackage(admin, paramString, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Maps onto hasDozeWhiteListPackage; false on failure.
   */
  public boolean isDozeWhiteListPackage(ComponentName admin, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isDozeWhiteListPackage");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().hasDozeWhiteListPackage(admin, paramString, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Maps onto hasUnremovablePackage; false on failure.
   */
  public boolean isUnremovablePackage(ComponentName admin, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "isUnremovablePackage");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().hasUnremovablePackage(admin, paramString, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Sends the admin and the user id and returns the service's answer; setLauncherApp reaches the
   * same service call when given a null package.
   */
  public boolean releaseLauncherApp(ComponentName admin)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "releaseLauncherApp");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().releaseLauncherApp(admin, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Sends only the admin, with no user id; false on refusal or failure.
   */
  public boolean removeDeviceLog(ComponentName admin)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "removeDeviceLog");
    boolean result = false;
    try
    {
      boolean b = getMdmPolicyManager().removeDeviceLog(admin);
      result = b;
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Sends the admin and the two strings without a user id; false on refusal or failure.
   */
  public boolean removeMailAccount(ComponentName admin, String paramString1, String paramString2)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "removeMailAccount");
    boolean result = false;
    try
    {
      boolean b = getMdmPolicyManager().removeMailAccount(admin, paramString1, paramString2);
      result = b;
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the profile name with the user id; false on refusal or failure.
   */
  public boolean removeVpnProfile(ComponentName admin, String paramString)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "removeVpnProfile");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().removeVpnProfile(admin, paramString, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int with the caller's user id; the value returned by getAlertNotifications is
   * decoded with the ALERT_ bits above.
   */
  public boolean setAlertNotifications(ComponentName admin, int paramInt)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setAlertNotifications");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setAlertNotifications(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Replaces the allowed incoming list: one clear call, then one binder call per number in list
   * order. The list must not be null, since size() is called on it with no check after the clear
   * has already been sent.
   */
  public boolean setAllowedIncomingPhoneNumbers(ComponentName admin, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setAllowedIncomingPhoneNumbers");
    // Starts true and only a RemoteException turns it false; no per-entry answer from the service
    // is read, so true means every call went through, not that each number was accepted.
    boolean result = true;
    try
    {
      int j = UserHandle.myUserId();
      // Clearing first makes this a full replacement, so an empty list sends only the clear. If a
      // RemoteException hits mid-loop, the stored list keeps just the numbers sent before the
      // failure.
      getMdmPolicyManager().clearAllowedIncomingNumber(admin, j);
      int i = paramList.size();
      for (int k = 0; k < i; k++)
      {
        String str = paramList.get(k);
        // The user id and proxy are fetched again on each pass; the proxy comes from the cache and
        // the user id is that of the same process, so each entry goes to the same service for the
        // same user.
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setAllowedIncomingNumber(admin, str, l);
      }
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
      result = false;
    }
    return result;
  }

  /**
   * Same clear-then-add replacement as the phone number setters, except that a null list is
   * accepted and means clear only.
   */
  public boolean setAllowedManageContactListPackages(ComponentName admin, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setAllowedManageContactListPackages");
    boolean result = true;
    try
    {
      int j = UserHandle.myUserId();
      getMdmPolicyManager().clearAllowedManageContactListPackages(admin, j);
      // A null list stops here, after the clear has been sent, and counts as success.
      if (paramList == null)
        return result;
      int i = paramList.size();
      for (int k = 0; k < i; k++)
      {
        String str = paramList.get(k);
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setAllowedManageContactListPackages(admin, str, l);
      }
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
      result = false;
    }
    return result;
  }

  /**
   * Mirror of setAllowedIncomingPhoneNumbers for outgoing numbers: clear, then add each entry; the
   * list must be non-null, and a mid-loop failure leaves the entries sent so far.
   */
  public boolean setAllowedOutgoingPhoneNumbers(ComponentName admin, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setAllowedOutgoingPhoneNumbers");
    boolean result = true;
    try
    {
      int j = UserHandle.myUserId();
      getMdmPolicyManager().clearAllowedOutgoingNumber(admin, j);
      int i = paramList.size();
      for (int k = 0; k < i; k++)
      {
        String str = paramList.get(k);
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setAllowedOutgoingNumber(admin, str, l);
      }
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
      result = false;
    }
    return result;
  }

  /**
   * Forwards the package string and the boolean with the user id; false on refusal or failure.
   */
  public boolean setApplicationEnabledSetting(ComponentName admin, String paramString, boolean paramBoolean)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setApplicationEnabledSetting");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setApplicationEnabledSetting(admin, paramString, paramBoolean, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * A null in either string returns false before any binder call; otherwise this sends false for
   * the boolean, which matches calling the four-argument overload with false.
   */
  public boolean setAssignePttApp(ComponentName admin, String paramString1, String paramString2)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setAssignePttApp");
    boolean result = false;
    if ((paramString1 == null) || (paramString2 == null))
      return false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setAssignePttApp(admin, paramString1, paramString2, false, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Same null check as the three-argument form, but lets the caller choose the boolean instead of
   * sending false.
   */
  public boolean setAssignePttApp(ComponentName admin, String paramString1, String paramString2, boolean paramBoolean)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setAssignePttApp");
    boolean result = false;
    if ((paramString1 == null) || (paramString2 == null))
      return false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setAssignePttApp(admin, paramString1, paramString2, paramBoolean, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Treats a null Long as a request to clear and delegates to clearBluetoothCod. A non-null value
   * is logged on debug builds and sent with the user id, and because the method returns nothing,
   * failures appear only in the log.
   */
  public void setBluetoothCod(ComponentName admin, Long paramLong)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setBluetoothCod");
    if (paramLong != null)
      try
      {
        if (DEBUG)
          Log.v("MdmPolicyManager", "hciClass : " + paramLong.toString());
        int i = UserHandle.myUserId();
        getMdmPolicyManager().setBluetoothCod(admin, paramLong, i);
        return;
      }
      catch (RemoteException e)
      {
        Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
        // Returning here keeps a failed set from falling through to the clear call below, which
        // would otherwise wipe the stored value after an attempt to set it.
        return;
      }
    if (DEBUG)
      Log.v("MdmPolicyManager", "hciClass : null");
    clearBluetoothCod(admin);
  }

  /**
   * Forwards the int with the user id; false on refusal or failure.
   */
  public boolean setBluetoothRestricted(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setBluetoothRestricted");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setBluetoothRestricted(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int with the user id; false on refusal or failure.
   */
  public boolean setCaptureRestricted(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setCaptureRestricted");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setCaptureRestricted(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int with the user id; false on refusal or failure.
   */
  public boolean setCellularRestricted(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setCellularRestricted");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setCellularRestricted(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Clears the list, adds each package, then makes one setWhiteListToDataSaver call. A null list
   * returns right after the clear and skips that call, an empty list still reaches it, and a
   * failure mid-loop skips it and returns false.
   */
  public boolean setDataSaverWhiteListPackages(ComponentName admin, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setDataSaverWhiteListPackages");
    boolean result = true;
    try
    {
      int i = UserHandle.myUserId();
      getMdmPolicyManager().clearDataSaverWhiteListPackages(admin, i);
      if (paramList == null)
        return result;
      int j = paramList.size();
      for (int k = 0; k < j; k++)
      {
        String str = paramList.get(k);
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setDataSaverWhiteListPackages(admin, str, l);
      }
      // Sent once after all entries, with neither admin nor user id, rather than once per package.
      getMdmPolicyManager().setWhiteListToDataSaver();
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
      result = false;
    }
    return result;
  }

  /**
   * Clear-then-add replacement; a null list means clear only and returns true.
   */
  public boolean setDeactivateAdminBlockedPackages(ComponentName admin, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setDeactivateAdminBlockedPackages");
    boolean result = true;
    try
    {
      int j = UserHandle.myUserId();
      getMdmPolicyManager().clearDeactivateAdminBlockedPackages(admin, j);
      if (paramList == null)
        return result;
      int i = paramList.size();
      for (int k = 0; k < i; k++)
      {
        String str = paramList.get(k);
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setDeactivateAdminBlockedPackages(admin, str, l);
      }
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
      result = false;
    }
    return result;
  }

  /**
   * Passes null for the byte array, so this equals calling the three-argument overload with null;
   * no user id is sent.
   */
  public boolean setDeviceLogEnable(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setDeviceLogEnable");
    boolean result = false;
    try
    {
      boolean b = getMdmPolicyManager().setDeviceLogEnable(admin, paramInt, null);
      result = b;
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int and the byte array unchanged with no user id; false on refusal or failure.
   */
  public boolean setDeviceLogEnable(ComponentName admin, int paramInt, byte[] paramArrayOfByte)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setDeviceLogEnable");
    boolean result = false;
    try
    {
      boolean b = getMdmPolicyManager().setDeviceLogEnable(admin, paramInt, paramArrayOfByte);
      result = b;
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Clear-then-add replacement like setDeactivateAdminBlockedPackages, with null meaning clear
   * only; unlike the data saver variant, nothing is sent after the loop.
   */
  public boolean setDozeWhiteListPackages(ComponentName admin, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setDozeWhiteListPackages");
    boolean result = true;
    try
    {
      int j = UserHandle.myUserId();
      getMdmPolicyManager().clearDozeWhiteListPackages(admin, j);
      if (paramList == null)
        return result;
      int i = paramList.size();
      for (int k = 0; k < i; k++)
      {
        String str = paramList.get(k);
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setDozeWhiteListPackages(admin, str, l);
      }
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
      result = false;
    }
    return result;
  }

  /**
   * Forwards the int with the user id; false on refusal or failure.
   */
  public boolean setFeatureForceEnable(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setFeatureForceEnable");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setFeatureForceEnable(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int with the user id; false on refusal or failure.
   */
  public boolean setFeatureRestricted(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setFeatureRestricted");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setFeatureRestricted(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int with the user id; the value can be read back through
   * getHomeScreenRotationEnable.
   */
  public boolean setHomeScreenRotationEnable(ComponentName admin, int paramInt)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setHomeScreenRotationEnable");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setHomeScreenRotationEnable(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * A non-null package string goes to the service's setLauncherApp. Null goes to the service's
   * releaseLauncherApp directly rather than through this class's releaseLauncherApp, so only the
   * setLauncherApp entry log is written.
   */
  public boolean setLauncherApp(ComponentName admin, String paramString)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setLauncherApp");
    boolean bool1 = false;
    try
    {
      if (paramString != null)
      {
        int i = UserHandle.myUserId();
        boolean bool2 = getMdmPolicyManager().setLauncherApp(admin, paramString, i);
        bool1 = bool2;
        return bool1;
      }
      int j = UserHandle.myUserId();
      boolean bool3 = getMdmPolicyManager().releaseLauncherApp(admin, j);
      bool1 = bool3;
      return bool1;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return bool1;
  }

  public boolean setLocationRequired(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setLocationRequired");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setLocationRequired(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  public boolean setLocationRestricted(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setLocationRestricted");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setLocationRestricted(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the admin, five strings, the int and a last string with no user id; the service's int
   * code is returned, and 400 is returned when the binder call throws.
   */
  public int setMailAccountForExchange(ComponentName admin, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, int paramInt, String paramString6)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setMailAccountForExchange");
    int i = 400;
    try
    {
      int j = getMdmPolicyManager().setMailAccountForExchange(admin, paramString1, paramString2, paramString3, paramString4, paramString5, paramInt, paramString6);
      i = j;
      return i;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Same call shape as setMailAccountForExchange plus two more strings and a byte array; the
   * failure value is again 400.
   */
  public int setMailAccountForExchangeIdCert(ComponentName admin, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, int paramInt, String paramString6, String paramString7, byte[] paramArrayOfByte, String paramString8)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setMailAccountForExchange");
    int i = 400;
    try
    {
      int j = getMdmPolicyManager().setMailAccountForExchangeIdCert(admin, paramString1, paramString2, paramString3, paramString4, paramString5, paramInt, paramString6, paramString7, paramArrayOfByte, paramString8);
      i = j;
      return i;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Forwards every argument in order with no user id; 400 is returned when the binder call throws.
   */
  public int setMailAccountForIMAP(ComponentName admin, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, int paramInt1, String paramString7, String paramString8, int paramInt2)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setMailAccountForIMAP");
    int i = 400;
    try
    {
      int j = getMdmPolicyManager().setMailAccountForIMAP(admin, paramString1, paramString2, paramString3, paramString4, paramString5, paramString6, paramInt1, paramString7, paramString8, paramInt2);
      i = j;
      return i;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return i;
  }

  /**
   * Same argument order and 400 failure value as setMailAccountForIMAP.
   */
  public int setMailAccountForPOP3(ComponentName admin, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, int paramInt1, String paramString7, String paramString8, int paramInt2)
  {
    if (DEBUG)
      Log.v("MdmPolicyManager", "setMailAccountForPOP3");
    int i = 400;
    try
    {
      // This start line, and the fail line in the catch, are logged at verbose level on every
      // build because they are not gated by DEBUG.
      Log.v("MdmPolicyManager", "setMailAccountForPOP3: start");
      int j = getMdmPolicyManager().setMailAccountForPOP3(admin, paramString1, paramString2, paramString3, paramString4, paramString5, paramString6, paramInt1, paramString7, paramString8, paramInt2);
      i = j;
      return i;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
      Log.v("MdmPolicyManager", "setMailAccountForPOP3: fail");
    }
    return i;
  }

  /**
   * Forwards the int with the user id; false on refusal or failure.
   */
  public boolean setMdmKeyRestricted(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setMdmKeyRestricted");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setMdmKeyRestricted(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int with the user id; false on refusal or failure.
   */
  public boolean setMdmUsbRestricted(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setMdmUsbRestricted");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setMdmUsbRestricted(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int with the user id; false on refusal or failure.
   */
  public boolean setMdmWifiRestricted(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setMdmWifiRestricted");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setMdmWifiRestricted(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int with the user id; false on refusal or failure.
   */
  public boolean setNativeAppRestricted(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setNativeAppRestricted");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setNativeAppRestricted(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int with the user id; the value can be read back through getNetworkFunctions.
   */
  public boolean setNetworkFunctions(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setNetworkFunction");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setNetworkFunctions(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int with the user id; false on refusal or failure.
   */
  public boolean setOffModeCharge(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setOffModeCharge");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setOffModeCharge(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int with the user id; false on refusal or failure.
   */
  public boolean setPhoneCallRestricted(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setPhoneCallRestricted");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setPhoneCallRestricted(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the boolean with the user id; false on refusal or failure.
   */
  public boolean setRecoveryModeRestricted(ComponentName admin, boolean paramBoolean)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setRecoveryModeRestricted");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setRecoveryModeRestricted(admin, paramBoolean, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int with the user id; false on refusal or failure.
   */
  public boolean setSdcardRestricted(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setSdcardRestricted");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setSdcardRestricted(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the int with the user id; false on refusal or failure.
   */
  public boolean setStorageEncryption(ComponentName admin, int paramInt)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setStorageEncryption");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setStorageEncryption(admin, paramInt, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the boolean with the user id; false on refusal or failure.
   */
  public boolean setUnknownSourceEnabledSetting(ComponentName admin, boolean paramBoolean)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setUnknownSourceEnabledSetting");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().setUnknownSourceEnabledSetting(admin, paramBoolean, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Clear-then-add replacement of the unremovable package list; the list must be non-null because
   * size() is called on it with no check, and a failure mid-loop leaves the packages sent so far.
   */
  public boolean setUnremovablePackages(ComponentName admin, List<String> paramList)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "setUnremovablePackage");
    boolean result = true;
    try
    {
      int j = UserHandle.myUserId();
      getMdmPolicyManager().clearUnremovablePackages(admin, j);
      int i = paramList.size();
      for (int k = 0; k < i; k++)
      {
        String str = paramList.get(k);
        int l = UserHandle.myUserId();
        IMdmPolicyManager localIMdmPolicyManager = getMdmPolicyManager();
        localIMdmPolicyManager.setUnremovablePackages(admin, str, l);
      }
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
      result = false;
    }
    return result;
  }

  /**
   * Forwards the package string with the user id and returns the service's answer, or false on
   * failure.
   */
  public boolean stopProcessByPackage(ComponentName admin, String paramString)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "stopProcessByPackage");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().stopProcessByPackage(admin, paramString, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }

  /**
   * Forwards the package string, the observer and the boolean with the user id; the boolean
   * returned is the service's immediate answer, with false also covering a failed call.
   */
  public boolean uninstallPackage(ComponentName admin, String paramString, PackageDeleteObserver paramPackageDeleteObserver, boolean paramBoolean)
  {
    if (LOCAL_LOGV)
      Log.v("MdmPolicyManager", "uninstallPackage");
    boolean result = false;
    try
    {
      int i = UserHandle.myUserId();
      result = getMdmPolicyManager().uninstallPackage(admin, paramString, paramPackageDeleteObserver, paramBoolean, i);
      return result;
    }
    catch (RemoteException e)
    {
      Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
    }
    return result;
  }
}
