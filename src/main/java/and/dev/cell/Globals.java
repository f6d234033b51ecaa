/*
 * Holds process-wide mutable state as static fields: phone-call and headset flags, screen and
 * blocking state, GPS trip counters and the app version. A few helpers derive answers from those
 * fields: whether a headset is present, whether the blocking screen is up, whether an
 * emergency-call grace period is running, and whether a wireless hands-free call is active. Other
 * helpers update related state when a session starts or an override ends.
 */
package and.dev.cell;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import sdk.insert.io.Insert;

public class Globals {

    /**
     * Parsed from text when the class loads; the fleet screen shows it as the version number.
     */
    public static final double version = Double.parseDouble("4.2304");

    /**
     * Incremented on each GPS trip tick; a trip ends once it passes 20.
     */
    public static int lastSawGPS = 0;

    public static String phoneNumber = "";

    // current phone state
    static boolean onPhoneCall = false;

    static boolean onOutgoingCall = false;

    static boolean blockedLastCall = false;

    static boolean overrode = false;
    static boolean override911 = false;
    static boolean onWhitelistApp = false;

    public static boolean isScreenOn;
    static boolean headsetConnectedWired = false;
    static boolean headsetConnectedWireless = false;
    static boolean onIncomingPhoneCall = false;
    static boolean endingPhoneCall = false;

    static boolean blockedApp = false;

    static boolean dontForeground = false;
    static List<String> foregroundActivity = new ArrayList<String>();

    public static boolean moving = false;

    public static String macToSwitchTo;

    static boolean needToDoPolicy = false;

    static long screenOnTime = 0;

    /**
     * Starts outside a trip; in trigger mode 3 the fleet screen shows IN_TRIP against every other
     * state.
     */
    static GpsTripState gpsTripState = GpsTripState.NOT_IN_TRIP;

    static int savedSpeed = 0;

    static boolean blockingOnSimulation = false;

    static int currentBattery;

    enum GpsTripState {
        POTENTIAL_TRIP,
        IN_TRIP,
        NOT_IN_TRIP,
        FB_TRIP,
        POLL_CONTINUOUSLY
    }

    static TriggerInfo connectedTriggerInfo = null;

    static boolean inDemoMode = false;

    static int zeroSpeedCounter = 0;

    /**
     * Compared with 1 and 3 by the GPS trip loop: at most 3 counts as stopped, and values above 1
     * add only half the elapsed time.
     */
    static double lastGPSSpeed = 0;

    static int locationChanges = 0;

    static int activeFBMethod = 0;

    /**
     * Added to the stillness counter on each slow tick while new app data is being recorded.
     */
    static int hadWalkingEvents = 0;

    static String deviceMAC = "";

    static int dockState = 0;

    /**
     * Only logs; the rejected task is dropped and never runs.
     */
    final static RejectedExecutionHandler rejectedExecutionHandler = new RejectedExecutionHandler() {
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            try {
                GeneralInfo.log("execution rejected!!");
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    };

    static boolean isHeadset() {
        boolean retVal = false;
        try {
            if (headsetConnectedWireless || headsetConnectedWired) {
                retVal = true;
            }

            // Detailed logging only at debug level 3 or higher.
            if (Policy.debugBlock >= 3) {
                GeneralInfo.log("retVal: " + retVal + " headsetConnectedWireless:" + headsetConnectedWireless + " headsetConnectedWired:" + headsetConnectedWired);
            }
        } catch (Exception e){
            ExceptionTracker.log(e);
        }

        return retVal;
    }

    static boolean isBlockingScreenUp() {
        try {
            // Either the service's showing flag or a resumed blocking activity counts as the
            // screen being up.
            if (BlockingScreenService.showing || BlockingScreenService.activityResumed) {
               return true;
            }
        } catch (Exception e){
            ExceptionTracker.log(e);
        }

        return false;
    }

    static boolean inActiveSession = false;

    static void setInActiveSession(boolean inSession) {
        try {
            inActiveSession = inSession;
            // Pauses the Insert SDK guides while a session is active and resumes them when it
            // ends.
            if (inActiveSession) {
                Insert.pauseGuides();
            } else {
                Insert.resumeGuides();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * 0 until the first emergency call, which keeps the grace-period check false.
     */
    private static long startedEmergencyCall = 0;

    static void startedEmergencyCall() {
        try {
            startedEmergencyCall = System.currentTimeMillis();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static boolean inManagedState = false;

    private static boolean isOnWirelessHandsFreeCall = false;
    static boolean isOnWirelessHandsfreeCall() {
        boolean retVal = false;
        try {
            if (onPhoneCall) {
                retVal = headsetConnectedWireless;
            }

            // Logs only when the value changes, so frequent polling does not flood the log.
            if (isOnWirelessHandsFreeCall != retVal) {
                isOnWirelessHandsFreeCall = retVal;

                GeneralInfo.log("isOnWirelessHandsFreeCall: " + retVal);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return retVal;
    }

    static boolean inEmergencyCallGracePeriod() {
        try {
            // Compares elapsed milliseconds with the policy grace period; for example, a 30000 ms
            // period and a call 10 s ago gives 10000 < 30000, so the result is true.
            if (System.currentTimeMillis() - startedEmergencyCall < Policy.emergencyCallGracePeriod) {
                return true;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;
    }

    static void checkOverride() {
        try {
            // Acts once per override: it clears both override flags, deactivates fast release and
            // sets allowBlocking back to 1.
            if (overrode) {
                GeneralInfo.log("Removed Override");
                overrode = false;
                FastRelease.setInactive();
                override911 = false;
                Policy.allowBlocking = 1;
            }
        } catch(Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
