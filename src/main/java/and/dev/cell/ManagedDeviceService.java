/*
 * Runs a background Service that, while the device is in the managed state, polls about every half
 * second to find which apps are in the foreground and then blocks, allows or relaunches them.
 * Callers start it through setManaged or setUnmanaged, which deliver intents to onStartCommand;
 * that method hands each action to a single worker thread so the actions run in order. Entering
 * the managed state starts one BlockThread, which holds blockingLock for each pass of its loop and
 * calls initializeManagedState and checkForeground. Foreground detection uses one of several
 * sources (Knox, running tasks, usage events or usage stats), whose results feed the whitelist
 * check. Leaving the managed state clears Globals.inManagedState under the same lock, so the loop
 * ends, exitManagedState undoes the settings and the service stops itself.
 */
package and.dev.cell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telecom.TelecomManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Most state here is shared with the Globals and Policy classes, so the poll loop, the worker
 * thread and other components all read and write the same flags.
 */
public class ManagedDeviceService extends Service {
    static final String ACTION_ENTER_MANAGED_STATE = "and.dev.cell.ACTION_ENTER_MANAGED_STATE";
    static final String ACTION_EXIT_MANAGED_STATE = "and.dev.cell.ACTION_EXIT_MANAGED_STATE";
    static final String ACTION_DO_OVERRIDE = "and.dev.cell.ACTION_DO_OVERRIDE";
    private static final String EXTRA_STOP_SOFT_BLOCKING = "and.dev.cell.EXTRA_STOP_SOFT_BLOCKING";
    /**
     * Last package reported by the usage-stats path; an empty string means none has been seen yet,
     * and "unknown" marks a package that the usage events showed was no longer in the foreground.
     */
    private static String lastUsagePackageName = "";
    /**
     * Foreground packages from the usage-events path, kept between polls as the starting state
     * that new events are applied to.
     */
    private static List<String> lastPackagesUsed = new ArrayList<>();
    /**
     * Start of the next usage query window, in epoch milliseconds; each usage path moves it
     * forward after reading.
     */
    private static long mLastUsageTime = 0;
    /**
     * Last app that checkForeground acted on, so each new blocked app is counted once rather than
     * on every poll.
     */
    private static String lastApplication = "";
    static boolean whitelistAppInForeground = false;  //used to avoid muting/restoring when whitelist app is consecutively used
    ZelloSdk zelloSdk;
    private int consecEmptyStats = 0;
    /**
     * Counts consecutive empty polls while the screen is on; starting at -1 means the first empty
     * poll only raises it to 0.
     */
    private int checkForegroundSkips = -1;
    private UsageStatsManager mUsageStatsManager = null;
    long blockLockingTime = 0;
    /**
     * Set to 1 while a BlockThread owns the poll loop; it is claimed under blockingLock so that
     * only one loop runs at a time.
     */
    private volatile int runningMasterBlockThread = 0;
    /**
     * Held for each pass of the poll loop and while leaving the managed state, so a pass never
     * runs halfway through a state change.
     */
    private final Object blockingLock = new Object();
    /**
     * True only when this service turned Bluetooth off, so disableBluetooth(false) turns it back
     * on only in that case.
     */
    private boolean bluetoothDisabled = false;
    Handler mainUiHandler = null;
    Handler workerHandler = null;

    /**
     * Only queues a start intent; the state change itself happens later on the worker thread
     * inside onStartCommand.
     */
    public static void setManaged(Context _context) {
        try {
            Intent intent = new Intent(_context, ManagedDeviceService.class);
            intent.setAction(ACTION_ENTER_MANAGED_STATE);
            _context.startService(intent);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * stopSoftBlockingOnly reaches setUnmanaged(boolean), where it matters only if the service is
     * already unmanaged, and then only to hide the blocking screen.
     */
    public static void setUnmanaged(Context _context, boolean stopSoftBlockingOnly) {
        try {
            Intent intent = new Intent(_context, ManagedDeviceService.class);
            intent.setAction(ACTION_EXIT_MANAGED_STATE);
            intent.putExtra(EXTRA_STOP_SOFT_BLOCKING, stopSoftBlockingOnly);
            _context.startService(intent);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * Called from BlockThread once per pass while blockingLock is held; reads the foreground list,
     * decides whether it is fully whitelisted, then shows or hides the blocking screen and sets
     * muting to match.
     */
    void checkForeground() {
        try {
            Globals.foregroundActivity = getForegroundActivity();
            if (Policy.debugScreenStates >= 7) {
                GeneralInfo.log("Globals.foregroundActivity: " + Globals.foregroundActivity + " " + Globals.foregroundActivity.size());
            }

            // On the lock screen with both lock-screen policies on, the maps package in the
            // foreground makes the accessibility service press Home.
            if (Globals.isScreenOn && Utils.isLocked(getApplicationContext()) && Policy.blockMapsOnLockScreen && Policy.blockByLockingScreen && Globals.inManagedState && Globals.foregroundActivity.contains("com.google.android.apps.maps"))
                CellAccessibilityService.start(getApplicationContext(), "and.dev.cell.ACTION_PUSH_HOME_BUTTON");

            if (!Globals.foregroundActivity.isEmpty() && Policy.blockAppsOnLockScreen()) {
                CellAccessibilityService.handleAppsOnLockScreen(getApplicationContext(), Globals.foregroundActivity);
            }

            // Overlay and system UI packages can show up next to the real app, so they are removed
            // first; they would otherwise stop the all-whitelisted test from passing.
            if (Globals.foregroundActivity.size() > 1) {  //if we have multiple activities, lets remove some from the list
                //remove overlay apps from the list
                List<String> adjustList = new ArrayList<>(Arrays.asList("com.cleanmaster.mguard", "com.android.systemui", "com.android.incallui", "com.estrongs.android.pop"));
                if (!Policy.dontHandleChatHeads)
                    adjustList.add("com.facebook.orca");
                //if the samsung launcher is showing and the incoming call UI is active we are going
                //to handle the call
                if (Globals.foregroundActivity.contains("com.sec.android.app.launcher") && Globals.foregroundActivity.contains("com.android.incallui")) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                        if (tm != null && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            GeneralInfo.log("showing in call screen because we saw incallui and the launcher");
                            tm.showInCallScreen(true);
                            return;
                        }
                    }
                } else {
                    // Stops stripping packages once only one entry is left, so the list is never
                    // emptied by this filter.
                    for (String s : adjustList) {
                        if (Globals.foregroundActivity.size() == 1)
                            break;
                        // Goes backward so that removing an index does not skip the next entry.
                        for (int i = Globals.foregroundActivity.size() - 1; i > -1; i--) {
                            if (Globals.foregroundActivity.get(i).contains(s))
                                Globals.foregroundActivity.remove(i);
                        }
                    }
                }
            }

            // An empty list may be a brief gap in detection; the decision is held off until four
            // polls in a row come back empty with the screen on, about 2 seconds at the 500 ms
            // loop sleep, and a non-empty poll resets the count.
            if (Globals.foregroundActivity.isEmpty()) {
                //if no foreground then keep checking
                if (Globals.isScreenOn)
                    checkForegroundSkips++;
                if (checkForegroundSkips < 4)  //about every 2 seconds
                    return;
            } else {
                checkForegroundSkips = 0;
            }

            // Any entry from this app's own package counts as allowed further down, and it changes
            // how whitelist matches are counted.
            boolean cellconForeground = false;
            for (String i : Globals.foregroundActivity) {
                if (i.contains("and.dev.cell")) {
                    cellconForeground = true;
                    break;
                }
            }

            // Each foreground entry that matches a whitelist rule adds one; an entry that also
            // contains the rule's nameExclude sets the count to -1, which stops the outer loop and
            // counts as not whitelisted.
            int wlOccurrences = 0; //how many times did whitelist apps occur?
            for (String tmpForeground : Globals.foregroundActivity) {
                if (wlOccurrences == -1) break;
                boolean actionTaken = false;
                for (Policy.CellconApp currapp : Policy.getWhiteListedApps()) {
                    // Patterns shorter than two characters are ignored so that a very short
                    // substring cannot match nearly every package.
                    if (!currapp.nameContains.equals("") && currapp.nameContains.length() > 1 && tmpForeground.contains(currapp.nameContains)) {
                        // While this app is in the foreground, a whitelist match counts only if
                        // the mute policy, or AccessibilityActivity.active, allows it.
                        if ((Policy.dontMuteAudioWhenWhitelistAppInForeground || !cellconForeground || AccessibilityActivity.active)) {
                            actionTaken = true;
                            wlOccurrences++;
                            if (!currapp.nameExclude.equals("") && currapp.nameExclude.length() > 1 && tmpForeground.contains(currapp.nameExclude)) {
                                wlOccurrences = -1;  ///immediately break out of loop
                                actionTaken = true;
                            }
                            break;
                        }
                    }
                }

                // When voice assistants are not blocked, an entry that exactly equals one of the
                // names in the voiceAssistantApps resource array also counts as whitelisted.
                if (!actionTaken && !Policy.getBlockVoiceAssistant() && Arrays.asList(getResources().getStringArray(R.array.voiceAssistantApps)).contains(tmpForeground)) {
                    //is the user attempting to use a voice assistant?
                    wlOccurrences++;
                }


                // Only while a call is ending, an entry whose text appears inside the in-call UI
                // package name, such as exactly that name, is counted.
                if (!actionTaken && Globals.endingPhoneCall && "com.android.incallui".contains(tmpForeground)) {  //the in-call UI may still be showing while a call ends
                    wlOccurrences++;
                }
            }

            boolean onWhitelistApp;

            // The foreground is treated as whitelisted only when every entry counted. For example,
            // ["nav.app", "game.app"] with only nav.app listed gives 1 against a size of 2, which
            // is false. Locking-screen blocking always treats it as not whitelisted.
            if (wlOccurrences > 0) {
                if (Policy.dontMuteAudioWhenWhitelistAppInForeground)
                    whitelistAppInForeground = true;
                if (Policy.blockByLockingScreen)
                    onWhitelistApp = false;
                else
                    onWhitelistApp = wlOccurrences == Globals.foregroundActivity.size();
            } else {
                // An empty list leaves whitelistAppInForeground as it was, so the mute state does
                // not flip during detection gaps.
                if (Globals.foregroundActivity.size() > 0)
                    whitelistAppInForeground = false;
                onWhitelistApp = false;
            }

            if (Globals.isScreenOn)
                TripReport.incrementTotAppTime(5);

            String currentlyActiveApp;
            // With an empty list, currentlyActiveApp becomes "[]", which never equals a real
            // package name.
            if (Globals.foregroundActivity.size() > 0)
                currentlyActiveApp = Globals.foregroundActivity.get(0);
            else
                currentlyActiveApp = Globals.foregroundActivity.toString();

            // Text in the running-task form, such as "ComponentInfo{com.app/com.app.Main}...", is
            // cut down to the package between the first brace and the first slash, giving
            // "com.app"; plain package names have no brace and stay as they are.
            int braceLoc = currentlyActiveApp.indexOf("{");
            int slashLoc = currentlyActiveApp.indexOf("/");
            if (braceLoc != -1 && slashLoc != -1)
                currentlyActiveApp = currentlyActiveApp.substring(braceLoc + 1, slashLoc);

            // A dialer shown first on the lock screen counts as whitelisted even when no whitelist
            // rule matched.
            if (Utils.isLocked(getApplicationContext()) && Globals.foregroundActivity.size() > 0 && Globals.foregroundActivity.get(0).contains("dialer")) {  //a dialer on the lock screen counts as a whitelisted app
                if (!onWhitelistApp) onWhitelistApp = true;
            }

            if (onWhitelistApp || cellconForeground) {
                if (Globals.isScreenOn) TripReport.incrementTotAllowedAppTime(5);
                // This app and the launcher are not recorded in lastApplication, so it keeps the
                // last real app that was used.
                if ((!currentlyActiveApp.contains("and.dev.cell")) && (!currentlyActiveApp.contains("android.app.launcher"))) {
                    if (!lastApplication.equals(currentlyActiveApp)) {
                        lastApplication = currentlyActiveApp;
                    }
                }
            } else {
                if ((!currentlyActiveApp.contains("and.dev.cell")) && (!currentlyActiveApp.contains("android.app.launcher"))) {
                    // The blocked-app count goes up only when the app changes, not on each poll in
                    // which it stays in the foreground.
                    if (!lastApplication.equals(currentlyActiveApp)) {
                        if (Policy.debugScreenStates >= 2) {
                            GeneralInfo.log("blocking on foreground applications: " + currentlyActiveApp);
                        }
                        TripReport.incrementTotAppsBlocked(1);
                        // Globals.onWhitelistApp still holds the previous poll's result here. If
                        // the in-call UI covers a whitelisted app, that app is launched again and
                        // the poll ends before lastApplication or the block state change.
                        if (Build.VERSION.SDK_INT > 20 && currentlyActiveApp.contains("com.android.incallui") && Globals.onWhitelistApp)  //this needs to restore the previously active app if someone calls while they're using a whitelist app
                        {
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(lastApplication);
                            if (launchIntent != null) {
                                GeneralInfo.log("incoming call is foregrounding over a whitelist app... launching: " + lastApplication);
                                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(launchIntent);
                            }

                            if (Globals.isScreenOn) TripReport.incrementTotAllowedAppTime(5);
                            return;
                        }
                        lastApplication = currentlyActiveApp;
                        Globals.blockedApp = true;
                    }
                }
            }

            // Blocking applies only in the managed state and when Globals.dontForeground is clear;
            // launch mode 1 opens the configured app instead of the blocking screen, and does
            // nothing while the device is locked.
            if (!onWhitelistApp && Globals.inManagedState && !Globals.dontForeground) {
                if (Policy.useLaunchMode == 1) {
                    if (!Utils.isLocked(getApplicationContext())) {
                        GeneralInfo.log("launching launchmode app");
                        doLaunchMode();
                    }
                } else {
                    // Sent again on every blocking poll; BlockingScreenService receives the same
                    // show action each time.
                    showBlockingScreen(true);
                }
            } else if (onWhitelistApp && Globals.inManagedState && !(Globals.foregroundActivity.toString().contains("incallui") && Globals.blockedLastCall)) { //check for whitelisted app
                if (Policy.blockTouchInteractionWhitelistApps) {
                    InputOverlay.showInputOverlay(getApplicationContext(), true);
                    CellAccessibilityService.doWorkplanHOS();
                }

                if (KnoxPolicy.shouldUseKnoxKioskMode()) {
                    KnoxMDMService.start(getApplicationContext(), "and.dev.cellACTION_BECOME_LAUNCHER");
                } else if (Globals.isBlockingScreenUp()) {
                    GeneralInfo.log("releasing blocking due to whitelist app in foreground: " + Globals.foregroundActivity);
                    // BlockingScreenService is told that whitelist mode is ready before the hide
                    // request, so it receives both actions in that order.
                    setWhitelistStateReady();
                    showBlockingScreen(false);
                }
            }

            // Stored for the next poll, where the incoming-call relaunch check reads it.
            Globals.onWhitelistApp = onWhitelistApp;

            // Unmutes only when whitelistAppInForeground is set, which happens only under the
            // dontMuteAudioWhenWhitelistAppInForeground policy; in every other case audio stays
            // muted.
            if (Policy.muteAudioAndVibration) {

                if (whitelistAppInForeground) {
                    Utils.shortcutRestoreMute(getApplicationContext());
                } else {
                    Utils.shortcutMute(getApplicationContext());
                }
            }
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }


    /**
     * Makes sure the first usage query window looks back no more than
     * Policy.defaultLastUsageTimeDifference milliseconds, while keeping a more recent time from an
     * earlier run.
     */
    private void initLastUsageTime() {
        try {
            long defaultTime = System.currentTimeMillis() - Policy.defaultLastUsageTimeDifference;
            if (mLastUsageTime < defaultTime)
                mLastUsageTime = defaultTime;
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * Caches the manager on first use; the string key matches Context.USAGE_STATS_SERVICE, and the
     * lint suppression allows a literal key to be passed.
     */
    @SuppressLint("WrongConstant")
    @RequiresApi(21)
    private UsageStatsManager getUsageStatsManager() {
        try {
            if (mUsageStatsManager == null)
                mUsageStatsManager = (UsageStatsManager) getSystemService("usagestats");
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }

        return mUsageStatsManager;
    }

    /**
     * Goes through every event for the package and keeps the result of the last foreground or
     * background event; with no event in the window the answer is false.
     */
    @RequiresApi(21)
    private boolean isPackageInForeground(String packageName) {
        boolean inForeground = false;
        try {
            // The window starts 5 seconds before mLastUsageTime, so an event just before the last
            // recorded time is still seen.
            UsageEvents u = getUsageStatsManager().queryEvents(mLastUsageTime - 5000, System.currentTimeMillis());
            // One Event object is reused, because getNextEvent fills it in place.
            UsageEvents.Event e = new UsageEvents.Event();

            while (u.hasNextEvent()) {
                u.getNextEvent(e);
                if (!e.getPackageName().equals(packageName)) continue;

                switch (e.getEventType()) {
                    case UsageEvents.Event.MOVE_TO_FOREGROUND:
                        inForeground = true;
                        if (Policy.debugScreenStates >= 3)
                            GeneralInfo.log(packageName + " in foreground");
                        break;
                    case UsageEvents.Event.MOVE_TO_BACKGROUND:
                        inForeground = false;
                        if (Policy.debugScreenStates >= 3)
                            GeneralInfo.log(packageName + " in background");
                        break;
                }
            }
            if (Policy.debugScreenStates >= 7)
                GeneralInfo.log("inForeground: " + inForeground);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
        return inForeground;
    }

    private void setWhitelistStateReady() {
        try {
            BlockingScreenService.setWhitelistReady(this);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }


    /**
     * If the configured package has no launch intent, launch mode is turned off for the whole
     * policy, and later polls use the blocking screen.
     */
    private void doLaunchMode() {
        try {
            Intent launch = getPackageManager().getLaunchIntentForPackage(Policy.launchString);
            if (launch != null) {
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch);
            } else {
                GeneralInfo.log("no intent to launch package... reverting to normal blocking");
                Policy.useLaunchMode = 0;
            }
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /*
    * Picks the foreground detection method: Knox, the running tasks before Lollipop,
    * or usage statistics from Lollipop on.
    * */
    private List<String> getForegroundActivity() {
        List<String> tmpListString = new ArrayList<>();
        try {
            if (KnoxPolicy.shouldUseKnoxForegroundDetection(getApplicationContext()))
                return getForegroundAppsWithKnox();
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return getForegroundAppsClassic();
            else {  //current version is only >= lollipop
                // The return value is ignored; the usageEventsForegroundDetection flag read next
                // picks which usage path runs.
                Policy.shouldUseUsageStatisticsForegroundDetection(getApplicationContext());
                if (Policy.usageEventsForegroundDetection)
                    return getForegroundAppsWithUsageEvents();
                else
                    return getForegroundAppsWithUsage();
            }

        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
        return tmpListString;
    }

    /**
     * Returns the current Globals.foregroundActivity list object itself, so on this path the list
     * checkForeground assigns is the same one it already had and is filtering.
     */
    private List<String> getForegroundAppsWithKnox() {
        try {
            return Globals.foregroundActivity;
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
        return new ArrayList<>();
    }

    @SuppressLint("NewApi")
    private List<String> getForegroundAppsClassic() {
        final List<String> tmpListString = new ArrayList<>();
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                // Only the top task is asked for. An empty result throws on get(0) and is logged,
                // which leaves the list empty.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                // A connecting call from the googlevoice activity is reported as the in-call UI,
                // so the call rules in checkForeground apply to it.
                if (taskInfo.get(0).baseActivity.toString().contains("googlevoice.CallConnectingActivity"))
                    tmpListString.add("com.android.incallui");
                else
                    tmpListString.add(taskInfo.get(0).baseActivity.toString() + taskInfo.get(0).topActivity.toString());
            }
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
        return tmpListString;
    }

    /*
    * Tracks the foreground packages from the usage events since the last check.
    * */
    @RequiresApi(21)
    private List<String> getForegroundAppsWithUsageEvents() {
        // Locks this service so two callers cannot apply events to lastPackagesUsed and
        // mLastUsageTime at the same time.
        synchronized (this) {
            List<String> tmpListString = new ArrayList<>();
            try {
                final long currentTime = System.currentTimeMillis();
                // Starts from a copy of last poll's list and applies only the new events, so apps
                // that stay in the foreground without new events stay in the list.
                List<String> packagesInForeground = new ArrayList<>(lastPackagesUsed);  //this is the "base" state
                if (getUsageStatsManager() != null) {
                    UsageEvents u = getUsageStatsManager().queryEvents(mLastUsageTime, currentTime);
                    while (u.hasNextEvent()) {
                        UsageEvents.Event e = new UsageEvents.Event();
                        if (u.getNextEvent(e)) {
                            if (Policy.debugScreenStates >= 6)
                                GeneralInfo.log("getforegroundevent: " + eventToString(e));
                            if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                                addPackage(e.getPackageName(), packagesInForeground);
                            else if (e.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND)
                                removePackage(e.getPackageName(), packagesInForeground);
                        }
                        // Sets the next window start to the newest event's timestamp. That event
                        // can show up again next time, which does no harm because adding is
                        // de-duplicated and removing is repeatable.
                        if (!u.hasNextEvent()) mLastUsageTime = e.getTimeStamp();
                    }


                    if (!packagesInForeground.isEmpty()) {
                        // Names are mapped only after all events are applied, so the background
                        // events above match the raw package names.
                        adjustPackageNames(packagesInForeground);
                        // A result that contains android_os is not stored, so the saved state
                        // stays at the last real app list when system UI or the android package is
                        // in front.
                        if (!lastPackagesUsed.equals(packagesInForeground) && !packagesInForeground.contains("android_os"))  //avoid updating if no changes or if there is an important "android_os" in foreground
                            lastPackagesUsed = packagesInForeground;
                    }

                    // An empty stored list returns a new empty list, which checkForeground treats
                    // as a gap in detection.
                    if (!lastPackagesUsed.isEmpty())
                        tmpListString = lastPackagesUsed;
                    if (Policy.debugBlocking >= 6)
                        GeneralInfo.log("app in foreground: " + lastPackagesUsed);
                } else {
                    GeneralInfo.log(30000L, "usage is null");
                }
            } catch (Exception ex) {
                ExceptionTracker.log(ex);
            }
            return tmpListString;
        }
    }

    /**
     * Keeps the list free of duplicates, so a replayed foreground event adds nothing.
     */
    private void addPackage(@NonNull String eventPackageName, List<String> currentForegroundPackages) {
        try {
            if (!currentForegroundPackages.contains(eventPackageName))
                currentForegroundPackages.add(eventPackageName);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * Removes every copy of the package, not just the first one.
     */
    private void removePackage(@NonNull String eventPackageName, List<String> currentForegroundPackages) {
        try {
            Iterator<String> i = currentForegroundPackages.iterator();
            while (i.hasNext()) {
                String tmpPackageName = i.next();
                if (tmpPackageName.equals(eventPackageName)) {
                    i.remove();
                }
            }
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    private void adjustPackageNames(List<String> currentForegroundPackages) {
        try {
            for (int i = 0; i < currentForegroundPackages.size(); i++) {
                currentForegroundPackages.set(i, adjustPackageName(currentForegroundPackages.get(i)));
            }
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * Maps package names to the group labels that checkForeground sees; for example
     * "com.android.systemui" becomes "android_os" and "com.google.android.gms" becomes
     * "systemalertdialog". Other names are returned as they are.
     */
    private String adjustPackageName(String packageNameToAdjust) {
        try {
            switch (packageNameToAdjust) {
                case "com.google.android.packageinstaller":
                case "com.google.android.gms":
                    packageNameToAdjust = "systemalertdialog";
                    break;
                case "android":
                case "com.android.systemui":
                    packageNameToAdjust = "android_os";  //a general catch all
                    break;
            }
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
        return packageNameToAdjust;
    }

    /*
    * Takes the most recently used package from the usage stats since the last check.
    * */
    @RequiresApi(21)
    private List<String> getForegroundAppsWithUsage() {
        List<String> currentExecPackage = new ArrayList<>();
        try {
            final long currentTime = System.currentTimeMillis();

            List<UsageStats> stats = getUsageStatsManager()
                    .queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                            mLastUsageTime, currentTime);
            long mostRecentUsed = 0;

            String mostRecentUsage = "";
            // An empty stats result keeps the previous package. With doubleCheckUsageForeground
            // set, on the second empty poll in a row that package is checked against usage events
            // and set to "unknown" if it has left the foreground.
            if (stats.size() == 0) {
                if (Policy.debugScreenStates >= 6)
                    GeneralInfo.log("usage stats empty!");
                if (Policy.doubleCheckUsageForeground) {
                    if (++consecEmptyStats > 1) {
                        if (!lastUsagePackageName.equals("") && !isPackageInForeground(lastUsagePackageName))
                            lastUsagePackageName = "unknown";  //nothing active = unknown
                    }
                }
            } else {
                consecEmptyStats = 0;
                // Picks the package with the latest lastTimeUsed; on a tie, the first one in the
                // list wins because the comparison is strict.
                for (UsageStats stat : stats) {
                    long time = stat.getLastTimeUsed();
                    if (time > mostRecentUsed) {
                        mostRecentUsed = time;
                        mostRecentUsage = stat.getPackageName();
                    }
                }
                // The next query starts at the newest use time, so a package with no new use drops
                // out of later results.
                mLastUsageTime = mostRecentUsed;

                // A repeat of the same package is checked again against usage events, so an app
                // that went to the background is not reported forever.
                if (Policy.doubleCheckUsageForeground && mostRecentUsage.equals(lastUsagePackageName) && !isPackageInForeground(lastUsagePackageName)) {
                    mostRecentUsage = "unknown";
                }

                // Unlike adjustPackageName, this mapping does not include "com.android.systemui".
                switch (mostRecentUsage) {
                    case "com.google.android.packageinstaller":
                    case "com.google.android.gms":
                        mostRecentUsage = "systemalertdialog";
                        break;
                    case "android":
                        mostRecentUsage = "android_os";
                        break;
                }

                // android_os is never stored, so the last real app is still reported while the
                // system is in front.
                if (!lastUsagePackageName.equals(mostRecentUsage) && !mostRecentUsage.equals("android_os"))
                    lastUsagePackageName = mostRecentUsage;
            }

            if (!lastUsagePackageName.equals(""))
                currentExecPackage.add(lastUsagePackageName);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
        return currentExecPackage;
    }

    @RequiresApi(21)
    private String eventToString(UsageEvents.Event e) {
        String tmpString = "";
        try {
            tmpString = "eventPackageName: " + e.getPackageName() + " eventType: " + e.getEventType() + " eventTime: " + new Date(e.getTimeStamp()) + " className: " + e.getClassName();
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
        return tmpString;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Policy.debugMisc >= 5)
            GeneralInfo.log("onCreate " + this);
    }

    /**
     * Turns off blocking through Policy.allowBlocking and then queues an exit intent, so leaving
     * the managed state still goes through onStartCommand and the worker thread.
     */
    private void doOverride() {
        try {
            GeneralInfo.log("doing override!");
            Globals.overrode = true;
            Policy.allowBlocking = 0;
            setUnmanaged(getApplicationContext(), false);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Only actions that are present are handled; a null action returns START_STICKY with
            // no work queued.
            final String action = intent.getAction();
            if (action == null) {
                return START_STICKY;
            } else
            if (Policy.debugMisc >= 5)
                GeneralInfo.log(this + " onStartCommand " + intent.getAction());

            // Runs each action on the single worker thread, so the actions are handled one at a
            // time in the order they arrive, away from the main thread.
            runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        switch (action) {
                            case ACTION_ENTER_MANAGED_STATE:
                                // A quick check to skip starting a thread; BlockThread itself
                                // claims the flag under blockingLock, so if two threads race, only
                                // one runs the loop.
                                if (runningMasterBlockThread == 0)
                                    new BlockThread().start();
                                break;
                            case ACTION_EXIT_MANAGED_STATE: {
                                boolean justSoftBlocking = intent.getBooleanExtra(EXTRA_STOP_SOFT_BLOCKING, false);
                                // Calls the instance method, not the static one, which would only
                                // queue another intent.
                                setUnmanaged(justSoftBlocking);
                                break;
                            }
                            case ACTION_DO_OVERRIDE:
                                doOverride();
                                break;

                        }
                    } catch (Exception ex) {
                        ExceptionTracker.log(ex);
                    }
                }
            });


            return START_STICKY;
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (Policy.debugMisc >= 5)
                GeneralInfo.log("onDestroy " + this);

            // If the service is destroyed while still managed, the state is cleared so the poll
            // loop ends and exitManagedState runs on its thread.
            if (Globals.inManagedState)
                setUnmanaged(false);

            if (mainUiHandler != null)
                mainUiHandler.removeCallbacksAndMessages(null);

            // quitSafely lets messages that are already due run, then stops the worker thread;
            // messages posted later are dropped.
            if (workerHandler != null)
                workerHandler.getLooper().quitSafely();

        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
        super.onDestroy();
    }

    /**
     * When already unmanaged, this only hides the screen (if asked) and stops the service.
     * Otherwise it clears the managed flag under blockingLock, so it waits for the current poll
     * pass to finish, and the BlockThread then runs exitManagedState and stopSelf.
     */
    private void setUnmanaged(boolean justSoftBlocking) {
        try {
            if (!Globals.inManagedState) {
                if (justSoftBlocking)
                    showBlockingScreen(false);

                stopSelf();
                return;
            }
            synchronized (blockingLock) {
                Globals.inManagedState = false;
                GeneralInfo.log("Called stop Blocking... speed: " + Globals.savedSpeed);
                if (Globals.blockingOnSimulation)
                    Globals.blockingOnSimulation = false;

                if (Policy.muteAudioAndVibration)
                    Utils.shortcutRestoreMute(getApplicationContext());

                if (Policy.debugBlocking >= 1)
                    GeneralInfo.log("Stopped Blocking");

                if (Policy.blockTouchInteractionWhitelistApps)
                    InputOverlay.showInputOverlay(getApplicationContext(), false);

                showBlockingScreen(false);

                if (Policy.showBlockedCalls == 1) {
                    GeneralInfo.log("Show blocking call notifications");
                    new CellNotification(getApplicationContext()).showBlockedCalls();
                }
            }
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * Returns the later of the two times.
     */
    private long getBlockLockingTime() {
        if (blockLockingTime > Globals.screenOnTime)
            return blockLockingTime;
        return Globals.screenOnTime;
    }

    /**
     * Sends a show or hide action to BlockingScreenService; the two actions differ only by name,
     * and that service owns the screen itself.
     */
    private void showBlockingScreen(boolean showBlockingScreen) {
        try {
            Intent intent = new Intent(getApplicationContext(), BlockingScreenService.class);
            if (showBlockingScreen)
                intent.setAction("and.dev.cell.ACTION_SHOW_BLOCKINGSCREEN");
            else
                intent.setAction("and.dev.cell.ACTION_HIDE_BLOCKINGSCREEN");
            startService(intent);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * Called on every poll pass while unapproved apps are blocked, so each step here is repeated
     * about every half second and must not break when done again.
     */
    private void initializeManagedState() {
        try {
            if (!Globals.onPhoneCall && !Policy.dontPullUpShade && Globals.inManagedState)
                Utils.hideStatusBar(this);

            // Closes any open notification shade or system dialog on every pass.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            if (KnoxPolicy.shouldUseKnoxKioskMode())
                KnoxMDMService.setKioskMode(this, true);

            // From API 23 on, do-not-disturb is always turned on here; earlier versions silence
            // notifications only if a policy asks for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                DoNotDisturbService.toggleDND(getApplicationContext(), true);
            else {
                if (Policy.silenceNotifications || Policy.doNotDisturb == 1)
                    Utils.silenceNotifications(getApplicationContext(), true);
            }

            if (Policy.silenceMedia)
                Utils.silenceMedia(getApplicationContext(), true);

            if (Policy.disableBluetooth)
                disableBluetooth(true);

            if (Policy.zelloBlockOutgoing || Policy.zelloKeepAvailable || Policy.zelloKeepBusy) {
                // The SDK object is built on the main thread; zelloSdk stays null until that
                // posted task runs.
                if (zelloSdk == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            zelloSdk = new ZelloSdk(getApplicationContext());
                            // Keep-busy wins over keep-available when both policies are set.
                            if (Policy.zelloKeepBusy)
                                zelloSdk.setKeepBusy(true);
                            else if (Policy.zelloKeepAvailable)
                                zelloSdk.setKeepAvailable(true);

                            zelloSdk.setBlockOutgoing(Policy.zelloBlockOutgoing);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * Creates the main-thread Handler the first time it is needed; onDestroy removes anything
     * still queued on it.
     */
    private void runOnUiThread(Runnable runnable) {
        try {
            if (mainUiHandler == null)
                mainUiHandler = new Handler(getMainLooper());
            mainUiHandler.post(runnable);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * Starts one HandlerThread the first time it is needed and reuses it, so all posted actions
     * run one after another on it.
     */
    private void runOnWorkerThread(Runnable runnable) {
        try {
            if (workerHandler == null) {
                HandlerThread ht = new HandlerThread(this + "worker");
                ht.start();
                workerHandler = new Handler(ht.getLooper());
            }
            workerHandler.post(runnable);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * Runs once when the poll loop ends, on the BlockThread, and undoes the settings from
     * initializeManagedState; the local broadcast tells in-app listeners that the managed state
     * has ended.
     */
    private void exitManagedState() {
        try {
            if (KnoxPolicy.shouldUseKnoxKioskMode())
                KnoxMDMService.setKioskMode(this, false);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_EXIT_MANAGED_STATE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DoNotDisturbService.toggleDND(getApplicationContext(), false);
            } else {
                if (Policy.silenceNotifications || Policy.doNotDisturb == 1)
                    Utils.silenceNotifications(getApplicationContext(), false);
            }

            if (Policy.silenceMedia)
                Utils.silenceMedia(getApplicationContext(), false);

            if (Policy.disableBluetooth)
                disableBluetooth(false);

            // Releases the SDK and sets the field to null, so a later managed session builds a new
            // one.
            if (zelloSdk != null) {
                zelloSdk.finish();
                zelloSdk = null;
            }
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * true turns Bluetooth off only if it is on, and records that this service did it; false turns
     * it back on only if this service turned it off and it is still off, which leaves a user's own
     * choice alone.
     */
    private void disableBluetooth(boolean value) {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (value) {
                if (!mBluetoothAdapter.isEnabled())
                    return;

                GeneralInfo.log("disabling bluetooth");

                mBluetoothAdapter.disable();
                bluetoothDisabled = true;
            } else {
                GeneralInfo.log("inside disableBluetooth(false): bluetoothDisabled: " + bluetoothDisabled + " mBtAdapter.isEnabled():" + mBluetoothAdapter.isEnabled());
                if (bluetoothDisabled && !mBluetoothAdapter.isEnabled()) {
                    GeneralInfo.log("enabling bluetooth");
                    mBluetoothAdapter.enable();
                    bluetoothDisabled = false;
                }
            }
        }catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * Owns the managed-state poll loop; the one thread that claims runningMasterBlockThread runs
     * it, and the thread ends the session when Globals.inManagedState goes false.
     */
    private class BlockThread extends Thread {
        public void run() {
            boolean claimed;
            synchronized (blockingLock) {
                claimed = runningMasterBlockThread == 0;
                if (claimed)
                    runningMasterBlockThread = 1;
            }
            // A thread that loses the claim does nothing and ends, leaving the running loop as it
            // is.
            if (claimed) {
                try {
                    GeneralInfo.log("START BLOCKING");

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_ENTER_MANAGED_STATE));
                    initLastUsageTime();

                    // The flag is checked again inside the lock, because setUnmanaged may clear it
                    // while this thread waits for the lock.
                    while (Globals.inManagedState) {
                        synchronized (blockingLock) {
                            if (Globals.inManagedState) {  //just to verify it was not flipped off while I was in the lock
                                if (Policy.getBlockUnapprovedApps() == 1) {
                                    initializeManagedState();

                                    // During an emergency-call grace period the screen is hidden
                                    // instead of checked, when the dialer is blocked or the device
                                    // is not a phone.
                                    if (Globals.inEmergencyCallGracePeriod() && (Policy.getBlockPhoneDialer() == 1 || !Utils.isPhone(getApplicationContext()))) {
                                        showBlockingScreen(false);
                                    } else {
                                        checkForeground();
                                    }
                                } else {
                                    // When the policy does not block unapproved apps, the screen
                                    // stays hidden and, from API 23 on, do-not-disturb is turned
                                    // off.
                                    showBlockingScreen(false);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        DoNotDisturbService.toggleDND(getApplicationContext(), false);
                                }

                                if (Globals.isScreenOn)
                                    TripReport.incrementTotUnlockedTime(5);

                                if (Globals.onPhoneCall) {
                                    TripReport.incrementTotTalkTime(5);
                                    if (Globals.isOnWirelessHandsfreeCall())
                                        TripReport.incrementTotHandsFreeTime(5);
                                }
                            }
                        }
                        // Sleeps outside the lock so setUnmanaged can get it between passes; the
                        // flag check skips the sleep once the state has been cleared.
                        if (Globals.inManagedState)
                            sleep(500L);
                    }
                } catch (Exception ex) {
                    ExceptionTracker.log(ex);
                }
                GeneralInfo.log("STOP BLOCKING");
                exitManagedState();
                // The flag is cleared only after cleanup, so a new BlockThread cannot start while
                // exitManagedState is still running.
                runningMasterBlockThread = 0;
                stopSelf();
            }
        }
    }
}
