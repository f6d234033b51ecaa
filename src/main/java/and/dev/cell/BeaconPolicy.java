/*
 * Turns one policy JSON object into a read-only set of settings, an optional weekly schedule and
 * app and number allow lists. The constructor walks the top-level keys and hands the "settings"
 * object to parseSettings, which fills the flag fields and builds the nested Schedule and its Day
 * entries. Getters expose the parsed values, and getKey joins type and subType into an identifier.
 * Parse failures are logged per key and skipped, so a partly broken object still yields a policy
 * with defaults for what failed. Built-in app lists come from string array resources of the
 * running CellService rather than from the JSON.
 */
package and.dev.cell;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each setting field keeps its Java default, 0 or null, until its key is parsed, so callers cannot
 * tell an absent setting from an explicit 0.
 */
class BeaconPolicy {
    private int allowedOverridesPerDay;
    static final String ALLOWED_OVERRIDES_PER_DAY = "allowedOverridesPerDay";

    private int allowFastRelease;
    static final String ALLOW_FAST_RELEASE = "allowFastRelease";

    private int allowHandsfreeCalls;
    static final String ALLOW_HANDSFREE_CALLS = "allowHandsfreeCalls";

    private String autoReplyMessage;
    static final String AUTO_REPLY_MESSAGE = "autoReplyMessage";

    private int autoReplyToText;
    static final String AUTO_REPLY_TO_TEXT = "autoReplyToText";

    private int batterySavingMode;
    static final String BATTERY_SAVING_MODE = "batterySavingMode";

    private int blockMusicApps;
    static final String BLOCK_MUSIC_APPS = "blockMusicApps";
    static final String ALLOW_MUSIC_APPS = "allowMusicApps";

    private int blockNavigationApps;
    static final String BLOCK_NAVIGATION_APPS = "blockNavigationApps";
    static final String ALLOW_NAVIGATION_APPS= "allowNavigationApps";

    private int blockPhoneCalls;
    static final String BLOCK_PHONE_CALLS = "blockPhoneCalls";

    private int blockPhoneDialer;
    static final String BLOCK_PHONE_DIALER = "blockPhoneDialer";

    private int blockUnapprovedApps;
    static final String BLOCK_UNAPPROVED_APPS = "blockUnapprovedApps";

    private int blockVoiceAssistant;
    static final String BLOCK_VOICE_ASSISTANT = "blockVoiceAssistant";

    private String emergencyNumber;
    static final String EMERGENCY_NUMBER = "emergencyNumber";

    private int enableTracking;
    static final String ENABLE_TRACKING = "enableTracking";

    private int hasLeftSideSteering;
    static final String HAS_LEFT_SIDE_STEERING = "hasLeftSideSteering";

    private int lockScreenTime;
    static final String LOCK_SCREEN_TIME = "lockScreenTime";

    private int logSpeedDetails;
    static final String LOG_SPEED_DETAILS = "logSpeedDetails";

    private int noUninstall;
    static final String NO_UNINSTALL = "noUninstall";

    private int passengerMode;
    static final String PASSENGER_MODE = "passengerMode";

    private int passengerModeDelay;
    static final String PASSENGER_MODE_DELAY = "passengerModeDelay";

    private int passengerModeOptIn;
    static final String PASSENGER_MODE_OPT_IN = "passengerModeOptIn";

    private int sendViolationText;
    static final String SEND_VIOLATION_TEXT = "sendViolationText";

    private int showTripsOnMobile;
    static final String SHOW_TRIPS_ON_MOBILE = "showTripsOnMobile";

    private int stopLightDelaySeconds;
    static final String STOP_LIGHT_DELAY_SECONDS = "stopLightDelaySeconds";

    private int trackingUpdateSeconds;
    static final String TRACKING_UPDATE_SECONDS = "trackingUpdateSeconds";

    private int tripDelayLevel;
    static final String TRIP_DELAY_LEVEL = "tripDelayLevel";

    private int voiceAlert;
    static final String VOICE_ALERT = "voiceAlert";

    /**
     * Both strings come from the single "whiteListedNumbers" array: one pass keeps entries flagged
     * "outgoing", the other those flagged "incoming". Each stays null if that key never appears.
     */
    private String outgoingWhiteListedNumbers;
    private String incomingWhiteListedNumbers;
    private static final String WHITE_LISTED_NUMBERS = "whiteListedNumbers";

    /**
     * Stays null unless settings contain "whiteListedApps"; an empty JSON array gives an empty
     * list instead.
     */
    private List<String> whiteListedApps;
    static final String WHITE_LISTED_APPS = "whiteListedApps";

    /**
     * type and subType also form the identifier returned by getKey.
     */
    private int type;
    private int subType;
    private int version;

    /**
     * Set only from a "schedule" object inside "settings"; a top-level "schedule" key is passed
     * over by the constructor.
     */
    Schedule schedule;
    static final String SCHEDULE = "schedule";

    String name;
    String title;

    /**
     * Filled from the top-level "extendedWhiteList" array, unlike whiteListedApps, which lives
     * under "settings"; null when absent.
     */
    private List<String> extendedWhitelist;

    public int getAllowedOverridesPerDay() { return allowedOverridesPerDay; }

    public int getAllowFastRelease() { return allowFastRelease; }

    public String getAutoReplyMessage() {
        return autoReplyMessage;
    }

    public int getAutoReplyToText() { return autoReplyToText; }

    public int getBatterySavingMode() { return batterySavingMode; }

    public int getBlockMusicApps() {
        return blockMusicApps;
    }

    public int getBlockNavigationApps() {
        return blockNavigationApps;
    }

    public int getBlockPhoneDialer() { return blockPhoneDialer; }

    public int getBlockUnapprovedApps() {
        return blockUnapprovedApps;
    }

    public String getEmergencyNumber() { return emergencyNumber; }

    public int getEnableTracking() { return enableTracking; }

    public int getHasLeftSideSteering() { return hasLeftSideSteering; }

    public int getLockScreenTime() {
        return lockScreenTime;
    }

    public int getLogSpeedDetails() { return logSpeedDetails; }

    public int getNoUninstall() { return noUninstall; }

    public int getPassengerMode() { return passengerMode; }

    public int getPassengerModeDelay() { return passengerModeDelay; }

    public int getPassengerModeOptIn() { return passengerModeOptIn; }

    public int getSendViolationText() { return sendViolationText; }

    public int getShowTripsOnMobile() { return showTripsOnMobile; }

    public int getStopLightDelaySeconds() { return stopLightDelaySeconds; }

    public int getTrackingUpdateSeconds() { return trackingUpdateSeconds; }

    public int getTripDelayLevel() { return tripDelayLevel; }

    public int getVoiceAlert() {
        return voiceAlert;
    }

    public String getOutgoingWhiteListedNumbers() {
        return outgoingWhiteListedNumbers;
    }

    public String getIncomingWhiteListedNumbers() {
        return incomingWhiteListedNumbers;
    }

    /**
     * Returns the internal list itself, so changes made by a caller are seen by every other holder
     * of this policy.
     */
    public List<String> getWhiteListedApps() {
        return whiteListedApps;
    }

    public int getType() {
        return type;
    }

    public int getSubType() {
        return subType;
    }

    public int getVersion() {
        return version;
    }

    public int getBlockPhoneCalls() { return blockPhoneCalls; }

    public int getAllowHandsfreeCalls() { return allowHandsfreeCalls; }

    public int getBlockVoiceAssistant() { return blockVoiceAssistant; }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getExtendedWhitelist() {
        return extendedWhitelist;
    }

    public Schedule getSchedule() { return schedule; }

    /**
     * Walks the keys in whatever order the JSON object yields them and assigns each known one. The
     * inner try means a bad value, such as a non-numeric "type", costs only that key and the loop
     * moves on. The outer try covers failures outside the loop, such as a null jObj at the first
     * log call.
     */
    BeaconPolicy(JSONObject jObj) {
        try {
            GeneralInfo.log("creating new BeaconPolicy object: " + jObj.toString());
            Iterator<?> keys = jObj.keys();

            while (keys.hasNext()) {
                try {
                    String key = (String) keys.next();
                    // Top-level keys not listed here fall through without a default branch and are
                    // ignored without a log entry, unlike in parseSettings.
                    switch(key) {
                        case "type":
                            type = jObj.getInt(key);
                            break;
                        case "subType":
                            subType = jObj.getInt(key);
                            break;
                        case "name":
                            name = jObj.getString(key);
                            break;
                        case "title":
                            title = jObj.getString(key);
                            break;
                        case "version":
                            version = jObj.getInt(key);
                            break;
                        case "settings":
                            parseSettings(jObj.getJSONObject(key));
                            break;
                        case "extendedWhiteList":
                            extendedWhitelist = parseJSONArray(jObj.getJSONArray(key),"packageName");
                            break;
                        // Listed only so that it is consumed silently; the Schedule is built
                        // solely from the copy nested in "settings".
                        case "schedule":
                            break;
                    }
                }catch(Exception e){ ExceptionTracker.log(e);}
            }
        }catch(Exception e){ ExceptionTracker.log(e);}
    }

    /**
     * Builds a comma-joined string of the "number" values whose field named by direction is the
     * string "1". For example, entries {number 111, outgoing "1"} and {number 222, outgoing "0"}
     * give "111," for "outgoing". Each kept number is followed by a comma, including the last, and
     * an empty or fully filtered array gives "".
     */
    private String parseWhiteListedNumber(JSONArray input, String direction){
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < input.length(); i++) {
                try {
                    String item = input.getJSONObject(i).getString("number");
                    // An entry missing "number" or the direction field throws here and is skipped
                    // after logging, while later entries are still read.
                    if(input.getJSONObject(i).getString(direction).equals("1")) {
                        GeneralInfo.log("adding whitelisted number:" + item + " " + direction);
                        sb.append(item);
                        sb.append(",");
                    }
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }
        }catch (Exception e) { ExceptionTracker.log(e); }

        return sb.toString();
    }

    /**
     * Collects the string under jSonKey from each object in the array, skipping entries that are
     * not objects or lack the key. The list is always returned, possibly empty, never null.
     */
    private List<String> parseJSONArray(JSONArray input, String jSonKey){
        List<String> list = new ArrayList<>();
        try {
            for (int i = 0; i < input.length(); i++) {
                try {
                    list.add(input.getJSONObject(i).getString(jSonKey));
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }
        }catch (Exception e) { ExceptionTracker.log(e); }
        return list;
    }

    /**
     * Maps each key of the "settings" object onto its field. Because every key sits in its own
     * try, one malformed value leaves that field at its previous value and the remaining keys
     * still parse.
     */
    private void parseSettings(JSONObject jObj) {
        try {
            // Dumping the whole settings object happens only at debug level 2 or above, since it
            // can be long.
            if (Policy.debugMisc >= 2) GeneralInfo.log("inside parseSettings... " + jObj.toString());
            Iterator<?> keys = jObj.keys();

            while (keys.hasNext()) {
                try {
                    String key = (String) keys.next();
                    switch(key) {
                        case "allowedOverridesPerDay":
                            allowedOverridesPerDay = jObj.getInt(key);
                            break;
                        case "allowFastRelease":
                            allowFastRelease = jObj.getInt(key);
                            break;
                        case "allowHandsfreeCalls":
                            allowHandsfreeCalls = jObj.getInt(key);
                            break;
                        case "autoReplyMessage":
                            autoReplyMessage = jObj.getString(key);
                            break;
                        case "autoReplyToText":
                            autoReplyToText = jObj.getInt(key);
                            break;
                        case "batterySavingMode":
                            batterySavingMode = jObj.getInt(key);
                            break;
                        // Either key name is accepted and the integer is stored in blockMusicApps
                        // as given; if both appear, whichever the iterator reaches later wins. The
                        // navigation pair below works the same way.
                        case BLOCK_MUSIC_APPS:
                        case ALLOW_MUSIC_APPS:
                            blockMusicApps = jObj.getInt(key);
                            break;
                        case BLOCK_NAVIGATION_APPS:
                        case ALLOW_NAVIGATION_APPS:
                            blockNavigationApps = jObj.getInt(key);
                            break;
                        case "blockPhoneCalls":
                            blockPhoneCalls = jObj.getInt(key);
                            break;
                        case "blockPhoneDialer":
                            blockPhoneDialer = jObj.getInt(key);
                            break;
                        case "blockUnapprovedApps":
                            blockUnapprovedApps = jObj.getInt(key);
                            break;
                        case "blockVoiceAssistant":
                            blockVoiceAssistant = jObj.getInt(key);
                            break;
                        case "emergencyNumber":
                            emergencyNumber = jObj.getString(key);
                            break;
                        case "enableTracking":
                            enableTracking = jObj.getInt(key);
                            break;
                        case "hasLeftSideSteering":
                            hasLeftSideSteering = jObj.getInt(key);
                            break;
                        case "lockScreenTime":
                            lockScreenTime = jObj.getInt(key);
                            break;
                        case "logSpeedDetails":
                            logSpeedDetails = jObj.getInt(key);
                            break;
                        case "noUninstall":
                            noUninstall = jObj.getInt(key);
                            break;
                        case "passengerMode":
                            passengerMode = jObj.getInt(key);
                            break;
                        case "passengerModeDelay":
                            passengerModeDelay = jObj.getInt(key);
                            break;
                        case "passengerModeOptIn":
                            passengerModeOptIn = jObj.getInt(key);
                            break;
                        case "sendViolationText":
                            sendViolationText = jObj.getInt(key);
                            break;
                        case "showTripsOnMobile":
                            showTripsOnMobile = jObj.getInt(key);
                            break;
                        case "stopLightDelaySeconds":
                            stopLightDelaySeconds = jObj.getInt(key);
                            break;
                        case "trackingUpdateSeconds":
                            trackingUpdateSeconds = jObj.getInt(key);
                            break;
                        case TRIP_DELAY_LEVEL:
                            tripDelayLevel = jObj.getInt(key);
                            break;
                        case VOICE_ALERT:
                            voiceAlert = jObj.getInt(key);
                            break;
                        // The same array is read twice with different direction filters. If
                        // getJSONArray throws, the outgoing assignment never runs, so neither
                        // string is set.
                        case WHITE_LISTED_NUMBERS:
                            outgoingWhiteListedNumbers = parseWhiteListedNumber(jObj.getJSONArray(key),"outgoing");
                            incomingWhiteListedNumbers = parseWhiteListedNumber(jObj.getJSONArray(key),"incoming");
                            break;
                        case WHITE_LISTED_APPS:
                            whiteListedApps = parseJSONArray(jObj.getJSONArray(key),"packageName");
                            break;
                        // A Schedule is created even when "days" is missing; it then holds an
                        // empty list and getDay returns null.
                        case SCHEDULE:
                            JSONObject jo = jObj.getJSONObject(key);
                            schedule = new Schedule(jo);
                            break;
                        // Unrecognised settings are logged with their value, so new server-side
                        // keys show up in logs rather than failing.
                        default:
                            GeneralInfo.log("unknown json key: " + key + " " + jObj.get(key));
                    }
                }catch(Exception e){ ExceptionTracker.log(e);}
            }
        }catch(Exception e){ ExceptionTracker.log(e);}

    }

    /**
     * Joins the two ints with an underscore, e.g. type 3 and subType 1 give "3_1"; a policy that
     * never saw either key gives "0_0".
     */
    public String getKey() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(type);
            sb.append("_");
            sb.append(subType);
        } catch (Exception e) { ExceptionTracker.log(e); }
        return sb.toString();
    }

    private enum AppType {
        Navigation,
        Music,
        Dialer,
        Default
    }

    /**
     * Looks up the string array resource for the requested kind through the running CellService.
     * If that lookup throws, for example because the service is not available, list stays null and
     * an empty list is returned, so callers never get null.
     */
    private List<String> getAppsListFromResources(AppType type){
        List<String> list = null;
        try {
            switch(type){
                // Arrays.asList returns a fixed-size list backed by the array, so callers must not
                // add to or remove from a resource-based result, whereas the empty fallback is a
                // growable ArrayList.
                case Navigation: list = Arrays.asList(CellService.service.getResources().getStringArray(R.array.whiteListNavigationApps)); break;
                case Music: list = Arrays.asList(CellService.service.getResources().getStringArray(R.array.whiteListMusicApps)); break;
                case Dialer: list = Arrays.asList(CellService.service.getResources().getStringArray(R.array.whiteListDialerApps)); break;
                case Default: list = Arrays.asList(CellService.service.getResources().getStringArray(R.array.defaultApps)); break;
            }
        } catch (Exception e) { ExceptionTracker.log(e); }

        if(list != null)
            return list;

        return new ArrayList<>();
    }

    /**
     * Each of these four accessors re-reads its resource on every call, with no caching here.
     */
    List<String> getNavigationAppsList() {
        return getAppsListFromResources(AppType.Navigation);
    }

    List<String> getMusicAppsList() {
        return getAppsListFromResources(AppType.Music);
    }

    List<String> getDialerAppsList() {
        return getAppsListFromResources(AppType.Dialer);
    }

    List<String> getDefaultAppsList() {
        return getAppsListFromResources(AppType.Default);
    }

    /**
     * Holds the day-by-day time windows parsed from the "days" array, in JSON order, and finds the
     * window that covers a given moment.
     */
    public class Schedule {
        private List<Day> schedule;
        private Schedule(JSONObject jObj) {
            try {
                // Created before "days" is read so that a missing or bad array still leaves an
                // empty, non-null list for getDay to loop over.
                schedule = new ArrayList<>();
                JSONArray jArr = jObj.getJSONArray("days");
                for(int i = 0; i < jArr.length(); i++) {
                    // A non-object element makes the cast throw, which ends the loop; the days
                    // already added are kept.
                    schedule.add(new Day((JSONObject) jArr.get(i)));
                }
            }catch (Exception ex) { ExceptionTracker.log(ex); }
        }

        /**
         * Convenience form that checks the current wall-clock time against the schedule.
         */
        @Nullable
        Day getDay(){
            try {
                return getDay(System.currentTimeMillis());
            } catch (Exception e){ ExceptionTracker.log(e); }
            return null;
        }

        @Nullable
        Day getDay(long time){
            try {
                Calendar date = Calendar.getInstance();
                date.setTime(new Date(time));
                int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
                // time of day encoded as HHMM, matching convertTimeToInt
                int currentTime = date.get(Calendar.HOUR_OF_DAY) * 100;
                currentTime += date.get(Calendar.MINUTE);

                // Overlapping entries for the same weekday resolve to the earlier one in the JSON
                // array.
                for (Day i : schedule)
                    if (dayOfWeek == i.day)
                        if (compareStartTime(currentTime, i))
                            if (compareEndTime(currentTime, i))
                                return i;
            } catch(Exception e) { ExceptionTracker.log(e);}
            return null;
        }

        /**
         * Inclusive: a current time equal to startTime counts as inside the window.
         */
        boolean compareStartTime(int currentTime, Day day){
            boolean pass = false;
            try { if(currentTime >= day.startTime) pass = true; }
            catch (Exception e) { ExceptionTracker.log(e); }
            return pass;
        }

        /**
         * Also inclusive, so 1700 still matches a window ending at 17:00, and only 1701 falls
         * outside.
         */
        boolean compareEndTime(int currentTime, Day day){
            boolean pass = false;
            try { if(currentTime <= day.endTime) pass = true; }
            catch (Exception e) { ExceptionTracker.log(e); }
            return pass;
        }
    }

    /**
     * One schedule entry: a weekday in Calendar numbering plus start and end times stored as HHMM
     * integers.
     */
    public class Day {
        private String id;
        /**
         * Calendar.SUNDAY through Calendar.SATURDAY (1 to 7), or 0 for an unrecognised name, which
         * no Calendar weekday equals, so such an entry never matches in getDay.
         */
        private int day;
        private String enabled;
        private int startTime;
        private int endTime;

        /**
         * Fields are read in order inside one try, so a missing key stops the rest: without
         * "enabled", startTime and endTime both stay 0 and the entry can only match at 0000.
         */
        private Day(JSONObject object){
            try {
                id = object.getString("id");
                day = convertStringToDayOfWeek(object.getString("day"));
                enabled = object.getString("enabled");
                startTime = convertTimeToInt(object.getString("startTime"));
                endTime = convertTimeToInt(object.getString("endTime"));
            }catch(Exception  e) { ExceptionTracker.log(e); }
        }

        /**
         * Matches short names case-insensitively, e.g. "Tues" or "TUES" map to Calendar.TUESDAY,
         * but only the exact forms listed; "tue" or "thu" fall to the default and return 0.
         */
        private int convertStringToDayOfWeek(String day) {
            int intDay = 0;

            try {
                switch (day.toLowerCase()) {
                    case "sun":
                        intDay = Calendar.SUNDAY;
                        break;
                    case "mon":
                        intDay = Calendar.MONDAY;
                        break;
                    case "tues":
                        intDay = Calendar.TUESDAY;
                        break;
                    case "wed":
                        intDay = Calendar.WEDNESDAY;
                        break;
                    case "thurs":
                        intDay = Calendar.THURSDAY;
                        break;
                    case "fri":
                        intDay = Calendar.FRIDAY;
                        break;
                    case "sat":
                        intDay = Calendar.SATURDAY;
                        break;
                    default:
                        GeneralInfo.log("unknown day");
                        break;
                }
            }catch(Exception e) { ExceptionTracker.log(e); }
            return intDay;
        }

        /**
         * Turns "HH:MM" into an HHMM integer by gluing the first two colon-separated parts and
         * parsing the result. A string without a colon or with non-digits gives 0.
         */
        private int convertTimeToInt(String time){
            int toIntTime = 0;
            try {
                String[] split = time.split(":");
                // "07:30" becomes "0730" and parses to 730, "17:05:00" becomes 1705 because parts
                // after the second are ignored, and minutes must have two digits, since "14:5"
                // would give 145.
                toIntTime = Integer.parseInt(split[0] + split[1]);
            }catch (Exception  e) { ExceptionTracker.log(e); }

            return toIntTime;
        }

        /**
         * Lists every parsed field for logging; if building the text fails, the exception text is
         * returned instead, so callers always get a string.
         */
        public String toString(){
            String str = "";
            try { str = "Day toString: "
                    + " id: " + id
                    + " day: " + day
                    + " enabled: " + enabled
                    + " startTime: " + startTime
                    + " endTime: " + endTime;
            }catch (Exception e) { ExceptionTracker.log(e); str = "Error toString on day " + e.toString();}
            return str;
        }
    }
}
