/*
 * Holds the device policy as static fields and answers lookups that a per-zone BeaconPolicy may
 * override. ProcessHeartBeat finds the policy text in a server response and acts on its status
 * field. For a full policy it calls parsePolicy, which reads pipe-separated fields by fixed
 * position, then a JSON options object at position 409, and finally rebuilds the app whitelist
 * through IndexApplications. Most getters go through getBeaconPolicyInt, getBeaconPolicyString or
 * getPolicyCellconAppList. These choose the zone that matches the connected trigger, falling back
 * to sub type 0 and then to type 5 sub type 0, and return the globally parsed value when no zone
 * matches. init must run first so that loadSavedPolicy can restore the last stored policy.
 * checkActiveCal turns the per-weekday time windows into a calendar action.
 */
package and.dev.cell;

import and.dev.cell.passenger.ModelDownloader;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.altbeacon.bluetooth.BluetoothCrashResolver;

import sdk.insert.io.Insert;

public class Policy {

    /**
     * Values the androidDoSamsungInCallUIFix option may carry. After the options are read,
     * parsePolicy maps the chosen value onto doSamsungInCallUIFix by manufacturer string and SDK
     * level. IN_CALL_UI_FIX_SAMSUNG_9 is used when the option is absent.
     */
    private static final int IN_CALL_UI_FIX_OFF = 0;

    private static final int IN_CALL_UI_FIX_SAMSUNG = 1;

    private static final int IN_CALL_UI_FIX_SAMSUNG_9 = 2;

    private static final int IN_CALL_UI_ALL_PHONES_9 = 3;

    private static final int IN_CALL_UI_ALL_PHONES = 4;

    /**
     * Trigger modes that parsePolicy reads from position 68 into newTriggerMode and passes to
     * CellService.service.setTriggerMode when the service exists. TRIGGER_MODE_UNKNOWN is held
     * until a policy supplies a value.
     */
    static final int TRIGGER_MODE_CLASSIC_BLUETOOTH = 0;
    static final int TRIGGER_MODE_BLE = 1;
    static final int TRIGGER_MODE_APP_ONLY = 3;
    static final int TRIGGER_MODE_UNKNOWN = -1;

    /**
     * Passenger mode values. Position 82 equal to 1 selects AUDIO and any other number selects
     * OFF. Position 353 at 1 or more then raises it to ENHANCED, and feature phones are forced
     * back to 0.
     */
    private static final int PASSENGER_MODE_OFF = 0;
    static final int PASSENGER_MODE_AUDIO = 1;
    static final int PASSENGER_MODE_ENHANCED = 2;

    static final String UPDATE_VERSION_CODE = "versionCode";
    static final String UPDATE_SRC = "src";

    /**
     * Set by init after loadSavedPolicy returns. Because loadSavedPolicy catches its own failures,
     * this becomes true even when no saved policy existed or it failed to parse.
     */
    static boolean initialized;

    /**
     * Log verbosity read from position 185. At 3 or more, parsePolicy and mphToMps write extra
     * detail lines.
     */
    static volatile int debugBlock;

    private static volatile int phoneUbiTransferFlag = 1;
    /**
     * useBulkTransfer is derived from bulkSeconds (position 117): exactly "0" turns it off and any
     * other text turns it on. bulkCommand (position 118) is reset to "01" whenever the policy
     * sends anything else.
     */
    static volatile int useBulkTransfer = 1;
    static volatile int bulkNewest = 300;
    static volatile String bulkSeconds = "a";
    static volatile String bulkCommand = "01";
    static volatile int newLogLevel;
    static volatile int getBulkDebug;

    /**
     * Kept only for the debug log in parsePolicy; no policy position writes it here.
     */
    static volatile int ubiTransferFlag = 1;
    static volatile int noBulkHandsfree;
    static volatile int disableMasterKillSwitch;
    /**
     * Raw text from positions 139 to 141 and 160 to 163. They are stored unparsed and only logged
     * by this class when debugBlock is 3 or more.
     */
    static volatile String sbasSetting = "0";
    static volatile String lowPowerLowerBound = "0";
    static volatile String lowPowerUpperBound = "0";
    static volatile String ephemeris = "0";
    static volatile String boxConfig1 = "0";
    static volatile String boxConfig2 = "0";
    static volatile String boxConfig3 = "0";
    /**
     * Read from position 128 as miles per hour and stored after mphToMps truncates it to whole
     * metres per second. For example, 10 mph becomes 4.
     */
    static volatile int gpsBlockSpeed = 10;
    static volatile int newTriggerMode = TRIGGER_MODE_UNKNOWN;

    static volatile int ephemerissupportedVersion;
    private static volatile int voiceAlert;
    /**
     * Read from position 244.
     */
    static int skipSpeed = -2;

    /**
     * Read from position 114. Any non-zero value sets allowRSSIOverride to 1, and zero sets it to
     * 0.
     */
    static volatile int rssiOverrideThreshold = -85;

    /**
     * Read from position 176, together with useSafeHandsFree from position 174.
     */
    static volatile int safeHandsFreeDelay = 15000;

    static int demoModeLabel;

    /**
     * useStartTrip and useFWUpdate come from positions 156 and 157, useHCI and useCSV from
     * positions 39 and 40.
     */
    static volatile int useStartTrip;
    static volatile int useFWUpdate;
    static volatile int useHCI = 0;
    static volatile int useCSV = 0;

    /**
     * Read from position 142.
     */
    static volatile int ubiThrottle = 20;
    /**
     * Entity id decoded from position 127. It stays -1 when the decoded text is too short or not
     * numeric; otherwise it is the number plus 100.
     */
    static volatile int myEntity = -1;
    static volatile int useSafeHandsFree;

    /**
     * Set from the minDriveIDVoltage option, which is read as a string and passed through parseInt
     * so that a fractional value is truncated.
     */
    static int minDriveIDVoltage = 3200;

    static int warnOrientation = 0;

    /**
     * Threshold bounds and check switches, each replaced by the JSON option with the same name.
     * Values that are absent keep whatever the previous policy or these initial values set.
     */
    static int orientationXVerticalHigh = 7000;
    static int orientationXVerticalLow = -7000;
    static int orientationYFlatHigh = 2000;
    static int orientationYFlatLow = -2000;
    static int orientationZFlatHigh = 15500;
    static int orientationZFlatLow = -15500;
    static int orientationZIncorrect =  2000;
    static int debugOrientation = 0;
    static int doOrientationXCheck = 1;
    static int doOrientationYCheck = 1;
    static int doOrientationZCheck = 1;

    /**
     * init loads these from string resources, and JSON options with the same names replace them.
     * init must therefore run before the saved policy is parsed, or the resource text would
     * overwrite policy text.
     */
    static String voltageNotificationTitle;
    static String voltageNotificationBody;
    static String voltageURLLink;
    static String orientationNotificationTitle;
    static String orientationNotificationBody;
    static String orientationURLLink;
    static int lastMilesOrientation = 2;

    /**
     * Size limits replaced by JSON options: clearBulkPhoneSize, clearBulkDataSize,
     * clearBulkGpsSize, androidClearGeneralInfoSize, and the two androidClearCache keys for the
     * long values.
     */
    static int clearBulkPhoneSize = 2100000;
    static int clearBulkDataSize = 8000000;//8 megabytes
    static int clearBulkGpsSize = 50000000;//50 megabytes
    static long clearCacheSessionsSize = 50000000L;
    static long clearCacheSessionDetailsSize = 50000000L;
    static int clearGeneralInfoSize = 5000000;//5 megabytes

    /**
     * Read from position 19. getAllowFastRelease lets a matching zone replace it.
     */
    private static volatile int allowFastRelease;

    /**
     * Package names added by the extendedWhiteList and extendedCompanyWhitelist options.
     * addWhitelistPackageName creates the list lazily, and parsePolicy empties it before each
     * options pass. IndexApplications appends every entry to cApps.
     */
    private static List<String> extendedWhitelistPackageNames;

    static volatile int walkunblock;

    /**
     * Read from positions 47 and 48 and logged together when debugBlock is 3 or more.
     */
    static volatile int mindelay = 4;
    static volatile int maxdelay = 20;

    /**
     * Read from position 197.
     */
    public static volatile int showDriverPass;

    /**
     * Read from position 35.
     */
    static volatile String heartHash = "";

    /**
     * Raw app list from position 37, extended with fixed system entries in the same comma-and-star
     * layout. IndexApplications parses it into cApps, and updateExtendedCompanyWhitelist searches
     * it as plain text. It stays null until the first parsePolicy reaches position 37.
     */
    private static String indexApplications;

    /**
     * Global whitelist, rebuilt as a new list by every successful parsePolicy. It is returned
     * whenever no zone supplies its own list.
     */
    private static ArrayList<CellconApp> cApps = new ArrayList<>();

    private static int passengerMode = 0;

    /**
     * Built from the androidKnoxPolicy option. It only turns on useKnox when the manufacturer
     * string also matches in parsePolicy.
     */
    static KnoxPolicy knoxPolicy = null;

    /**
     * Debug verbosity levels read from positions 184 to 189 and 223 to 225, plus the
     * androidDebugScreenOn and androidDebugMisc options. Each gates extra logging at its own
     * threshold.
     */
    static volatile int debugProcessName;
    static volatile int debugConnections = 1;
    static volatile int debugScreenStates = 1;
    static volatile int debugScreenOn = 1;
    static volatile int debugBlocking;
    static volatile int debugData;
    static volatile int debugWalk = 1;
    static volatile int debugSpeed;
    static volatile int debugGPS = 1;
    static volatile int debugDriveID = 1;
    static volatile int debugMisc = 1;

    static boolean defaultMetric;

    /**
     * Read from position 342 through a lookup: 0 to 0, 1 to 2, 2 to 3, 3 to 5, 4 to 10, 5 to 15.
     * Any other number leaves the previous value.
     */
    static int realtime_Flag1;

    /**
     * Read from positions 221 and 222.
     */
    static volatile int recordNewAppData = 9;
    static volatile int recordNewAppDataRate = 6;

    /**
     * Position 32 with a comma appended, so even an empty field yields ",".
     */
    static volatile String networkuserpass = "";
    /**
     * Read from position 263. getEmergencyNumber lets a zone replace it, and any value other than
     * the initial one is logged.
     */
    private static volatile String emergencyNumber = "911";

    public static boolean speak;
    /**
     * allowBlocking is cleared with registerDisable by the registration failure statuses in
     * ProcessHeartBeat. It is restored by a later "ok" status or by the next parsePolicy.
     */
    static volatile int allowCompressionZ = 1;
    static volatile int allowRSSIOverride = 1;
    static volatile int allowBlocking = 1;

    /**
     * Comma-separated number lists. The incoming list is position 1. The outgoing list is position
     * 172 plus any phone numbers that updateExtendedCompanyWhitelist appends later in the same
     * parse.
     */
    private static String incomingWhiteListedNumbers = "";
    private static String allowNumbersOutgoingAreaCode = "";
    /**
     * Read from position 8. getLogSpeedDetails lets a zone replace it.
     */
    private static int logSpeedDetails = 0;

    /**
     * Per-weekday calendar actions from positions 252 to 258, with dayWeekAction from position
     * 259. checkActiveCal only consults them when dayWeekAction is 1.
     */
    private static int useMonday = 0;
    private static int useTuesday = 0;
    private static int useWends = 0;
    private static int useThurs = 0;
    private static int useFriday = 0;
    private static int useSaturday = 0;
    private static int useSunday = 0;
    private static int dayWeekAction = 0;
    /**
     * Read from position 4, with blockPhoneDialer from position 36. Each has a zone-aware getter.
     */
    private static int blockPhoneCalls = 1;
    private static volatile int blockPhoneDialer = 0;
    /**
     * Read from position 260.
     */
    static int blockCallSMSResponse = 0;
    /**
     * autoReplyToText and autoReplyMessage come from positions 51 and 52.
     */
    private static volatile int autoReplyToText = 0;
    private static volatile String autoReplyMessage = "";
    /**
     * Position 80 compared to 1; an unparsable field yields 1, so blocking stays on. It is also
     * forced true when notifywhitelist is 2, and getBlockVoiceAssistant forces true on feature
     * phones.
     */
    private static boolean blockVoiceAssistant = true;
    /**
     * Written twice per parse, from position 147 and then position 262, so the later field wins.
     */
    static int showBlockedCalls = 0;
    /**
     * Set to 1 only when position 24 is exactly "1", otherwise 0.
     */
    private static volatile int allowHandsFreeCalls = 0;
    /**
     * Read from position 30, with immediateResponse from position 41.
     */
    private static volatile int stopLightDelaySeconds = 30;
    static int immediateResponse = 0;
    /**
     * Daily window bounds in HH:mm form, taken from the first five characters of positions 287 to
     * 300. A day whose window is 00:00 to 23:59 has no calendar restriction in checkActiveCal.
     */
    private static volatile String calMondayStart = "00:00";
    private static volatile String calMondayEnd = "23:59";
    private static volatile String calTuesdayStart = "00:00";
    private static volatile String calTuesEnd = "23:59";
    private static volatile String calWendsStart = "00:00";
    private static volatile String calWendsEnd = "23:59";
    private static volatile String calThursStart = "00:00";
    private static volatile String calThursEnd = "23:59";
    private static volatile String calFridayStart = "00:00";
    private static volatile String calFridayEnd = "23:59";
    private static volatile String calSaturdayStart = "00:00";
    private static volatile String calSaturdayEnd = "23:59";
    private static volatile String calSundayStart = "00:00";
    private static volatile String calSundayEnd = "23:59";

    /**
     * Read from position 17 and remapped: 0 stays 0, 1 becomes 90, 2 becomes 195, 3 becomes 450,
     * and any other number is kept as sent.
     */
    private static int tripDelayLevel = 0;

    /**
     * Set by the JSON options with the same names.
     */
    static boolean usePassengerSpeedOverrideCheck;
    static int passengerOverrideMode;
    static double passengerOverrideSpeedThreshold = 15.0;

    /**
     * Set by androidNotifyWhitelistPhoneCallsOnly.
     */
    static boolean notifyWhitelistPhoneCallsOnly = false;

    /**
     * Set by androidAutomateHuaweiBluetooth.
     */
    static boolean automateHuaweiBluetooth = true;

    /**
     * Read from positions 273 to 275. Both speeds go through mphToMps and are stored in whole
     * metres per second.
     */
    static int allowUseFBMethod = 0;
    static int savedFBBlockSpeed = 0;
    static int savedFBUnblockSpeed = 0;

    /**
     * siteID comes from position 343 via parseLong, enableTracking from 341 and resellerId from
     * 344.
     */
    static long siteID = 0L;
    private static int enableTracking = 1;
    static int resellerId;
    /**
     * Set to the current time whenever ProcessHeartBeat finds the policy marker, whatever status
     * follows.
     */
    static long lastPolicyUpdate;
    /**
     * 1 after ProcessHeartBeat handles a registration failure status. It is cleared, and blocking
     * re-enabled, by an "ok" status or by parsePolicy.
     */
    private static int registerDisable = 0;

    /**
     * -1 until the first policy is parsed; parsePolicy checks for -1 to call
     * TruceTelephony.phoneNumberVerified. Read from position 126, and zones never replace it.
     */
    private static int showTripsOnMobile = -1;

    /**
     * Read from position 102. A value of 5 is replaced with 15.
     */
    static volatile int historyLength = 15;

    /**
     * Read from position 124. Any value other than 1 is logged.
     */
    static volatile int useBulkPhone = 0;

    /**
     * passengerModeOptIn comes from position 170 and passengerModeDelay from position 83. Both
     * have zone-aware getters.
     */
    private static volatile int passengerModeOptIn = 0;
    private static volatile int passengerModeDelay = 0;
    static int debugRSSI = 0;

    /**
     * Read from position 53. Zones never replace it, and a status of -1 clears it.
     */
    private static int noUninstall = 0;

    /**
     * Read from position 10. Zones can replace it, and anyBlockUnapprovedAppsPolicies also scans
     * every zone.
     */
    private static int blockUnapprovedApps = 1;
    static int speedAttemptDelay = 6000;
    /**
     * Read from position 84. A value of 2 switches on the lock-screen group of booleans and
     * empties indexApplications; any other value switches that group off.
     */
    static int notifywhitelist = 0;
    /**
     * readSMSFlag comes from position 78. useLaunchMode and launchString are reset and then set by
     * IndexApplications when an app entry has a launch field of 1.
     */
    static int readSMSFlag = 0;
    static int useLaunchMode = 0;
    static String launchString = "";

    /**
     * Set by androidBlockOneTalk.
     */
    static boolean manageOneTalk = false;

    /**
     * Set by androidAutoSMSAppend. When still null after the options, it is built from two string
     * resources. Because parsePolicy never resets it, a value set earlier stays when a later
     * policy omits the key.
     */
    static String appendSMS = null;

    /**
     * Only IN_CALL_UI_FIX_OFF sets this false. Every other choice can only set it true, so a true
     * from an earlier parse stays unless a later policy selects OFF.
     */
    static boolean doSamsungInCallUIFix;

    /**
     * Read from positions 103 to 105 (passenger) and 106 to 108 (driver). The arrays are updated
     * in place, so any code holding these array references sees the new values.
     */
    static int[] passengerFrequencies = {19250, 19570, 19895};
    static int[] driverFrequencies = {19080, 19410, 19730};
    /**
     * Read from position 101.
     */
    static volatile int driveIDPassSecs = 10;

    /**
     * savedHash follows position 15 unless that field is empty. When the hash changes,
     * savedAllowedInfo is replaced by position 16 with a fixed token appended if that token is
     * missing.
     */
    static String savedHash = "none";
    static String savedAllowedInfo = "-1";

    /**
     * Read from positions 330 to 333 and 340.
     */
    static int driverIDAlg = 0;
    static int globalCenterBias = 0;
    static int driveIDBatterySave = 0;
    static int driveIDRecheck = 0;
    static int defaultPassengerZone = 0;

    /**
     * Read from positions 358 to 361; the two thresholds go through parseDouble.
     */
    public static int requiredPassengerSettingCount = 3;
    public static double signalThresholdPassenger = 0.8;
    public static int requiredPassengerSettingCountHigh = 1;
    public static double signalThresholdPassengerHigh = 0.9;
    /**
     * modelLatest, downloadModel and modelPromptHelp come from positions 367, 368 and 370.
     * checkModelDownload compares the first two with the stored model number.
     */
    static int modelLatest = 2;
    private static int downloadModel = 1;
    static int modelPromptHelp = 1;
    /**
     * Read from position 271. It is passed to setPendoUserInfo on the first parse that finds the
     * preference unset.
     */
    static int phoneUniqueId = 0;
    /**
     * Read from position 406.
     */
    static int doNotDisturb = 0;

    /**
     * Replaced by androidDefaultLastUsageTimeDifference, in milliseconds.
     */
    static long defaultLastUsageTimeDifference = 3600000L;//1 hour
    static boolean blockOnLockScreen = false;
    static long bluetoothAudioHandlerDelay = 5000L;
    /**
     * Only used together with the usage statistics permission in
     * shouldUseUsageStatisticsForegroundDetection.
     */
    static boolean usageStatisticsForegroundDetection;
    static boolean usageEventsForegroundDetection = true;
    static boolean fixScanFailedAlreadyStarted = true;
    static boolean dontSearchWhenNoSignificantMotion = true;
    /**
     * Replaced by androidRotationTimeout.
     */
    public static int rotationTimeout = 15000;//15 seconds
    static boolean dontShowPhoneScore = false;
    static boolean dontPromptAccessibility = false;
    static boolean workplanHOS;
    static boolean hideTelematics;
    static boolean logForceStop;

    /**
     * The booleans and numbers from here on are replaced by JSON options whose keys mostly add an
     * "android" prefix to the field name. A key that is absent leaves the earlier value.
     */
    static int endCallDelayMs = 1000;
    static boolean doPixel2SensorFix = true;
    static int sensorDelay = 166666;
    static boolean quickExitGpsBlocking = false;
    static int skipSendBulkData = 0;
    static boolean doAppOnlyPowerSaveFix = true;
    static boolean useBtBeaconFix = false;
    static boolean endOutgoingCallsInNewOutgoingReceiver = false;
    static boolean fixScanFailedWithBTReset = false;
    static boolean dontUseRssiOverrideForFB = false;
    static boolean checkAllowedCallonHeadsetDisconnect = true;
    static boolean checkAllowedCallonAudioDisconnect = false;
    static boolean useS3RingerFix = false;
    static boolean useOnePlusBatteryOptimizationFix = false;
    public static boolean dontUseCameraBrightnessFix = false;
    public static boolean useMaximumExposure = false;
    static int debugThreadPool = 1;
    static int clearTouchPointsSize = 50000;
    static boolean detectIphone = false;
    static int debugSpeech = 0;
    static int detectIphoneRssiThreshold = -85;
    static boolean endCallWithAccessibility = false;
    static boolean autoRespondToMMS = true;
    static int fixCorruptBulkData = 0;
    /**
     * Null means no policy has sent androidRequireDefaultDialer; once a policy sets it, it stays
     * non-null.
     */
    static Boolean requireDefaultDialer = null;
    static long defaultDialerServiceUptime = 10000L;
    static long accessibilityScreenOnTime = 1000L;
    static boolean drawOverChatHeadsOreo = false;
    static boolean wakeScreenAppOnlyPowerSave = true;
    static float pocketDistanceThreshold = 1.0f;
    static float pocketAmbientLightThreshold = 2.5f;
    static boolean wakeScreenUseBrightnessFix = true;
    static int machineryThreshold = -80;
    static int heavyMachineryAccelTimeThresh = 10;
    /**
     * Long.MIN_VALUE until androidDataUsageThreshold is received; dataUsageRate is replaced by
     * androidDataUsageRate.
     */
    static long dataUsageThreshold = Long.MIN_VALUE;
    static long dataUsageRate = 1073741824L;//1 gigabyte
    static int onPremResultsInterval = 3000;
    static int onPremScanRestartTime = 30000;
    static int onPremRssiMaxHistory = 25000;
    static String cellcontrolSupportUrl = "https://support.provider-one.example";
    static String truceSupportUrl = "https://support.provider-two.example";
    static int gpsTimeoutSeconds = 15;
    /**
     * Replaced by androidRequireDeviceAdminApiLevel.
     */
    static int requireDeviceAdminApiLevel = 28;
    static boolean notificationPolicyConditionalProvider = true;
    static boolean matrixDemo = false;
    static int debugNotifications = 0;
    /**
     * At 10 or more, parseInt, parseDouble and parseLong log every input string with the value
     * they return.
     */
    private static int debugPolicy = 0;

    /**
     * Returns true on one device model without checking anything else. Otherwise it needs both the
     * policy flag and the usage statistics permission, and the permission is not checked when the
     * flag is false.
     */
    static boolean shouldUseUsageStatisticsForegroundDetection(Context c) {

        if (Build.MODEL.equals("XP5700")) return true;

        return usageStatisticsForegroundDetection && SpecialPermissions.checkUsageStatisticsPermission(c);

    }



    /**
     * Returns the name of the zone selected for the given trigger, or null when no zone matches,
     * no zones are loaded, or the lookup throws.
     */
    @Nullable
    static String getZoneName(TriggerInfo triggerInfo) {
        try {
            BeaconPolicy beaconPolicy = getBeaconPolicy(triggerInfo);
            return beaconPolicy != null ? beaconPolicy.getName() : null;
        } catch (Exception e) {
            ExceptionTracker.log(e);
            return null;
        }
    }



    /**
     * Resolves the zone for the trigger currently connected. A null trigger here leads straight to
     * the type 5, sub type 0 zone.
     */
    @Nullable
    private static BeaconPolicy getBeaconPolicy() {

        return getBeaconPolicy(Globals.connectedTriggerInfo);

    }



    /**
     * Returns the first zone in list order whose type and sub type both match and whose schedule
     * reports a day. When two zones share a type and sub type, the earlier one always wins.
     */
    private static BeaconPolicy getCurrentBeaconPolicy(List<BeaconPolicy> beacons, int type, int subType) {

        try {
            for (BeaconPolicy zone : beacons) {
                if (zone.getType() == type && zone.getSubType() == subType && zone.schedule.getDay() != null) {
                    return zone;
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return null;
    }



    /**
     * Tries three lookups in turn. For a trigger of type 2 and sub type 3, it tries (2, 3), then
     * (2, 0), then (5, 0). A trigger of type 5 and sub type 0 tries only (5, 0). With no zones
     * loaded it returns null, and the callers then use the global values.
     */
    @Nullable
    private static BeaconPolicy getBeaconPolicy(TriggerInfo triggerInfo) {
        try {
            if (beaconPolicies != null) {

                BeaconPolicy thatZone = null;

                // trigger type 5 with sub type 0 is the fallback zone
                if (triggerInfo == null) {
                    // Without a trigger, only the fallback zone can apply.
                    thatZone = getCurrentBeaconPolicy(beaconPolicies, 5, 0);
                } else {

                    thatZone = getCurrentBeaconPolicy(beaconPolicies, triggerInfo.getTriggerType(), triggerInfo.getSubType());//which zone is this device in now?

                    // The retry with sub type 0 is skipped when sub type 0 was the first lookup.
                    if (thatZone == null && triggerInfo.getSubType() != 0) {
                        thatZone = getCurrentBeaconPolicy(beaconPolicies, triggerInfo.getTriggerType(), 0);
                    }

                    // The fallback lookup is skipped when the trigger already had type 5, because
                    // (5, 0) was covered by one of the lookups above.
                    if (thatZone == null && triggerInfo.getTriggerType() != 5) {
                        thatZone = getCurrentBeaconPolicy(beaconPolicies , 5, 0);
                    }

                }

                return thatZone;

            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return null;

    }



    /**
     * Uses the zone resolved from the connected trigger.
     */
    private static List<CellconApp> getPolicyCellconAppList(String intent, ArrayList<CellconApp> defaultVal) {

        return getPolicyCellconAppList(intent, defaultVal, getBeaconPolicy());

    }



    /**
     * For the whiteListedApps intent and a non-null zone, builds the list from the zone's app
     * names. The music, navigation and dialer lists are added depending on flags, and the default
     * list is always added. Each name becomes a CellconApp that matches by nameContains only. The
     * three flags come from the zone for the connected trigger, not from thatZone. If the combined
     * list is empty, or the intent differs, defaultVal is returned unchanged.
     */
    private static List<CellconApp> getPolicyCellconAppList(String intent, ArrayList<CellconApp> defaultVal, BeaconPolicy thatZone) {

        try {
            if (thatZone != null && "whiteListedApps".equals(intent)) {

                // Copied so that the additions below do not modify the list the zone returned.
                List<String> whiteListedApps = new ArrayList<>(thatZone.getWhiteListedApps());

                if (getBlockMusicApps() == 1) {
                    whiteListedApps.addAll(thatZone.getMusicAppsList());
                }
                if (getBlockNavigationApps() == 1) {
                    whiteListedApps.addAll(thatZone.getNavigationAppsList());
                }
                if (getBlockPhoneDialer() == 0) {
                    whiteListedApps.addAll(thatZone.getDialerAppsList());
                }

                whiteListedApps.addAll(thatZone.getDefaultAppsList());

                if (whiteListedApps.size() > 0) {


                    List<CellconApp> whiteListedCellconApps = new ArrayList<>();
                    for (String appContain : whiteListedApps) {
                        CellconApp cellconApp = new CellconApp();
                        cellconApp.nameContains = appContain;
                        whiteListedCellconApps.add(cellconApp);
                    }

                    // The cast holds because whiteListedCellconApps was created as an ArrayList
                    // just above.
                    defaultVal = (ArrayList<CellconApp>) whiteListedCellconApps;

                }


            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return defaultVal;

    }



    /**
     * For one of four string intents, returns the connected zone's value in place of defaultVal.
     * With no zone, or on an exception, defaultVal comes back. An unknown intent is logged and
     * also returns defaultVal.
     */
    private static String getBeaconPolicyString(String intent, String defaultVal) {

        try {

            BeaconPolicy thatZone = getBeaconPolicy();


            if (thatZone != null) {

                switch (intent) {

                    case "outgoingWhiteListedNumbers":

                        defaultVal = thatZone.getOutgoingWhiteListedNumbers();
                        break;

                    case "incomingWhiteListedNumbers":

                        defaultVal = thatZone.getIncomingWhiteListedNumbers();
                        break;

                    case "emergencyNumber":

                        defaultVal = thatZone.getEmergencyNumber();
                        break;

                    case "autoReplyMessage":

                        defaultVal = thatZone.getAutoReplyMessage();
                        break;

                    default:

                        GeneralInfo.log("unknown beacon policy string action: " + intent  + " ");
                        break;

                }

            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return defaultVal;
    }



    /**
     * Takes the connected trigger only while CellService.service exists. Otherwise it passes null,
     * so the type 5, sub type 0 zone can still override the global value.
     */
    private static int getBeaconPolicyInt(String intent, int defaultVal) {
        TriggerInfo info = null;
        try {
            if (CellService.service != null)
                info = Globals.connectedTriggerInfo;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return getBeaconPolicyInt(intent, defaultVal, info);

    }



    /**
     * Replaces defaultVal with the matching zone's value for the named setting. Paired names such
     * as allowNavigationApps and blockNavigationApps read the same zone getter. noUninstall and
     * showTripsOnMobile deliberately fall through without a change. Unknown names are logged and
     * leave the default.
     */
    private static int getBeaconPolicyInt(String intent, int defaultVal, TriggerInfo triggerInfo) {

        try {

            BeaconPolicy thatZone = getBeaconPolicy(triggerInfo);


            if (thatZone != null) {

                switch (intent) {

                    case "trackingUpdateSeconds":

                        defaultVal = thatZone.getTrackingUpdateSeconds();
                        break;

                    case "logSpeedDetails":

                        defaultVal = thatZone.getLogSpeedDetails();
                        break;

                    case "enableTracking":

                        defaultVal = thatZone.getEnableTracking();
                        break;

                    case "stopLightDelaySeconds":

                        defaultVal = thatZone.getStopLightDelaySeconds();
                        break;

                    case "hasLeftSideSteering":

                        defaultVal = thatZone.getHasLeftSideSteering();
                        break;

                    case "passengerMode":

                        defaultVal = thatZone.getPassengerMode();
                        break;

                    case "passengerModeDelay":

                        defaultVal = thatZone.getPassengerModeDelay();
                        break;

                    case "passengerModeOptIn":

                        defaultVal = thatZone.getPassengerModeOptIn();
                        break;

                    case "tripDelayLevel":

                        defaultVal = thatZone.getTripDelayLevel();
                        break;

                    case "allowHandsfreeCalls":

                        defaultVal = thatZone.getAllowHandsfreeCalls();
                        break;

                    case "batterySavingMode":

                        defaultVal = thatZone.getBatterySavingMode();
                        break;

                    case "sendViolationText":

                        defaultVal = thatZone.getSendViolationText();
                        break;

                    case "autoReplyToText":

                        defaultVal = thatZone.getAutoReplyToText();
                        break;

                    case "allowedOverridesPerDay":

                        defaultVal = thatZone.getAllowedOverridesPerDay();
                        break;

                    case "lockScreenTime":

                        defaultVal = thatZone.getLockScreenTime();
                        break;

                    case "allowNavigationApps":
                    case "blockNavigationApps":

                        defaultVal = thatZone.getBlockNavigationApps();
                        break;

                    case "allowMusicApps":
                    case "blockMusicApps":

                        defaultVal = thatZone.getBlockMusicApps();
                        break;

                    case "blockPhoneDialer":

                        defaultVal = thatZone.getBlockPhoneDialer();
                        break;

                    case "blockPhoneCalls":

                        defaultVal = thatZone.getBlockPhoneCalls();
                        break;

                    case "voiceAlert":

                        defaultVal = thatZone.getVoiceAlert();
                        break;

                    case "blockVoiceAssistant":

                        defaultVal = thatZone.getBlockVoiceAssistant();
                        break;

                    case "allowFastRelease":

                        defaultVal = thatZone.getAllowFastRelease();
                        break;

                    case "noUninstall": //a zone policy does not override the noUninstall setting policy

                    case "showTripsOnMobile": //a zone policy does not override privy settings, only global policy

                        break;

                    case "blockUnapprovedApps":

                        defaultVal = thatZone.getBlockUnapprovedApps();
                        break;

                    default:

                        GeneralInfo.log("unknown beacon policy int action: " + intent);
                        break;

                }
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return defaultVal;

    }


    /**
     * One whitelist entry parsed by IndexApplications or built from a package name. nameContains
     * is the name text, module and launch drive launch mode, and nameExclude holds an exclusion
     * field.
     */
    static class CellconApp {
        String nameContains = "";
        private String module = "";
        String nameExclude = "";
        int launch = 0;

        /**
         * Both branches hash only nameContains and nameExclude, the same fields equals compares,
         * so equal entries always hash alike. Objects.hash is used from API 19, and a manual
         * product of the two string hashes is used below that.
         */
        @Override
        public int hashCode() {
            if (Build.VERSION.SDK_INT >= 19) {

                return Objects.hash(nameContains, nameExclude);

            }

            return (nameContains.hashCode() + 31) * 17 * (nameExclude.hashCode() + 31);

        }
        /**
         * Entries that differ only in module or launch compare equal. This lets
         * Utils.removeDuplicates merge them when it relies on equals.
         */
        @Override
        public boolean equals(@Nullable Object obj) {

            if (obj == null) return false;

            if (obj == this)
                return true;

            if (!(obj instanceof CellconApp))
                return false;

            CellconApp app = (CellconApp) obj;

            return (app.nameContains.equals(nameContains)) && (app.nameExclude.equals(nameExclude));

        }
    }



    /**
     * The getters below pass the globally parsed field as the default, so a matching zone's value
     * replaces it and otherwise the global value is returned.
     */
    static int getAllowFastRelease() {
        return getBeaconPolicyInt("allowFastRelease", allowFastRelease);
    }

    static int getAllowHandsfreeCalls() {
        return getBeaconPolicyInt("allowHandsfreeCalls", allowHandsFreeCalls);
    }

    static String getAutoReplyMessage() {
        return getBeaconPolicyString("autoReplyMessage", autoReplyMessage);
    }

    static int getAutoReplyToText() {
        return getBeaconPolicyInt("autoReplyToText", autoReplyToText);
    }

    /**
     * The default is 0 rather than a parsed field, so these flags are 0 whenever no zone matches.
     */
    private static int getBlockMusicApps() {
        return getBeaconPolicyInt("blockMusicApps", 0);
    }

    private static int getBlockNavigationApps() {
        return getBeaconPolicyInt("blockNavigationApps", 0);
    }

    static int getBlockPhoneCalls() {
        return getBeaconPolicyInt("blockPhoneCalls", blockPhoneCalls);
    }

    static int getBlockPhoneDialer() {
        return getBeaconPolicyInt("blockPhoneDialer", blockPhoneDialer);
    }

    public static int getBlockUnapprovedApps() {

        return getBeaconPolicyInt("blockUnapprovedApps", blockUnapprovedApps);

    }

    public static int getBlockUnapprovedApps(TriggerInfo triggerInfo) {

        return getBeaconPolicyInt("blockUnapprovedApps", blockUnapprovedApps, triggerInfo);

    }

    /**
     * Feature phones always report true. Otherwise the boolean is passed as 1 or 0, and the zone's
     * integer counts as true only when it equals 1.
     */
    static boolean getBlockVoiceAssistant() {

        if (Utils.isFeaturePhone(CellApplication.getContext())) return true;

        return getBeaconPolicyInt("blockVoiceAssistant", blockVoiceAssistant ? 1 : 0) == 1;

    }

    static String getEmergencyNumber() {
        return getBeaconPolicyString("emergencyNumber", emergencyNumber);
    }

    private static int getEnableTracking() {
        return getBeaconPolicyInt("enableTracking", enableTracking);
    }

    static int getLogSpeedDetails() {
        return getBeaconPolicyInt("logSpeedDetails", logSpeedDetails);
    }

    /**
     * getBeaconPolicyInt keeps the default for noUninstall, so this always returns the global
     * value from position 53.
     */
    public static int getNoUninstall() {

        return getBeaconPolicyInt("noUninstall", noUninstall);

    }

    static int getPassengerMode() {
        return getBeaconPolicyInt("passengerMode", passengerMode);
    }

    static int getPassengerModeDelay() {
        return getBeaconPolicyInt("passengerModeDelay", passengerModeDelay);
    }

    static int getPassengerModeOptIn() {
        return getBeaconPolicyInt("passengerModeOptIn", passengerModeOptIn);
    }

    /**
     * Like getNoUninstall, zones never replace this value.
     */
    static int getShowTripsOnMobile() {
            return getBeaconPolicyInt("showTripsOnMobile", showTripsOnMobile);
    }

    static int getStopLightDelaySeconds() {
            return getBeaconPolicyInt("stopLightDelaySeconds", stopLightDelaySeconds);
    }

    /**
     * A matching zone supplies trackingUpdateSeconds. Without one, this returns the enableTracking
     * value.
     */
    public static int getTrackingUpdateSeconds() {

        return getBeaconPolicyInt("trackingUpdateSeconds", enableTracking);

    }

    static int getTripDelayLevel() {

        return getBeaconPolicyInt("tripDelayLevel", tripDelayLevel);

    }

    static int getVoiceAlert() {
            return getBeaconPolicyInt("voiceAlert", voiceAlert);
    }

    /**
     * Returns the connected zone's list when it has one, otherwise the global cApps.
     */
    static List<CellconApp> getWhiteListedApps() {

        return getPolicyCellconAppList("whiteListedApps", cApps);

    }

    /**
     * Collects the list each zone would produce and removes duplicates. A zone with no names
     * contributes the global cApps instead. If no zones have been loaded, the loop throws on the
     * null list, the exception is logged, and an empty list is returned.
     */
    static List<CellconApp> getAllWhitelistedApps() {


        List<CellconApp> whiteListedApps = new ArrayList<>();

        try {


            for (BeaconPolicy thatZone : beaconPolicies) {

                whiteListedApps.addAll(getPolicyCellconAppList("whiteListedApps", cApps, thatZone));

            }

            Utils.removeDuplicates(whiteListedApps);


        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return whiteListedApps;

    }

    static String getIncomingWhiteListedNumbers() {

        return getBeaconPolicyString("incomingWhiteListedNumbers", incomingWhiteListedNumbers);

    }

    /**
     * Without a zone, this returns position 172 plus any numbers appended from company whitelist
     * shortcuts.
     */
    static String getOutgoingWhiteListedNumbers() {

        return getBeaconPolicyString("outgoingWhiteListedNumbers", allowNumbersOutgoingAreaCode);

    }

    /**
     * True if the currently resolved value is 1, or if any loaded zone has 1 regardless of which
     * zone is connected. The next four methods apply the same two-step check to other settings.
     */
    static boolean anyBlockUnapprovedAppsPolicies() {

        try {

            if (getBlockUnapprovedApps() == 1) {

                return true;

            }

            if (beaconPolicies != null) {

                for (BeaconPolicy beaconPolicy : beaconPolicies) {

                    if (beaconPolicy.getBlockUnapprovedApps() == 1) {

                        return true;

                    }

                }

            }


        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;

    }

    /**
     * Checks for AUDIO passenger mode, first through the resolved value and then across all zones.
     */
    static boolean anyAudioPassengerModePolicies() {

        try {

            if (getPassengerMode() == PASSENGER_MODE_AUDIO) {

                return true;

            }

            if (beaconPolicies != null) {

                for (BeaconPolicy beaconPolicy : beaconPolicies) {

                    if (beaconPolicy.getPassengerMode() == PASSENGER_MODE_AUDIO) {

                        return true;

                    }

                }

            }


        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;

    }

    /**
     * Same as anyAudioPassengerModePolicies, but checks for ENHANCED passenger mode.
     */
    static boolean anyEnhancedPassengerModePolicies() {

        try {

            if (getPassengerMode() == PASSENGER_MODE_ENHANCED) {

                return true;

            }

            if (beaconPolicies != null) {

                for (BeaconPolicy beaconPolicy : beaconPolicies) {

                    if (beaconPolicy.getPassengerMode() == PASSENGER_MODE_ENHANCED) {

                        return true;

                    }

                }

            }


        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;

    }

    /**
     * Checks the auto-reply flag first through the resolved value and then across all zones.
     */
    static boolean anyAutoReplyToTextPolicies() {

        try {

            if (getAutoReplyToText() == 1) {

                return true;

            }

            if (beaconPolicies != null) {

                for (BeaconPolicy beaconPolicy : beaconPolicies) {

                    if (beaconPolicy.getAutoReplyToText() == 1) {

                        return true;

                    }

                }

            }


        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;

    }

    /**
     * Checks the call blocking flag first through the resolved value and then across all zones.
     */
    static boolean anyBlockPhonePolicies() {

        try {

            if (getBlockPhoneCalls() == 1) {

                return true;

            }

            if (beaconPolicies != null) {

                for (BeaconPolicy beaconPolicy : beaconPolicies) {

                    if (beaconPolicy.getBlockPhoneCalls() == 1) {

                        return true;

                    }

                }

            }


        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;

    }

    /**
     * True when either lock-screen option is still on; both default to true.
     */
    static boolean blockAppsOnLockScreen() {

        return  lockScreenBlockCamera || lockScreenBlockSearch;

    }

    /**
     * Null until a policy with a zones option is parsed. A later policy without that key leaves
     * the earlier zones in place, because only updateZones touches this list.
     */
    private static List<BeaconPolicy> beaconPolicies = null;

    /**
     * These five flags and blockMapsOnLockScreen are switched together by notifywhitelist.
     * Individual JSON options read later in the same parse can still override each one.
     */
    static boolean blockByLockingScreen = false;

    static boolean dontMuteAudioWhenWhitelistAppInForeground = false;
    static boolean muteAudioAndVibration = false;
    static boolean dontHonorStoplightDelayUntil30at10 = false;
    static boolean dontLogBlockedOutgoingCallDuringStoplightDelay = false;



    /**
     * The resource strings are loaded before loadSavedPolicy so that text from the saved policy's
     * options can replace them. The reverse order would discard the policy text.
     */
    static void init(Context context) {

        GeneralInfo.log("initializing policy");

        voltageNotificationTitle = context.getResources().getString(R.string.voltage_notification_title);
        voltageNotificationBody = context.getResources().getString(R.string.voltage_notification_body);
        voltageURLLink = context.getResources().getString(R.string.voltage_url_link);

        orientationNotificationTitle = context.getResources().getString(R.string.orientation_notification_title);
        orientationNotificationBody = context.getResources().getString(R.string.orientation_notification_body);
        orientationURLLink = context.getResources().getString(R.string.orientation_url_link);

        loadSavedPolicy(context);

        initialized = true;

    }



    public static boolean blockMapsOnLockScreen = false;

    /**
     * Stored text longer than 12 characters is parsed. Empty text means nothing was saved, and 1
     * to 12 characters is only logged. If parsing throws, the store is cleared so the next start
     * does not retry the same text.
     */
    private static void loadSavedPolicy(Context context) {

        try {

            DataStore dataStore = new DataStore(context, "policy", false);

            String policyString = dataStore.getContentsAsString();

            if (policyString.length() > 12) {
                GeneralInfo.log("parsing saved policy");

                try {
                    parsePolicy(policyString);
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                    GeneralInfo.log("saved policy is bad... deleting it");
                    GeneralInfo.log("policyDataStore: " + dataStore.getContentsAsString());
                    dataStore.clear();
                }
            } else if (policyString.length() == 0) {
                GeneralInfo.log("no saved policy");
            } else GeneralInfo.log("problem with policy");

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }



    /**
     * Synchronized so that two responses cannot interleave their status handling and parsing.
     * Returns true only for "ok" or for a full policy that parsed. If the marker is missing, it
     * returns early without the permission check start at the end.
     */
    static synchronized boolean ProcessHeartBeat(String response) {

        boolean success = false;

        try {

            int policyStart = response.indexOf("cellcon");

            if (policyStart == -1) {
                try {
                    // Logs at most the first 20 characters of the response.
                    GeneralInfo.log("Policy appears to have failed: " + (response.length() > 19 ? response.substring(0, 20) : response));
                    policyDone("invalid policy");
                    return false;
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                    return false;
                }
            }

            GeneralInfo.log("policy response: " + (response.length() > 19 ? response.substring(0, 20) + " ...." : response));

            // Everything before the marker is dropped, so field positions in parsePolicy count
            // from the marker.
            String policy = response.substring(policyStart);

            lastPolicyUpdate = System.currentTimeMillis();

            // The done broadcast goes out before the status is handled or the policy is parsed.
            // Receivers therefore cannot rely on the new field values yet.
            policyDone(null);

            // the status code is the second pipe separated field
            int statusStart = policy.indexOf("|") + 1;
            // The status is the text between the first and second pipe. For example,
            // "cellcon|ok|..." gives "ok". If there is no second pipe, the substring throws, the
            // exception is logged, and false is returned.
            String status = policy.substring(statusStart, policy.indexOf("|", statusStart));

            switch (status) {

                case "-1":

                    // Sets the loop counter to three times updateFrequency minus 15, clamped at 0.
                    // For example, an updateFrequency of 10 gives 15, and 4 gives -3, which is
                    // clamped to 0.
                    CellService.policyLoops = CellService.updateFrequency * 3 - 15;
                    if (CellService.policyLoops < 0) {
                        CellService.policyLoops = 0;
                    }

                    // In the managed state, the counter is still adjusted but blocking stays
                    // enabled and the user is not prompted.
                    if (Globals.inManagedState) {
                        break;
                    }

                    registerDisable = 1;
                    allowBlocking = 0;
                    CellService.service.doStopBlockWindow();

                    GeneralInfo.log("Phone is not registered... " + Globals.phoneNumber);

                    // getNoUninstall ignores zones, so this tests the global flag before clearing
                    // it.
                    if (getNoUninstall() == 1) {
                        noUninstall = 0;
                        CellcontrolAdmin.deactivateNoUninstall(CellApplication.getContext());
                    }

                    TruceTelephony.promptUserForPhoneNumber(CellApplication.getContext());
                    break;

                case "-2":

                    CellService.policyLoops = CellService.updateFrequency * 3 - 15;
                    if (CellService.policyLoops < 0) {
                        CellService.policyLoops = 0;
                    }
                    break;

                case "-3":

                    // Unlike the other failure codes, -3 leaves policyLoops alone and does not
                    // prompt for the phone number.
                    registerDisable = 1;
                    allowBlocking = 0;
                    CellService.service.doStopBlockWindow();
                    break;

                case "-4":
                case "-8":

                    CellService.policyLoops = CellService.updateFrequency * 3 - 15;
                    if (CellService.policyLoops < 0) {
                        CellService.policyLoops = 0;
                    }

                    if (Globals.inManagedState) {
                        break;
                    }

                    registerDisable = 1;
                    allowBlocking = 0;
                    CellService.service.doStopBlockWindow();
                    TruceTelephony.promptUserForPhoneNumber(CellApplication.getContext());
                    break;

                case "-5":

                    if (Globals.inManagedState) {
                        break;
                    }

                    registerDisable = 1;
                    allowBlocking = 0;
                    CellService.service.doStopBlockWindow();
                    TruceTelephony.promptUserForPhoneNumber(CellApplication.getContext());
                    break;

                case "ok":

                    // Blocking is only re-enabled if an earlier failure status disabled it.
                    if (registerDisable == 1) {
                        registerDisable = 0;
                        allowBlocking = 1;
                    }

                    success = true;
                    break;

                // Any other status means a full policy. It is parsed before the store is cleared
                // and rewritten, so a parse failure, which parsePolicy rethrows, leaves the
                // previous saved copy intact.
                default:

                    GeneralInfo.log("overwritting saved policy");

                    DataStore dataStore = new DataStore(CellApplication.getContext(), "policy", false);

                    parsePolicy(policy);

                    dataStore.clear();
                    dataStore.log(policy);

                    success = true;
                    break;

            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        // Runs after every path except the missing-marker return, including failures caught above.
        CellService.start(CellApplication.getContext(), "and.dev.cell.ACTION_CHECK_PERMISSIONS");

        return success;

    }



    /**
     * Booleans and numbers below are replaced by the JSON options named after them. Keys that are
     * absent keep the earlier values.
     */
    static boolean warnLowVoltage = false;
    static boolean clearBluetoothData = false;
    static boolean dontDoPowerSavingsFix = false;
    static boolean dontPullUpShade = false;
    static boolean dontReadSpeedCharacteristic = false;
    static boolean dontShowCCTicket = false;
    static boolean dontConnectGattHandsfree = false;
    static boolean doWhatsAppAutoResponse = false;
    static boolean closeGatt = true;
    static boolean useDirectConnection = false;
    static boolean scanOnPassiveLocationChange = true;
    static boolean scanOnWirelessHeadsetConnected = true;
    static boolean blockTouchInteractionWhitelistApps = false;
    static int maxScanLength = 3500;
    static boolean dontHandleChatHeads = false;
    static boolean useLatestBluetoothApi = true;
    static boolean alwaysDoGatt = false;
    static boolean neverDoGatt = false;
    static boolean catchUpBulkData = false;
    static boolean stayConnected = false;
    static boolean scanContinuously = false;
    static boolean allowSimulation = false;
    static boolean silenceNotifications = false;
    static boolean silenceMedia = false;
    static boolean disableBluetooth = false;
    static boolean useNearby;
    static boolean pollGPSContinuously = false;
    static boolean needLocationOnForBle = false;
    static boolean do133FixOnDisconnect;



    static boolean useSpeedAccuracy = false;
    static boolean scanClassicWhileScreenOff = false;
    static boolean doubleCheckHeadset = true;
    static int accessibilityRetryCount = 3;
    static boolean useRestrictiveCallingRules = false;
    static boolean autoCompleteGroups = false;
    static boolean alwaysDoSearch = false;
    static boolean neverFindDevice = false;

    static boolean excludeAnswerPhoneCalls = false;
    static int notificationPriority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 3 : 0;
    static boolean doubleCheckUsageForeground = false;
    static int runRSSIScanner = 0;
    static boolean stopPostCallMessage = false;
    static int skipMachineryCounterThreshold = 2;

    static int allowPublicDevices = 0;
    static boolean endMessengerCalls = false;
    static boolean exitGracefully = true;
    static boolean verifyFilesAreEscaped = true;



    static long maxDataStoreFixSize = 20000000L;

    static int rssiSwapThreshold = 3;
    static int allowSafeZoneConnections = 1;
    static double blacklistTimeThresh = 60.0;
    static boolean connectionlessOnPrem = false;
    static int onPremConnectionLimit = 0;

    /**
     * Set by the logoImageName option, which also starts downloadLogoImage.
     */
    static String logoImageName = null;

    /**
     * Each entry is handled on its own; an entry without packageName is logged and skipped. The
     * names are appended to extendedWhitelistPackageNames, which parsePolicy empties before the
     * options are read.
     */
    private static void updateExtendedWhitelist(JSONArray packages) {
        try {
            for (int i = 0; i < packages.length(); i++) {
                try {
                    JSONObject myObject = packages.getJSONObject(i);
                    String packageName = myObject.getString("packageName");
                    GeneralInfo.log("adding whitelist packageName: " + packageName);
                    addWhitelistPackageName(packageName);
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Replaced by a new list on each updateExtendedCompanyWhitelist call; null until the first
     * such call.
     */
    static List<WhitelistShortcut> whitelistShortcuts;

    /**
     * Each shortcut is built from its JSON entry. A navigation shortcut without a component to
     * handle it is logged and left out of whitelistShortcuts. Otherwise its package is whitelisted
     * unless indexApplications already contains that text. For phone shortcuts, each number not
     * already in the current outgoing list is queued with a trailing comma and appended after the
     * loop. A number repeated within one call is queued each time, because the check sees the list
     * as it was before this call. Other types are added as they are.
     */
    private static void updateExtendedCompanyWhitelist(JSONArray shortcuts) {
        try {
            GeneralInfo.log("inside updateExtendedCompanyWhitelist " + shortcuts.toString());

            whitelistShortcuts = new ArrayList<>();

            StringBuilder allowNumbersOutgoingAreaCodeBuilder = new StringBuilder();

            for (int i = 0; i < shortcuts.length(); i++) {
                try {
                    JSONObject shortcutJson = shortcuts.getJSONObject(i);

                    WhitelistShortcut whitelistShortcut = new WhitelistShortcut(shortcutJson);

                    if (whitelistShortcut.getType() == WhitelistShortcut.Type.NAVIGATION) {
                        if (whitelistShortcut.isAbleToHandleNavigationIntents()) {

                            String packageName = whitelistShortcut.getNavigationComponentName().getPackageName();

                            // indexApplications is set from position 37 earlier in parsePolicy,
                            // before the options are read. That order keeps it non-null here.
                            if (!indexApplications.contains(packageName)) {
                                addWhitelistPackageName(packageName);
                            }

                        } else {
                            GeneralInfo.log("No componenet to handle geo intent... hot showing navigation shortcut");
                            continue;
                        }
                    } else if (whitelistShortcut.getType() == WhitelistShortcut.Type.PHONE) {
                        for (String number : whitelistShortcut.getPhoneNumbers()) {
                            // The outgoing list checked here is the connected zone's list when a
                            // zone applies, not necessarily the global one being extended.
                            if (!getOutgoingWhiteListedNumbers().contains(number)) {
                                allowNumbersOutgoingAreaCodeBuilder.append(number).append(",");
                            }
                        }
                    }

                    whitelistShortcuts.add(whitelistShortcut);

                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }

            allowNumbersOutgoingAreaCode += allowNumbersOutgoingAreaCodeBuilder.toString();

            GeneralInfo.log("allowNumbersOutoing: " + getOutgoingWhiteListedNumbers());

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }



    static boolean endOutgoingPlayStore = false;
    static boolean includePhonePermissionForTablets = false;
    static boolean batteryOptimizationFix = true;
    static boolean overrideUsageStatsCheck = false;
    static JSONObject galmerioUpdate;

    static boolean blockShareOnMaps = true;

    static boolean useFusedLocation = false;

    static boolean lockScreenBlockCamera = true;
    static boolean lockScreenBlockSearch = true;
    static boolean doSamsungDndFix = true;
    static boolean allowDemoMode = false;


    static boolean driverPerformanceShowOnDashboard = false;
    static boolean driverPerformanceAllowDrillDown = false;

    static boolean useKnox = false;


    static boolean checkKnoxStateOnShutdown = true;


    static boolean doAndroidAutoFix = true;




    static boolean galmerioAutoUpdate = true;

    public static boolean deviceSearchInVehicle = false;
    public static int allowedStateChangesWhenWaitingOnUser = 2;

    public static boolean doMaxVolumeForTTS;

    public static long emergencyCallGracePeriod = 10000L;//10 seconds

    /**
     * The existing list object is reused and cleared, so code holding a reference to it sees the
     * new zones. An entry that fails to build is logged and skipped while the rest are kept.
     */
    private static void updateZones(JSONArray zones) {
        try {
            GeneralInfo.log("inside updateZones... jsonArray.length: " + zones.length());

            if (beaconPolicies == null) {
                beaconPolicies = new ArrayList<>();
            } else {
                beaconPolicies.clear();
            }

            for (int i = 0; i < zones.length(); i++) {

                try {
                    JSONObject zone = zones.getJSONObject(i);

                    BeaconPolicy beaconPolicy = new BeaconPolicy(zone);

                    beaconPolicies.add(beaconPolicy);
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }






    /**
     * A null array gives an empty list. If an element fails to read, the loop stops, and the
     * elements already added are returned.
     */
    private static List<String> JSONStringArrayToList(JSONArray jsonArray) {
        List<String> stringList = new ArrayList<>();
        if (jsonArray != null) {
            try {
                GeneralInfo.log("Found phone models to override BLE settings");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String stringValue = jsonArray.getString(i);
                    stringList.add(stringValue);
                    GeneralInfo.log("added " + stringValue + " to models");
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
        return stringList;
    }



    /**
     * The image is stored under files/images with the policy's name, and a download is only
     * requested when that file does not exist yet. The remote path is "packages/icons/" followed
     * by the same name.
     */
    private static void downloadLogoImage() {
        try {

            String filePath = CellApplication.getContext().getFilesDir().getPath() + File.separator + "images" + File.separator + logoImageName;
            File file = new File(filePath);

            if (!file.exists()) {
                new FileDownloader(CellApplication.getContext(), "packages/icons/" + logoImageName, file, null);
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }



    static boolean doPieBatterySaverScanFix = true;
    static boolean useSignificantMotion = true;



    static boolean zelloKeepBusy = false;
    static boolean zelloKeepAvailable = false;
    static boolean zelloBlockOutgoing = false;


    /**
     * Replaced by androidMinimumDefaultDialerApiLevel.
     */
    static int minimumDefaultDialerApiLevel = Build.VERSION_CODES.O;

    /**
     * Last result logged by checkActiveCal(true); used only to log changes.
     */
    private static int lastCalAction = 0;
    /**
     * With dayWeekAction at 0, or any value other than 1, this returns 0. At 1 it takes today's
     * window and use flag. It returns 0 for a full-day window, the flag when start equals end, 0
     * when now is strictly inside the window, and the flag otherwise. For example, with a Monday
     * window of 08:00 to 17:00 and useMonday at 2, it returns 0 at 12:00 and 2 at 18:30. A window
     * whose end is before its start, such as 22:00 to 06:00, is never entered, so it always
     * returns the flag.
     */
    private static int checkActiveCal() {
        if (dayWeekAction == 0) {
            return 0;
        } else if (dayWeekAction == 1) {
            try {
                // Every DAY_OF_WEEK value replaces these. In the default branch they stay equal,
                // so the start-equals-end check returns that branch's calDay of 0.
                String calStart = "08:15";
                String calEnd = "08:15";
                int calDay;
                Date now = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(now);
                switch (cal.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SUNDAY:
                        calStart = calSundayStart;
                        calEnd = calSundayEnd;
                        calDay = useSunday;
                        break;
                    case Calendar.MONDAY:
                        calStart = calMondayStart;
                        calEnd = calMondayEnd;
                        calDay = useMonday;
                        break;
                    case Calendar.TUESDAY:
                        calStart = calTuesdayStart;
                        calEnd = calTuesEnd;
                        calDay = useTuesday;
                        break;
                    case Calendar.WEDNESDAY:
                        calStart = calWendsStart;
                        calEnd = calWendsEnd;
                        calDay = useWends;
                        break;
                    case Calendar.THURSDAY:
                        calStart = calThursStart;
                        calEnd = calThursEnd;
                        calDay = useThurs;
                        break;
                    case Calendar.FRIDAY:
                        calStart = calFridayStart;
                        calEnd = calFridayEnd;
                        calDay = useFriday;
                        break;
                    case Calendar.SATURDAY:
                        calStart = calSaturdayStart;
                        calEnd = calSaturdayEnd;
                        calDay = useSaturday;
                        break;
                    default:
                        calDay = 0;
                        break;

                }
                // a full day window means no calendar restriction
                if (calStart.equals("00:00") && calEnd.equals("23:59")) {
                    return 0;
                }
                if (calStart.equals(calEnd)) {
                    return calDay;
                }
                // Both formats use fixed locales so that the date text produced and the text
                // parsed agree on any device locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy/HH:mm", Locale.ENGLISH);
                String day = new SimpleDateFormat("dd/MM/yyyy/", Locale.US).format(cal.getTime());
                Date startDate = dateFormat.parse(day + calStart);
                Date endDate = dateFormat.parse(day + calEnd);
                if(debugBlocking >= 6){ GeneralInfo.log("now: " + now + " start:" + startDate + " end:" + endDate);}
                // inside the window nothing is forced
                if (now.after(startDate) && endDate != null && endDate.after(now)) {
                    return 0;
                }
                return calDay;

            } catch (Exception e) {
                ExceptionTracker.log(e);
                return 0;
            }
        }

        return 0;
    }

    /**
     * When logChange is true, it logs only when the action differs from the last logged one.
     */
    static int checkActiveCal(boolean logChange) {
        int action = checkActiveCal();

        if (!logChange) return action;

        try {
            if (lastCalAction != action) {
                lastCalAction = action;
                GeneralInfo.log("checkActiveCal returns: " + action);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return action;
    }

    static int debugDnd = 0;
    static int showMap = 1;


    static boolean enforceDnd = true;
    static boolean automatePermissions = true;

    private static BluetoothCrashResolver bluetoothCrashResolver;


    /**
     * Tries an integer parse, then a double parse truncated toward zero: "12.9" gives 12 and
     * "-3.7" gives -3. If both fail, including on null, defaultValue is returned, which is why
     * callers pass the current field as the default.
     */
    private static int parseInt(String value, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(value);
        } catch (Exception e) {
            ExceptionTracker.log(e);

            try {
                defaultValue = (int)Double.parseDouble(value);
            } catch (Exception ee) {
                ExceptionTracker.log(ee);
            }

        }

        if (debugPolicy >= 10) GeneralInfo.log("parseInt string: " + value + " defaultValue: " + defaultValue);

        return defaultValue;
    }

    /**
     * Returns defaultValue when the text is not a valid double.
     */
    private static double parseDouble(String value, double defaultValue) {
        try {
            defaultValue = Double.parseDouble(value);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        if (debugPolicy >= 10) GeneralInfo.log("parseDouble string: " + value + " defaultValue: " + defaultValue);

        return defaultValue;
    }

    /**
     * Falls back to a truncated double parse, so "1.5e9" gives 1500000000. If both fail,
     * defaultValue is returned.
     */
    private static long parseLong(String value, long defaultValue) {
        try {
            defaultValue = Long.parseLong(value);
        } catch (Exception e) {

            try {
                defaultValue = (long)Double.parseDouble(value);
            } catch (Exception ee) {
                ExceptionTracker.log(ee);
            }

            ExceptionTracker.log(e);

        }

        if (debugPolicy >= 10) GeneralInfo.log("parseLong string: " + value + " defaultValue: " + defaultValue);

        return defaultValue;
    }

    /**
     * Synchronized so that concurrent parses cannot mix fields. Fields are read by fixed position,
     * so a short policy throws at the first missing position that is not guarded on its own.
     * Fields before that point keep their new values, and the exception is rethrown so that
     * callers can clear or keep the stored copy. IndexApplications runs only when the whole parse
     * succeeds.
     */
    private static synchronized void parsePolicy(String policy) {
        try {
            // policy fields are pipe separated and read by position
            String[] vStrings = policy.split("\\|");

            // In a full policy, the second field, which ProcessHeartBeat read as the status, holds
            // the incoming whitelist numbers.
            incomingWhiteListedNumbers = vStrings[1];

            // Any full policy re-enables blocking after an earlier registration failure.
            if (registerDisable == 1) {
                registerDisable = 0;
                allowBlocking = 1;
            }

            blockPhoneCalls = parseInt(vStrings[4], blockPhoneCalls);
            logSpeedDetails = parseInt(vStrings[8], logSpeedDetails);

            blockUnapprovedApps = parseInt(vStrings[10], blockUnapprovedApps);

            String newhash = vStrings[15];

            if(!newhash.equals(savedHash)){
                savedAllowedInfo = vStrings[16];
                if (!savedAllowedInfo.contains("9adf5"))  savedAllowedInfo = savedAllowedInfo + ",9adf5";
            }

            // An empty hash field keeps the previous savedHash, so the next policy with the same
            // real hash does not replace savedAllowedInfo again.
            if(!newhash.equals("")) {
            	savedHash = newhash;
            }

            int newTripDelayLevel = parseInt(vStrings[17], tripDelayLevel);

            if (newTripDelayLevel == 0) {
                tripDelayLevel = 0;
            } else if     (newTripDelayLevel == 1) {
                tripDelayLevel = 90;
            } else if     (newTripDelayLevel == 2) {
                tripDelayLevel = 195;
            } else if     (newTripDelayLevel == 3) {
                tripDelayLevel = 450;
            } else {
                tripDelayLevel = newTripDelayLevel;
            }

            allowFastRelease = parseInt(vStrings[19], allowFastRelease);
            // Only the exact text "1" enables hands-free calls; "1.0" or " 1" disables them.
            if(vStrings[24].equals("1")){
                allowHandsFreeCalls = 1;
            } else {
                allowHandsFreeCalls = 0;
            }

            // Feeds the policyLoops calculation in ProcessHeartBeat.
            CellService.updateFrequency = parseInt(vStrings[28], CellService.updateFrequency);

            stopLightDelaySeconds = parseInt(vStrings[30], stopLightDelaySeconds);
            networkuserpass = vStrings[32] + ",";

            heartHash = vStrings[35];
            blockPhoneDialer = parseInt(vStrings[36], blockPhoneDialer);

            indexApplications = vStrings[37];
            // Each appended entry starts with a comma right after the previous '*'. Its field 0 is
            // therefore empty and the name lands in field 1, which IndexApplications uses when
            // field 0 is empty.
            indexApplications = indexApplications + ",com.android.internal.app.ResolverActivity,,,,,0,0,*";
            indexApplications = indexApplications + ",systemalertdialog,,,,,0,0,*";
            indexApplications = indexApplications + ",com.google.android.permissioncontroller,,,,,0,0,*";
            indexApplications = indexApplications + ",com.android.cellbroadcastreceiver,,,,,0,0,*";
            indexApplications = indexApplications + ",com.android.phone.EmergencyDialer,,,,,0,0,*";
            indexApplications = indexApplications + ",com.android.incallui,,,,,0,0,*";
            indexApplications = indexApplications + ",com.samsung.android.incallui,,,,,0,0,*";
            // One extra entry is added only when the stored phone number contains a fixed digit
            // string.
            if(Globals.phoneNumber.contains("5550100199")){
                indexApplications = indexApplications + ",com.bambuna.podcastaddict,,,,,0,0,*";
            }

            useHCI = parseInt(vStrings[39], useHCI);
            useCSV = parseInt(vStrings[40], useCSV);

            immediateResponse = parseInt(vStrings[41], immediateResponse);
            mindelay = parseInt(vStrings[47], mindelay);
            maxdelay = parseInt(vStrings[48], maxdelay);
            autoReplyToText = parseInt(vStrings[51], autoReplyToText);
            autoReplyMessage = vStrings[52];
            noUninstall = parseInt(vStrings[53], noUninstall);
            // getNoUninstall ignores zones, so this depends only on position 53.
            if (getNoUninstall()  == 1) {
                Prefs.put("Preferencepx", "optedOutAccessibility", false);
            }
            newTriggerMode = parseInt(vStrings[68], newTriggerMode);

            // If the service is not running, the mode is only stored here.
            if (CellService.service != null) {
                CellService.service.setTriggerMode(newTriggerMode);
            }

            readSMSFlag = parseInt(vStrings[78], readSMSFlag);

            try {
                blockVoiceAssistant = parseInt(vStrings[80], 1) == 1;
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }

            // Position 353, read further down, can raise this to ENHANCED.
            passengerMode = parseInt(vStrings[82], passengerMode) == 1 ? PASSENGER_MODE_AUDIO : PASSENGER_MODE_OFF;
            passengerModeDelay = parseInt(vStrings[83], passengerModeDelay);
            notifywhitelist = parseInt(vStrings[84], notifywhitelist);

            // When notifywhitelist is 2, emptying indexApplications leaves only extended whitelist
            // packages in cApps. The else branch resets six flags but not dontShowCCTicket or
            // blockVoiceAssistant.
            if (notifywhitelist == 2) {

                blockByLockingScreen = true;
                dontMuteAudioWhenWhitelistAppInForeground = true;
                muteAudioAndVibration = true;
                dontHonorStoplightDelayUntil30at10 = true;
                dontLogBlockedOutgoingCallDuringStoplightDelay = true;
                blockMapsOnLockScreen = true;
                indexApplications = "";
                dontShowCCTicket = true;
                blockVoiceAssistant = true;

            } else {
                blockByLockingScreen = false;
                dontMuteAudioWhenWhitelistAppInForeground = false;
                muteAudioAndVibration = false;
                dontHonorStoplightDelayUntil30at10 = false;
                dontLogBlockedOutgoingCallDuringStoplightDelay = false;
                blockMapsOnLockScreen = false;
            }

            driveIDPassSecs = parseInt(vStrings[101], driveIDPassSecs);

            historyLength = parseInt(vStrings[102], historyLength);

            if( historyLength == 5) { historyLength = 15;}

            // Each element falls back to its current value when its field does not parse.
            passengerFrequencies[0] = parseInt(vStrings[103], passengerFrequencies[0]);
            passengerFrequencies[1] = parseInt(vStrings[104], passengerFrequencies[1]);
            passengerFrequencies[2] = parseInt(vStrings[105], passengerFrequencies[2]);

            driverFrequencies[0] = parseInt(vStrings[106], driverFrequencies[0]);
            driverFrequencies[1] = parseInt(vStrings[107], driverFrequencies[1]);
            driverFrequencies[2] = parseInt(vStrings[108], driverFrequencies[2]);

            rssiOverrideThreshold = parseInt(vStrings[114], rssiOverrideThreshold);

            if(rssiOverrideThreshold != 0) {
                allowRSSIOverride = 1;
            } else {
                allowRSSIOverride = 0;
            }

            bulkSeconds = vStrings[117];

            if (bulkSeconds.equals("0")) {
                GeneralInfo.log("Disable Bulk transfer policy");
                useBulkTransfer = 0;
            } else {
                useBulkTransfer = 1;
            }
            bulkCommand = vStrings[118];

            if(!bulkCommand.equals("01")) {
                GeneralInfo.log("Incorrect command reverting to 01");
                bulkCommand = "01";
            }

            getBulkDebug = parseInt(vStrings [123], getBulkDebug);

            useBulkPhone = parseInt(vStrings[124], useBulkPhone);
            if(useBulkPhone != 1) GeneralInfo.log("useBulkPhone == " + useBulkPhone + " from policy");

            bulkNewest  = parseInt(vStrings[125], bulkNewest);

            // The check of getShowTripsOnMobile uses the value from before this parse. A first
            // policy, where the value is still -1, therefore triggers phoneNumberVerified; so does
            // any policy after a stored -1.
            int newShowTripsOnMobile = parseInt(vStrings[126], showTripsOnMobile);

            if (Build.MODEL.equals("XP5700"))  newShowTripsOnMobile = 0;

            if (getShowTripsOnMobile() == -1) {
                TruceTelephony.phoneNumberVerified(CellApplication.getContext());
            }

            showTripsOnMobile = newShowTripsOnMobile;

            // Decodes pairs of hex digits into characters. A non-hex pair throws here, outside the
            // inner try, and so aborts the whole parse.
            String vinField = hexToString(vStrings[127]);


            // Characters from index 7 onward are parsed, and 100 is added to a valid result. For
            // example, if they read "42", myEntity becomes 142. Text of seven characters or fewer,
            // or non-numeric text, leaves -1.
            try {
                myEntity = parseInt(vinField.substring(7), -1);
		    }catch(NumberFormatException | IndexOutOfBoundsException nfe)
		    {
			    ExceptionTracker.log(nfe);
			    GeneralInfo.log("invalid entity id from " + vinField);
			    myEntity = -1;
			}
            finally {
                if (myEntity != -1) myEntity += 100;
            }

            GeneralInfo.log("policy updated");



            // For example, 25 mph becomes 11 metres per second after truncation.
            gpsBlockSpeed = mphToMps(parseInt(vStrings[128], gpsBlockSpeed));




            if(debugBlock >= 3) GeneralInfo.log("UBI Transfer Flag: " +  ubiTransferFlag + " Phone: " + phoneUbiTransferFlag);

            sbasSetting = vStrings[139];

            lowPowerLowerBound = vStrings[140];
            lowPowerUpperBound = vStrings[141];

            ubiThrottle = parseInt(vStrings[142], ubiThrottle);

            showBlockedCalls = parseInt(vStrings[147], showBlockedCalls);
            if(debugBlock >= 3) GeneralInfo.log("  Show Blocked: " + showBlockedCalls);

            noBulkHandsfree = parseInt(vStrings[149], noBulkHandsfree);

            useStartTrip = parseInt(vStrings[156], useStartTrip);
            useFWUpdate = parseInt(vStrings[157], useFWUpdate);



            ephemeris = vStrings[160];

            boxConfig1 = vStrings[161];
            boxConfig2 = vStrings[162];
            boxConfig3 = vStrings[163];

            passengerModeOptIn = parseInt(vStrings[170], passengerModeOptIn);

            // Position 172 replaces the outgoing list here. Shortcut numbers from the options,
            // which are read later, are appended to this new value.
            allowNumbersOutgoingAreaCode = vStrings[172];

            newLogLevel = parseInt(vStrings[173], newLogLevel);
            useSafeHandsFree = parseInt(vStrings[174], useSafeHandsFree);
            disableMasterKillSwitch = parseInt(vStrings[175], disableMasterKillSwitch);
            safeHandsFreeDelay = parseInt(vStrings[176], safeHandsFreeDelay);

            debugProcessName = parseInt(vStrings[184], debugProcessName);
            debugBlock = parseInt(vStrings[185], debugBlock);
            debugConnections = parseInt(vStrings[186], debugConnections);
            debugScreenStates = parseInt(vStrings[187], debugScreenStates);
            debugBlocking = parseInt(vStrings[188], debugBlocking);
            debugData = parseInt(vStrings[189], debugData);
            if(debugProcessName > 0 ) GeneralInfo.log("debugProcessName :" + debugProcessName);
            if(debugBlock > 0 ) GeneralInfo.log("debugBlock :" + debugBlock);
            if(debugConnections > 1 ) GeneralInfo.log("debugConnections :" + debugConnections);
            if(debugScreenStates > 1 ) GeneralInfo.log("debugScreenStates :" + debugScreenStates);
            if(debugBlocking > 0 ) GeneralInfo.log("debugBlocking :" + debugBlocking);
            if(debugData > 0 ) GeneralInfo.log("debugData :" + debugData);

            if(debugWalk >1 ) GeneralInfo.log("debugWalk :" + debugWalk);
            if(debugSpeed > 0 ) GeneralInfo.log("debugSpeed :" + debugSpeed);
            if(debugGPS > 1 ) GeneralInfo.log("debugGPS :" + debugGPS);
            if(debugDriveID > 1 ) GeneralInfo.log("debugDriveID :" + debugDriveID);


            showDriverPass = parseInt(vStrings[197], showDriverPass);
            // Read only to be logged.
            int enhanceData = parseInt(vStrings[199], 0);
            if(debugBlock >= 3) GeneralInfo.log("enhanceData: " + enhanceData);

            allowCompressionZ = parseInt(vStrings[218], allowCompressionZ);
            walkunblock = parseInt(vStrings[220], walkunblock);


            recordNewAppData = parseInt(vStrings[221], recordNewAppData);
            recordNewAppDataRate = parseInt(vStrings[222], recordNewAppDataRate);

            debugWalk = parseInt(vStrings[223], debugWalk);

            debugSpeed = parseInt(vStrings[224], debugSpeed);
            debugGPS = parseInt(vStrings[225], debugGPS);

            voiceAlert = parseInt(vStrings[242], voiceAlert);
            debugDriveID= parseInt(vStrings[243], debugDriveID);

            skipSpeed= parseInt(vStrings[244], skipSpeed);


            useMonday = parseInt(vStrings[252], useMonday);
            useTuesday = parseInt(vStrings[253], useTuesday);
            useWends = parseInt(vStrings[254], useWends);
            useThurs = parseInt(vStrings[255], useThurs);
            useFriday = parseInt(vStrings[256], useFriday);
            useSaturday= parseInt(vStrings[257], useSaturday);
            useSunday= parseInt(vStrings[258], useSunday);
            dayWeekAction = parseInt(vStrings[259], dayWeekAction);
            blockCallSMSResponse = parseInt(vStrings[260], blockCallSMSResponse);

            showBlockedCalls= parseInt(vStrings[262], showBlockedCalls);
            emergencyNumber = vStrings[263];
            if(!emergencyNumber.equals("911")) GeneralInfo.log("emergency number: " + emergencyNumber);
            phoneUniqueId = parseInt(vStrings[271], phoneUniqueId);
            if(debugData >= 1) GeneralInfo.log("phoneUniqueID: " + phoneUniqueId);
            // The preference makes this run once per install. It uses phoneUniqueId and myEntity
            // as read in this parse.
            boolean isPendoUserInfoSet = Prefs.getBoolean("setPendoUserInfo", false);
            if (!isPendoUserInfoSet) {
                setPendoUserInfo(phoneUniqueId, myEntity);
            }

            allowUseFBMethod= parseInt(vStrings[273], allowUseFBMethod);
            if(allowUseFBMethod > 1) GeneralInfo.log("allowUseFBMethod = " + allowUseFBMethod);
            savedFBBlockSpeed = mphToMps(parseInt(vStrings[274], savedFBBlockSpeed));
            savedFBUnblockSpeed= mphToMps(parseInt(vStrings[275], savedFBUnblockSpeed));


            // Each window bound has its own try. A missing position, or text shorter than five
            // characters, keeps the previous bound without aborting the parse. Longer text such as
            // "08:30:00" is cut to "08:30".
            try {
                calMondayStart = vStrings[287].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            try {
                calMondayEnd = vStrings[288].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            try {
                calTuesdayStart = vStrings[289].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            try {
                calTuesEnd = vStrings[290].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            try {
                calWendsStart = vStrings[291].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            try {
                calWendsEnd = vStrings[292].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            try {
                calThursStart = vStrings[293].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            try {
                calThursEnd = vStrings[294].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            try {
                calFridayStart = vStrings[295].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            try {
                calFridayEnd = vStrings[296].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            try {
                calSaturdayStart = vStrings[297].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            try {
                calSaturdayEnd = vStrings[298].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            try {
                calSundayStart = vStrings[299].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            try {
                calSundayEnd = vStrings[300].substring(0, 5);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }

            // Logs all fourteen window bounds when debugBlocking is 1 or more.
            if(debugBlocking >= 1)GeneralInfo.log(calSundayStart + "-" + calSundayEnd + " " + calMondayStart + "-" + calMondayEnd + " " + calTuesdayStart + "-" + calTuesEnd + " " + calWendsStart + "-" + calWendsEnd + " "
                    + calThursStart + "-" + calThursEnd + " " + calFridayStart + "-" + calFridayEnd + " " + calSaturdayStart + "-" + calSaturdayEnd);



            driverIDAlg = parseInt(vStrings[330], driverIDAlg);
            globalCenterBias = parseInt(vStrings[331], globalCenterBias);
            driveIDBatterySave = parseInt(vStrings[332], driveIDBatterySave);
            driveIDRecheck = parseInt(vStrings[333], driveIDRecheck);

            defaultPassengerZone = parseInt(vStrings[340], defaultPassengerZone);

            enableTracking = parseInt(vStrings[341], enableTracking);

            // The mapped values are written only for inputs 0 to 5.
            try {
                int reall = parseInt(vStrings[342], realtime_Flag1);
                switch (reall) {
                    case 0:
                        realtime_Flag1 = 0;
                        break;
                    case 1:
                        realtime_Flag1 = 2;
                        break;
                    case 2:
                        realtime_Flag1 = 3;
                        break;
                    case 3:
                        realtime_Flag1 = 5;
                        break;
                    case 4:
                        realtime_Flag1 = 10;
                        break;
                    case 5:
                        realtime_Flag1 = 15;
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                ExceptionTracker.log(e);
            }

            siteID = parseLong(vStrings[343], siteID);

            GeneralInfo.log("enableTracking: " + getEnableTracking() + " siteID: " + siteID);

            resellerId= parseInt(vStrings[344], resellerId);


            // For example, position 82 at "1" with position 353 at "0" stays AUDIO, while position
            // 353 at "1" gives ENHANCED whatever position 82 held.
            passengerMode = parseInt(vStrings[353], passengerMode) >= 1 ? PASSENGER_MODE_ENHANCED : passengerMode;

            if (Utils.isFeaturePhone(CellApplication.getContext())) passengerMode = 0;

            requiredPassengerSettingCount = parseInt(vStrings[358], requiredPassengerSettingCount);
            signalThresholdPassenger = parseDouble(vStrings[359], signalThresholdPassenger);

            requiredPassengerSettingCountHigh = parseInt(vStrings[360], requiredPassengerSettingCountHigh);
            signalThresholdPassengerHigh = parseDouble(vStrings[361], signalThresholdPassengerHigh);

            modelLatest = parseInt(vStrings[367], modelLatest);
            downloadModel = parseInt(vStrings[368], downloadModel);
            modelPromptHelp = parseInt(vStrings[370], modelPromptHelp);

            doNotDisturb = parseInt(vStrings[406], doNotDisturb);


            // Matching models only switch these flags on, never off. JSON options read later in
            // this parse can still change them.
            switch (Build.MODEL) {
                case "GT-I9300":
                case "GT-I9305":
                case "SGH-T99":
                case "SCH-I535":
                case "SCH-R530":
                case "SGH-I747":
                case "SPH-L710":
                    useS3RingerFix = true;
                    GeneralInfo.log("useS3RingerFix: " + useS3RingerFix);
                    break;
                case "E6810":
                    endCallWithAccessibility = true;
                    GeneralInfo.log("");
                    break;
                default:
            }


            // Only switches the flag on; the androidUseOnePlusBatteryOptimizationFix option can
            // change it afterwards.
            if (Build.MANUFACTURER.toLowerCase(Locale.US).equals("oneplus")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    useOnePlusBatteryOptimizationFix = true;
                }

            }

            if (Build.MODEL.equals("XP5700")) {

                endOutgoingCallsInNewOutgoingReceiver = true;
            }

            // Starts with the current model for one model only. The
            // androidBTClassicScreenOffFixModels option replaces the whole list.
            List<String> classicBTscreenOffModels = new ArrayList<>();

            if (Build.MODEL.equals("Z835")) classicBTscreenOffModels.add("Z835");

            // Emptied before the options so that the extended whitelist reflects only this
            // policy's keys.
            if (extendedWhitelistPackageNames != null) extendedWhitelistPackageNames.clear();



            try {


                // If the policy has no position 409, the exception is caught below. None of the
                // option defaults that follow run then, but checkModelDownload and the rest of
                // parsePolicy still do.
                String options = vStrings[409];


                int inCallUIFix = IN_CALL_UI_FIX_SAMSUNG_9;

                JSONArray neverRevoke = null;

                GeneralInfo.log("jsonString: " + options);

                // Text of two characters or fewer, such as "{}", skips JSON parsing. The defaults
                // that follow still apply.
                if (options.length() > 2) {

                    JSONObject jsonOptions = new JSONObject(options);
                    Iterator<String> keys = jsonOptions.keys();


                    while (keys.hasNext()) {

                        String key = keys.next();

                        // Each key has its own try, so a value of the wrong type only skips that
                        // key.
                        try {

                            if (jsonOptions.has(key)) {

                                if (debugData >= 1) GeneralInfo.log("json pair: " + key + ":" + jsonOptions.get(key));

                                switch (key) {

                                    case "warnVoltage":

                                        // The androidWarnLowVoltage key sets the same field as a
                                        // boolean. org.json does not guarantee key order, so when
                                        // both keys are present either one may win.
                                        warnLowVoltage = jsonOptions.getInt(key) == 1;//convert int to boolean
                                        break;

                                    case "minDriveIDVoltage":

                                        minDriveIDVoltage = parseInt(jsonOptions.getString(key), minDriveIDVoltage);
                                        break;

                                    case "warnOrientation":

                                        warnOrientation = jsonOptions.getInt(key);
                                        break;

                                    case "androidNotificationPriority":

                                        // Notification priority is only taken on Android N and
                                        // above; the importance is applied after the loop.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            notificationPriority = jsonOptions.getInt(key);
                                        }

                                        break;

                                    case "voltageNotificationTitle":

                                        voltageNotificationTitle = jsonOptions.getString(key);
                                        break;

                                    case "voltageNotificationBody":

                                        voltageNotificationBody = jsonOptions.getString(key);
                                        break;

                                    case "voltageURLLink":

                                        voltageURLLink = jsonOptions.getString(key);
                                        break;

                                    case "orientationNotificationTitle":

                                        orientationNotificationTitle = jsonOptions.getString(key);
                                        break;

                                    case "orientationNotificationBody":

                                        orientationNotificationBody = jsonOptions.getString(key);
                                        break;

                                    case "orientationURLLink":

                                        orientationURLLink = jsonOptions.getString(key);
                                        break;

                                    case "orientationXVerticalHigh":

                                        orientationXVerticalHigh = jsonOptions.getInt(key);
                                        break;

                                    case "orientationXVerticalLow":

                                        orientationXVerticalLow = jsonOptions.getInt(key);
                                        break;

                                    case "orientationYFlatHigh":

                                        orientationYFlatHigh = jsonOptions.getInt(key);
                                        break;

                                    case "orientationYFlatLow":

                                        orientationYFlatLow = jsonOptions.getInt(key);
                                        break;

                                    case "orientationZFlatHigh":

                                        orientationZFlatHigh = jsonOptions.getInt(key);
                                        break;

                                    case "orientationZFlatLow":

                                        orientationZFlatLow = jsonOptions.getInt(key);
                                        break;

                                    case "orientationZIncorrect":

                                        orientationZIncorrect = jsonOptions.getInt(key);
                                        break;

                                    case "debugOrientation":

                                        debugOrientation = jsonOptions.getInt(key);
                                        break;

                                    case "doOrientationXCheck":

                                        doOrientationXCheck = jsonOptions.getInt(key);
                                        break;

                                    case "doOrientationYCheck":

                                        doOrientationYCheck = jsonOptions.getInt(key);
                                        break;

                                    case "doOrientationZCheck":

                                        doOrientationZCheck = jsonOptions.getInt(key);
                                        break;

                                    case "lastMilesOrientation":

                                        lastMilesOrientation = jsonOptions.getInt(key);
                                        break;

                                    case "clearBulkPhoneSize":

                                        clearBulkPhoneSize = jsonOptions.getInt(key);
                                        break;

                                    case "clearBulkDataSize":

                                        clearBulkDataSize = jsonOptions.getInt(key);
                                        break;

                                        case "clearBulkGpsSize":

                                            clearBulkGpsSize = jsonOptions.getInt(key);
                                            break;

                                    case "androidEndCallDelayMs":

                                        endCallDelayMs = jsonOptions.getInt(key);
                                        break;

                                    case "androidDoPixel2SensorFix":

                                        doPixel2SensorFix = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidSensorDelay":

                                        sensorDelay = jsonOptions.getInt(key);
                                        break;

                                    case "androidQuickExitGpsBlocking":

                                        quickExitGpsBlocking = jsonOptions.getBoolean(key);
                                        break;

                                    case "showCCTicket":

                                        // The option is stored inverted: 0 means dontShowCCTicket
                                        // is true. androidDontShowCCTicket also writes this field.
                                        dontShowCCTicket = jsonOptions.getInt(key) == 0;
                                        break;

                                    case "skipSendBulkData":

                                        skipSendBulkData = jsonOptions.getInt(key);
                                        break;

                                    case "androidUseBluetoothCrashResolver":

                                        int sdk = jsonOptions.getInt(key);

                                        // The resolver starts on devices at or below the given SDK
                                        // level, and only once per process.
                                        if (Build.VERSION.SDK_INT <= sdk && bluetoothCrashResolver == null) {
                                            GeneralInfo.log("using bluetooth crash resolver");
                                            bluetoothCrashResolver = new BluetoothCrashResolver(CellApplication.getContext());
                                            bluetoothCrashResolver.start();
                                        }

                                        break;

                                    case "androidDebugScreenOn":

                                        debugScreenOn = jsonOptions.getInt(key);
                                        break;

                                    case "androidDoAppOnlyPowerSaveFix":

                                        doAppOnlyPowerSaveFix = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidUseBtBeaconFix":

                                        useBtBeaconFix  = jsonOptions.getBoolean(key);
                                        break;

                                    // Only a true value acts. A false value leaves
                                    // scanContinuously as it was.
                                    case "androidScanContinuously":

                                        if (jsonOptions.getBoolean(key)) {

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                                GeneralInfo.log("policy says scan ble continuously");
                                                scanContinuously = true;
                                            } else {
                                                GeneralInfo.log("we do not support scanning continuously below lollipop");
                                                scanContinuously = false;
                                            }

                                        }
                                        break;

                                    case "androidEndOutgoingCallsInNewOutgoingReceiver":

                                        endOutgoingCallsInNewOutgoingReceiver  = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidFixScanFailedWithBTReset":

                                        fixScanFailedWithBTReset = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDontUseRssiOverrideForFB":

                                        dontUseRssiOverrideForFB = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidCheckAllowedCallonHeadsetDisconnect":

                                        checkAllowedCallonHeadsetDisconnect = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidCheckAllowedCallonAudioDisconnect":

                                        checkAllowedCallonAudioDisconnect = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidUseS3RingerFix":

                                        useS3RingerFix  = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDebugDnd":

                                        debugDnd = jsonOptions.getInt(key);
                                        break;

                                    case "showMap":

                                        showMap = jsonOptions.getInt(key);
                                        break;

                                    case "androidDontUseCameraBrightnessFix":

                                        dontUseCameraBrightnessFix = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidUseMaximumExposure":

                                        useMaximumExposure = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDebugThreadPool":

                                        debugThreadPool = jsonOptions.getInt(key);
                                        break;

                                    case "clearTouchPointsSize":

                                        clearTouchPointsSize = jsonOptions.getInt(key);
                                        break;

                                    case "androidEndCallWithAccessibility":

                                        endCallWithAccessibility = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidAutoRespondToMMS":

                                        autoRespondToMMS = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDetectIphone":

                                        detectIphone = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDetectIphoneRssiThreshold":

                                        detectIphoneRssiThreshold = jsonOptions.getInt(key);
                                        break;

                                    // Both key spellings set the same field.
                                    case "androidCatchUpBulk":
                                    case "androidCatchUpBulkData":

                                        catchUpBulkData = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidStayConnected":

                                        stayConnected = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDebugSpeech":

                                        debugSpeech = jsonOptions.getInt(key);
                                        break;

                                    case "androidFixCorruptBulkData":

                                        fixCorruptBulkData = jsonOptions.getInt(key);
                                        break;

                                    case "androidRequireDefaultDialer":

                                        requireDefaultDialer = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDefaultDialerServiceUptime":

                                        defaultDialerServiceUptime = jsonOptions.getLong(key);
                                        break;

                                    case "androidAccessibilityScreenOnTime":

                                        accessibilityScreenOnTime = jsonOptions.getLong(key);
                                        break;

                                    case "androidDrawOverChatHeadsOreo":

                                        drawOverChatHeadsOreo = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidWakeScreenAppOnlyPowerSave":

                                        wakeScreenAppOnlyPowerSave = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidPocketDistanceThreshold":

                                        pocketDistanceThreshold = (float) jsonOptions.getDouble(key);
                                        break;

                                    case "androidPocketAmbientLightThreshold":

                                        pocketAmbientLightThreshold = (float) jsonOptions.getDouble(key);
                                        break;

                                    case "androidWakeScreenUseBrightnessFix":

                                        wakeScreenUseBrightnessFix = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidMinimumDefaultDialerApiLevel":

                                        minimumDefaultDialerApiLevel = jsonOptions.getInt(key);
                                        break;

                                    case "androidZelloKeepBusy":

                                        zelloKeepBusy = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidZelloKeepAvailable":

                                        zelloKeepAvailable = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidZelloBlockOutgoing":

                                        zelloBlockOutgoing = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidClearGeneralInfoSize":

                                        clearGeneralInfoSize = jsonOptions.getInt(key);
                                        break;

                                    case "androidUseNearby":

                                        useNearby = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDo133FixOnDisconnect":

                                        do133FixOnDisconnect = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidEnforceDnd":

                                        enforceDnd  = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidAutomatePermissions":

                                        automatePermissions = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDoPieBatterySaverScanFix":

                                        doPieBatterySaverScanFix = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidUseSpeedAccuracy":

                                        useSpeedAccuracy = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidUseOnePlusBatteryOptimizationFix":

                                        useOnePlusBatteryOptimizationFix = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidPermissions":

                                        // Kept until after the loop and then passed to
                                        // Permissions.initPermissionsList. It is null when the key
                                        // is absent.
                                        neverRevoke = jsonOptions.getJSONArray(key);
                                        break;

                                    case "androidBTClassicScreenOffFixModels":

                                        classicBTscreenOffModels = JSONStringArrayToList(jsonOptions.getJSONArray(key));
                                        break;

                                    case "androidDoubleCheckHeadset":

                                        doubleCheckHeadset = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidAccessibilityRetryCount":

                                        accessibilityRetryCount = jsonOptions.getInt(key);
                                        break;

                                    case "androidUseRestrictiveCallingRules":

                                        useRestrictiveCallingRules = jsonOptions.getBoolean(key);
                                        break;

                                    case "andoridAutoCompleteGroups":

                                        autoCompleteGroups = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidAlwaysDoSearch":

                                        alwaysDoSearch = jsonOptions.getBoolean(key);
                                        break;

                                    case "neverFindDevice":

                                        neverFindDevice = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDoSamsungDndFix":

                                        doSamsungDndFix  = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidExcludeAnswerPhoneCalls":

                                        excludeAnswerPhoneCalls = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDoubleCheckUsageForeground":

                                        doubleCheckUsageForeground = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidEndMessengerCalls":

                                        endMessengerCalls = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidStopPostCallMessage":

                                        stopPostCallMessage = jsonOptions.getBoolean(key);
                                        break;

                                    case "runRSSIScanner":

                                        runRSSIScanner = jsonOptions.getInt(key);
                                        break;

                                    // Both whitelist options add to extendedWhitelistPackageNames,
                                    // which IndexApplications folds into cApps after this parse.
                                    case "extendedWhiteList":

                                        updateExtendedWhitelist(jsonOptions.getJSONArray(key));
                                        break;

                                    case "extendedCompanyWhitelist":

                                        updateExtendedCompanyWhitelist(jsonOptions.getJSONArray(key));
                                        break;

                                    case "skipMachineryCounterThreshold":

                                        skipMachineryCounterThreshold  = jsonOptions.getInt(key);
                                        break;

                                    case "machineryThreshold":

                                        machineryThreshold  = jsonOptions.getInt(key);
                                        break;

                                    case "heavyMachineryAccelTimeThresh":

                                        heavyMachineryAccelTimeThresh = jsonOptions.getInt(key);
                                        break;

                                    case "allowPublicDevices":

                                        allowPublicDevices = jsonOptions.getInt(key);
                                        break;

                                    case "androidExitGracefully":

                                        exitGracefully = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidVerifyFilesAreEscaped":

                                        verifyFilesAreEscaped = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidMaxDataStoreFixSize":

                                        maxDataStoreFixSize = jsonOptions.getLong(key);
                                        break;

                                    case "rssiSwapThreshold":

                                        rssiSwapThreshold  = jsonOptions.getInt(key);
                                        break;

                                    case "allowSafeZoneConnections":

                                        allowSafeZoneConnections  = jsonOptions.getInt(key);
                                        break;

                                    case "blacklistTimeThresh":

                                        blacklistTimeThresh  = jsonOptions.getDouble(key);
                                        break;

                                    case "androidDebugRSSI":

                                        debugRSSI = jsonOptions.getInt(key);
                                        break;

                                    case "androidConnectionlessOnPrem":

                                        connectionlessOnPrem = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidOnPremConnectionLimit":

                                        onPremConnectionLimit = jsonOptions.getInt(key);
                                        break;

                                    case "zones":
                                        updateZones(jsonOptions.getJSONArray(key));

                                        break;

                                    // The download is requested only when the image file does not
                                    // already exist.
                                    case "logoImageName":

                                        logoImageName = jsonOptions.getString(key);

                                        if (logoImageName != null) {
                                            downloadLogoImage();
                                        }
                                        break;

                                    case "androidFixScanFailedAlreadyStarted":

                                        fixScanFailedAlreadyStarted = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidOnPremResultsInterval":

                                        onPremResultsInterval = jsonOptions.getInt(key);
                                        break;

                                    case "androidOnPremScanRestartTime":

                                        onPremScanRestartTime = jsonOptions.getInt(key);
                                        break;

                                    case "androidOnPremRssiMaxHistory":

                                        onPremRssiMaxHistory = jsonOptions.getInt(key);
                                        break;

                                    case "androidDontSearchWhenNoSignificantMotion":

                                        dontSearchWhenNoSignificantMotion   = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidUseSignificantMotion":

                                        useSignificantMotion = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDataUsageThreshold":

                                        dataUsageThreshold = jsonOptions.getLong(key);
                                        break;

                                    case "androidDataUsageRate":

                                     dataUsageRate    = jsonOptions.getLong(key);
                                        break;

                                    case "androidBlockOnLockScreen":

                                        blockOnLockScreen  = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidRotationTimeout":

                                        rotationTimeout  = jsonOptions.getInt(key);
                                        break;

                                    case "androidEndOutgoingPlayStore":

                                        endOutgoingPlayStore = jsonOptions.getBoolean(key);
                                        break;

                                    case "cellcontrolSupportUrl":

                                        cellcontrolSupportUrl   = jsonOptions.getString(key);
                                        break;

                                    case "truceSupportUrl":

                                        truceSupportUrl = jsonOptions.getString(key);
                                        break;

                                    case "androidIncludePhonePermissionForTablets":

                                        includePhonePermissionForTablets   = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidBatteryOptimizationFix":

                                        batteryOptimizationFix  = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidGpsTimeoutSeconds":

                                        gpsTimeoutSeconds    = jsonOptions.getInt(key);
                                        break;

                                    case "androidRequireDeviceAdminApiLevel":

                                        requireDeviceAdminApiLevel     = jsonOptions.getInt(key);
                                        break;

                                    case "androidBluetoothAudioHandlerDelay":

                                        bluetoothAudioHandlerDelay    = jsonOptions.getLong(key);
                                        break;

                                    case "androidOverrideUsageStatsCheck":

                                        overrideUsageStatsCheck   = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidGalmerioUpdate":

                                        galmerioUpdate = jsonOptions.getJSONObject(key);
                                        break;

                                    case "androidBlockShareOnMaps":

                                        blockShareOnMaps = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidUseFusedLocation":

                                        useFusedLocation = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDontConnectGattHandsfree":

                                        dontConnectGattHandsfree = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDoWhatsAppAutoResponse":

                                        doWhatsAppAutoResponse = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidCloseGatt":

                                        closeGatt = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidScanOnPassiveLocationChange":

                                        scanOnPassiveLocationChange = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidUseDirectConnection":

                                        useDirectConnection = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidScanOnWirelessHeadsetConnected":

                                        scanOnWirelessHeadsetConnected = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidUseLatestBluetoothApi":

                                        useLatestBluetoothApi = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidAlwaysDoGatt":

                                        alwaysDoGatt = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidBlockTouchInteractionWhitelistApps":

                                        blockTouchInteractionWhitelistApps = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidWorkplanHOS":

                                        workplanHOS = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDontPromptAccessibility":

                                        dontPromptAccessibility = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidWarnLowVoltage":

                                        warnLowVoltage = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidClearBluetoothData":

                                        clearBluetoothData = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDontDoPowerSavingsFix":

                                        dontDoPowerSavingsFix = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDontPullUpShade":

                                        dontPullUpShade = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDontReadSpeedCharacteristic":

                                        dontReadSpeedCharacteristic = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDontShowCCTicket":

                                        dontShowCCTicket = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDontHandleChatHeads":

                                        dontHandleChatHeads = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidAllowSimulation":

                                        allowSimulation = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidSilenceNotifications":

                                        silenceNotifications = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidSilenceMedia":

                                        silenceMedia = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDisableBluetooth":

                                        disableBluetooth = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidPollGPSContinuously":

                                        pollGPSContinuously = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidNeedLocationForBle":

                                        needLocationOnForBle = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidMaxScanLength":

                                        maxScanLength = jsonOptions.getInt(key);
                                        break;

                                    case "androidClearCacheSessionsSize":

                                        clearCacheSessionsSize = jsonOptions.getLong(key);
                                        break;

                                    case "androidClearCacheSessionDetailsSize":

                                        clearCacheSessionDetailsSize = jsonOptions.getLong(key);
                                        break;
                                    case "driverPerformanceShowOnDashboard":
                                        driverPerformanceShowOnDashboard = jsonOptions.getBoolean(key);
                                        break;

                                    case "driverPerformanceAllowDrillDown":
                                        driverPerformanceAllowDrillDown = jsonOptions.getBoolean(key);
                                        break;

                                    case "allowDemoMode":
                                        // Read as an int, and only 1 enables demo mode.
                                        allowDemoMode = jsonOptions.getInt("allowDemoMode") == 1;
                                        break;

                                    case "androidKnoxPolicy":
                                        knoxPolicy = new KnoxPolicy(jsonOptions.getJSONObject(key));
                                        break;

                                    case "androidUsageEventsForegroundDetection":
                                        usageEventsForegroundDetection = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidNotificationPolicyConditionalProvider":
                                        notificationPolicyConditionalProvider  = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidLockScreenBlockCamera":
                                        lockScreenBlockCamera = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidLockScreenBlockSearch":
                                        lockScreenBlockSearch = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDefaultLastUsageTimeDifference":
                                        defaultLastUsageTimeDifference = jsonOptions.getLong(key);
                                        break;

                                    case "androidUsageStatisticsForegroundDetection":
                                        usageStatisticsForegroundDetection = jsonOptions.getBoolean(key);
                                        break;

                                    case "isSpaceMountainAllowed":
                                        matrixDemo = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidCheckKnoxStateOnShutdown":
                                        checkKnoxStateOnShutdown = jsonOptions.getBoolean(key);
                                        break;

                                    // Stored in a local variable and resolved after the loop, so
                                    // the switch sees the final value.
                                    case "androidDoSamsungInCallUIFix":
                                        inCallUIFix = jsonOptions.getInt(key);
                                        break;

                                    case "androidDebugNotifications":
                                        debugNotifications = jsonOptions.getInt(key);
                                        break;

                                    // The key itself is the preference name, and it is stored as
                                    // it arrives rather than in a field.
                                    case "androidRestartServiceOnForceStop":
                                        Prefs.put(key, jsonOptions.getBoolean(key));
                                        break;

                                    case "androidDebugMisc":
                                        debugMisc = jsonOptions.getInt(key);
                                        break;

                                    case "androidDebugPolicy":
                                        debugPolicy = jsonOptions.getInt(key);
                                        break;

                                    case "androidBlockOneTalk":
                                        manageOneTalk = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDoAndroidAutoFix":
                                        doAndroidAutoFix = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidAutoSMSAppend":
                                        appendSMS = jsonOptions.getString(key);
                                        break;

                                    case "androidLogForceStop":
                                        logForceStop = jsonOptions.getBoolean(key);
                                        break;

                                    case "shouldHideTelematics":
                                        hideTelematics = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidGalmerioAutoUpdate":
                                        galmerioAutoUpdate = jsonOptions.getBoolean(key);
                                        break;

                                    case "androidDeviceSearchInVehicle":
                                        deviceSearchInVehicle = jsonOptions.getBoolean(key);
                                        break;

                                        case "androidBlockMapsOnLockScreen":
                                            blockMapsOnLockScreen = jsonOptions.getBoolean(key);
                                            break;

                                        case "androidBlockByLockingScreen":
                                            blockByLockingScreen = jsonOptions.getBoolean(key);
                                            break;

                                        case "androidDontMuteAudioWhenWhitelistAppInForeground":
                                            dontMuteAudioWhenWhitelistAppInForeground = jsonOptions.getBoolean(key);
                                            break;

                                        case "androidMuteAudioAndVibration":
                                            muteAudioAndVibration = jsonOptions.getBoolean(key);
                                            break;

                                        case "androidDontHonorStoplightDelayUntil30at10":
                                            dontHonorStoplightDelayUntil30at10 = jsonOptions.getBoolean(key);
                                            break;

                                        case "androidDontLogBlockedOutgoingCallDuringStoplightDelay":
                                            dontLogBlockedOutgoingCallDuringStoplightDelay = jsonOptions.getBoolean(key);
                                            break;

                                            case "androidallowedStateChangesWhenWaitingOnUser":
                                                allowedStateChangesWhenWaitingOnUser = jsonOptions.getInt(key);
                                                break;

                                        case "androidDoMaxVolumeForTTS":
                                            doMaxVolumeForTTS = jsonOptions.getBoolean(key);
                                            break;

                                        case "androidEmergencyCallGracePeriod":
                                            emergencyCallGracePeriod = jsonOptions.getLong(key);
                                            break;

                                        case "usePassengerSpeedOverrideCheck":
                                            usePassengerSpeedOverrideCheck  = jsonOptions.getBoolean(key);
                                            break;

                                        case "passengerOverrideMode":
                                            passengerOverrideMode  = jsonOptions.getInt(key);
                                            break;

                                        case "passengerOverrideSpeedThreshold":
                                            passengerOverrideSpeedThreshold = jsonOptions.getDouble(key);
                                            break;

                                        case "androidNotifyWhitelistPhoneCallsOnly":
                                            notifyWhitelistPhoneCallsOnly = jsonOptions.getBoolean(key);
                                            break;

                                    case "androidAutomateHuaweiBluetooth":
                                        automateHuaweiBluetooth = jsonOptions.getBoolean(key);
                                        break;

                                    // Unknown keys are only logged, so new server keys do not stop
                                    // the rest of the options from being read.
                                    default:
                                        GeneralInfo.log("unknown json pair: " + key + ":" + jsonOptions.get(key));
                                        break;
                                }

                            }

                        } catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                    }


                }


                //set important defaults

                if (appendSMS == null) appendSMS = CellApplication.getContext().getResources().getString(R.string.provider_sms) + " " + CellApplication.getContext().getResources().getString(R.string.app_name) + ".";

                // Resolves the in-call option against manufacturer and SDK level. An unlisted
                // value leaves doSamsungInCallUIFix unchanged.
                switch (inCallUIFix) {
                    case IN_CALL_UI_FIX_OFF:
                        doSamsungInCallUIFix = false;
                        break;
                    case IN_CALL_UI_FIX_SAMSUNG:
                        if (Build.MANUFACTURER.toLowerCase().equals("samsung")) {
                            doSamsungInCallUIFix = true;
                        }
                        break;
                    case IN_CALL_UI_FIX_SAMSUNG_9:
                        if (Build.MANUFACTURER.toLowerCase().equals("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            doSamsungInCallUIFix = true;
                        }
                        break;
                    case IN_CALL_UI_ALL_PHONES_9:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            doSamsungInCallUIFix = true;
                        }
                        break;
                    case IN_CALL_UI_ALL_PHONES:
                        doSamsungInCallUIFix = true;
                        break;
                    default:
                        break;
                }

                // The notification importance is applied on N and above, matching where the
                // priority option is accepted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    new CellNotification(CellApplication.getContext().getApplicationContext()).setImportance(notificationPriority);
                }


                // Recomputed on each parse, so a model removed from the list turns the flag off.
                if (classicBTscreenOffModels.contains(Build.MODEL)) {
                    scanClassicWhileScreenOff = true;
                    GeneralInfo.log("scan classic bluetooth while screen off for model " + Build.MODEL);
                } else {
                    scanClassicWhileScreenOff = false;

                }

                if (useBtBeaconFix) GeneralInfo.log("useBtBeaconFix true");

                // Runs only on one model, and only when the policy carried androidGalmerioUpdate.
                if (galmerioUpdate != null && Build.MODEL.equals("E4610")) {

                    // Both the update object and the model check come from the enclosing
                    // condition.
                    GeneralInfo.log("galmerioUpdate: " + galmerioUpdate);

                    CellcontrolAdmin.galmerioUpdate();
                }

                GeneralInfo.log("knoxPolicy: " + knoxPolicy);


                //only allow knox policy to initizliae for Samsung mobile devices

                if (Build.MANUFACTURER.toLowerCase().equals("samsung") && knoxPolicy != null) {

                    GeneralInfo.log("setting useKnox = true");

                    // useKnox is only ever set true here and is not reset by a later policy.
                    useKnox = true;

                    KnoxMDMService.start(CellApplication.getContext(), "KNOX_POLICY_UPDATED");


                }


                // Runs after the option loop so that neverRevoke holds the androidPermissions
                // array, if one was sent.
                Permissions.initPermissionsList(CellApplication.getContext(), neverRevoke);

            } catch (Exception e) {
                ExceptionTracker.log(e);
            }

            // Runs even when the options block failed, because passenger mode and the model fields
            // come from earlier positions.
            checkModelDownload();
            if (resellerId > 1) GeneralInfo.log("reseller id: " + resellerId);

            if(debugBlock >= 3) {
                GeneralInfo.log("SBAS Setting: " + sbasSetting + " Lower: " + lowPowerLowerBound + " Upper: " + lowPowerUpperBound + " UBI Throttle: " + ubiThrottle +
                        " ephemeris: " + ephemeris + " Config1: " + boxConfig1 + " " + boxConfig2 + " " + boxConfig3 + " Log Level: " + newLogLevel);

                GeneralInfo.log("Audit Mode: " + getShowTripsOnMobile() + " GPS Speed: " + gpsBlockSpeed + " SMS: " + readSMSFlag + " Notify White: " + notifywhitelist +
                        " History: " + historyLength + " Override: " + allowRSSIOverride + " Threshold: " +rssiOverrideThreshold);//log the policy
            }


            if(debugDriveID >= 1)GeneralInfo.log(" DriveID: " + getPassengerMode() + "Passenger Frequencies: " + passengerFrequencies[0] + " " + passengerFrequencies[1] + " " + passengerFrequencies[2] +
                    " Driver: " + driverFrequencies[0] + " " + driverFrequencies[1] + " "  + driverFrequencies[2]+ " DriverIDAlg:" + driverIDAlg + " globalCenterBias: " + globalCenterBias + " driveIDBatterySave: " + driveIDBatterySave +
                    "  driveIDRecheck: " + driveIDRecheck);//log the policy

        } catch (Exception e) {
            ExceptionTracker.log(e);
            // Rethrowing lets loadSavedPolicy clear a bad stored copy and lets ProcessHeartBeat
            // skip overwriting the good one.
            throw e;
        }

        if(debugBlock >= 3) GeneralInfo.log("Policy Said: " + mindelay + " " + maxdelay);

        // Runs only after a parse without an exception, so cApps is rebuilt from the final
        // indexApplications and extended whitelist.
        IndexApplications();

    }

    /**
     * The two ids are passed as decimal strings. The preference is written only after the call
     * returns, so a failure is retried on the next parse.
     */
    private static void setPendoUserInfo(int pendoUID, int pendoAID) {
        try {

            GeneralInfo.log("setting pendo user info");

            Insert.switchVisitor(Integer.toString(pendoUID), Integer.toString(pendoAID), null, null);

            Prefs.put("setPendoUserInfo", true);

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Multiplies by 0.44704 and truncates toward zero. For example, 25 mph gives 11.176, stored as
     * 11, and -5 mph gives -2.
     */
    private static int mphToMps(int mph) {
        double mps = (0.44704 * mph);

        if(debugBlock >= 3) GeneralInfo.log("converting " +  mph + "mph to " + (int)mps + "mps");
        return (int)mps;
    }

    /**
     * Reads two hex digits per character and stops before a lone trailing digit, so "4142" gives
     * "AB" and "414" gives "A". A non-hex pair throws NumberFormatException to the caller.
     */
    private static String hexToString(String hexNumbers) {
        StringBuilder output = new StringBuilder();
        String result = "";

        for (int i = 0; i < hexNumbers.length()-1; i+=2) {

            String str = hexNumbers.substring(i, i+2);
            output.append((char)Integer.parseInt(str, 16));

        }

        result = output.toString();

        return result;
    }

    /**
     * Replaces cApps and clears launch mode, then parses indexApplications into segments ending in
     * '*'. A field counts only when a comma follows it. Field 0, or field 1 if field 0 is empty,
     * gives nameContains; field 3 gives module; fields 4 then 5 give nameExclude; field 7 gives
     * launch. For example, ",app.x,,mod,,,0,1," gives nameContains "app.x", module "mod" and
     * launch 1, so launchString becomes "mod". Extended whitelist packages are appended last.
     */
    private static void IndexApplications() {


        try {


            cApps = new ArrayList<>();

        }
        catch(Exception e) {
            ExceptionTracker.log(e);
        }
        useLaunchMode = 0;
        launchString = "";
        try {
            // each app entry is a comma separated segment terminated by '*'
            int occurrence = indexApplications.indexOf("*", 0);
            String segment = "";
            // With no '*' at all, the segment stays empty and no entries are read from
            // indexApplications.
            if(occurrence != -1) segment = indexApplications.substring(0, occurrence);

            while(!segment.equals("")){
                CellconApp ca = new CellconApp();
                int comma = segment.indexOf(",", 0);
                String stringField = "";

                if(comma != -1)stringField  = segment.substring(0, comma);
                int fieldCounter = 0;
                while(comma != -1){
                    if(fieldCounter == 0){
                        ca.nameContains = stringField;
                    }
                    if(fieldCounter == 1){
                        // Needed because every segment after the first begins with the comma that
                        // follows the previous '*'.
                        if(ca.nameContains.equals(""))ca.nameContains = stringField;
                    }
                    if(fieldCounter == 3){
                        ca.module = stringField;
                    }
                    if(fieldCounter == 4){
                        ca.nameExclude = stringField;
                    }

                    // Field 5 overwrites field 4, so nameExclude holds field 5 whenever the
                    // segment reaches it.
                    if(fieldCounter == 5){
                        ca.nameExclude = stringField;
                    }
                    if(fieldCounter == 7) {
                        try{
                            ca.launch = Integer.parseInt(stringField);
                            // When several entries have launch 1, the last one sets launchString.
                            // An empty module falls back to the entry's name.
                            if(ca.launch == 1) {
                                useLaunchMode = 1;
                                launchString = ca.module;
                                if(launchString.equals("")){launchString = ca.nameContains;}
                                GeneralInfo.log("launch mode is activated for " + launchString);
                            }
                        }catch(Exception e){
                            ExceptionTracker.log(e);
                        }
                    }
                    // The search starts at the current comma, so it returns that comma. The next
                    // field then runs from just after it to the following comma.
                    int previousComma = segment.indexOf(",", comma);
                    int fieldStart = previousComma + 1;
                    comma = segment.indexOf(",", fieldStart);
                    if(previousComma != -1 && comma != -1){
                        stringField  = segment.substring(fieldStart, comma);
                    } else {
                        stringField = "";
                        comma = -1;
                    }
                    fieldCounter++;
                }
                cApps.add(ca);
                // The next segment lies between the current '*' and the following one. Two
                // adjacent stars give an empty segment, which ends the loop early.
                int currentStar = indexApplications.indexOf("*", occurrence);
                int nextStart = currentStar + 1;
                occurrence = indexApplications.indexOf("*", nextStart);
                if(currentStar != -1 && occurrence != -1) segment = indexApplications.substring(nextStart, occurrence);
                else segment = "";
            }

            if (extendedWhitelistPackageNames != null) {

                for (String packageName : extendedWhitelistPackageNames) {
                    CellconApp ca = new CellconApp();
                    ca.nameContains = packageName;
                    cApps.add(ca);
                }

            }

        } catch (Exception e) {
            ExceptionTracker.log(e);

        }

    }

    /**
     * Applies only to non-feature phones in ENHANCED mode. It returns when the stored model
     * already equals modelLatest. Otherwise it downloads when downloadModel is 2, or when
     * downloadModel is 1 and no model is stored yet. For example, with 0 stored, latest 2 and
     * downloadModel 1 it downloads; with 1 stored and downloadModel 1 it does not.
     */
    private static void checkModelDownload() {

        try {

            if (Utils.isFeaturePhone(CellApplication.getContext())) return;

            GeneralInfo.log("passengerMode:" + getPassengerMode());

            if (getPassengerMode()  != PASSENGER_MODE_ENHANCED) return;

            int myModel = Prefs.getInt("modelDownload", "myModelLatest", 0);

            GeneralInfo.log("my model: " + myModel + " latest model: " + modelLatest + " downloadModel: " + downloadModel);

            if (myModel == modelLatest || (downloadModel != 1 || myModel != 0) && downloadModel != 2) return;

            new ModelDownloader(CellApplication.getContext(), modelLatest);

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    /**
     * Duplicates are not filtered here. IndexApplications adds every entry to cApps.
     */
    private static void addWhitelistPackageName(String packageName) {

        try {

            if (extendedWhitelistPackageNames == null) extendedWhitelistPackageNames = new ArrayList<>();

            extendedWhitelistPackageNames.add(packageName);

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    /**
     * Returns false for stripped numbers shorter than seven characters and on any exception.
     * Otherwise it checks whether the last seven characters appear anywhere in the zone-aware list
     * text. For example, a stripped "15551234567" matches a list containing "5551234567", because
     * only "1234567" is searched.
     */
    static boolean isWhitelist(String number, boolean incoming) {

        boolean whitelisted = false;

        try {

            String strippedNumber = Utils.stripPhoneNumber(number);

            if (strippedNumber.length() < 7) return false;

            // compare only the last seven digits
            whitelisted = (incoming ? getIncomingWhiteListedNumbers() : getOutgoingWhiteListedNumbers())
                    .contains(strippedNumber.substring(strippedNumber.length() - 7));

            String direction = incoming ? "incoming" : "outgoing";

            if (whitelisted) {
                GeneralInfo.log(direction + " number is whitelisted!");
            } else {
                GeneralInfo.log(direction + " number is not whitelisted!");
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return whitelisted;

    }

    /**
     * Sends the done broadcast locally within the app. The error extra is attached only when an
     * error text is given, so receivers treat its absence as success.
     */
    private static void policyDone(String error) {

        try {

            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(CellApplication.getContext());
            Intent intent = new Intent("and.dev.cell.ACTION_POLICY_DONE");

            if (error != null) intent.putExtra("and.dev.cell.EXTRA_POLICY_ERROR", error);

            manager.sendBroadcast(intent);

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

}
