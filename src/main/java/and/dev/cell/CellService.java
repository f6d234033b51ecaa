/*
 * Android foreground service that coordinates vehicle trips: it starts and ends trips, switches
 * device blocking on and off, and keeps alarm-driven housekeeping running. onCreate starts the
 * foreground notification and runs serviceON on a separate thread. Every start-command intent is
 * queued on one worker HandlerThread and dispatched by action. ACTION_PREFS_LOADED runs
 * prefsAreLoaded, which arms the one-minute repeating alarm and the self-rescheduling RunSanity
 * timer. Each trip start stores the trip in mSession and registers a one-shot local
 * ACTION_TRIP_END listener whose endSession undoes blocking, sends the report and may switch to a
 * new trigger. State is shared through static Globals and Policy fields and the static service
 * reference.
 */
package and.dev.cell;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Foreground service that starts and ends trips and switches blocking on and off.
 *
 * @see ServerCommunication
 * @see Policy
 */

@SuppressLint("Override")
public class CellService extends Service {

    /**
     * TRIGGER_ACCEL makes onStartCommand run a device search scan of Policy.maxScanLength
     * milliseconds. When EXTRA_SIMULATION is true on a BLOCK intent, the blocking is marked as
     * simulated.
     */
    public static final String TRIGGER_ACCEL = "and.dev.cell.TRIGGER_ACCEL";
    public static final String EXTRA_SIMULATION = "and.dev.cell.EXTRA_SIMULATION";

    /**
     * onStartCommand answers UNBLOCK by releasing managed state through doStopBlockWindow.
     */
    public static final String UNBLOCK = "and.dev.cell.UNBLOCK";

    /**
     * BLOCK enters managed state through blockOnStartCommand, and only if it is not already
     * active. It also stamps lastProcessNameSpeedCheck, which starts the 90-second window that
     * nameSpeedCheck watches.
     */
    public static final String BLOCK = "and.dev.cell.BLOCK";
    /**
     * These package-private names are consumed by onStartCommand, except ACTION_TRIP_END, which is
     * only the local-broadcast filter in listenForSessionEnd. The EXTRA_ names are read from those
     * intents, including the trip-end intent in endSession.
     */
    static final String ACTION_LAST_PROCESS_NAME_SPEED_CHECK = "and.dev.cell.ACTION_LAST_PROCESS_NAME_SPEED_CHECK";
    static final String ACTION_LAST_BT_CONNECTED = "and.dev.cell.ACTION_LAST_BT_CONNECTED";
    static final String ACTION_DEVICE_SEARCH = "and.dev.cell.ACTION_DEVICE_SEARCH";
    static final String ACTION_ADD_POTENTIAL_GPS_SECONDS = "and.dev.cell.ACTION_ADD_POTENTIAL_GPS_SECONDS";
    static final String ACTION_TRIP_END = "and.dev.cell.ACTION_TRIP_END";
    static final String ACTION_CHECK_PERMISSIONS = "and.dev.cell.ACTION_CHECK_PERMISSIONS";
    /**
     * When EXTRA_SCAN_LENGTH is missing, the scan length defaults to 20000. When EXTRA_CONFIDENCE
     * is missing, the confidence defaults to 100.
     */
    static final String EXTRA_SCAN_LENGTH = "and.dev.cell.EXTRA_SCAN_LENGTH";
    static final String EXTRA_CONFIDENCE = "and.dev.cell.EXTRA_CONFIDENCE";
    static final String ACTION_CHECK_OVERRIDE = "and.dev.cell.ACTION_CHECK_OVERRIDE";
    static final String EXTRA_POTENTIAL_GPS_SECONDS = "and.dev.cell.EXTRA_POTENTIAL_GPS_SECONDS";
    static final String ACTION_RUN_LOOP_ISSUE = "and.dev.cell.ACTION_RUN_LOOP_ISSUE";
    static final String ACTION_REPEATING_ALARM = "and.dev.cell.ACTION_REPEATING_ALARM";
    static final String ACTION_PROCESS_NAME_SPEED = "and.dev.cell.ACTION_PROCESS_NAME_SPEED";
    static final String EXTRA_BT_FRIENDLY_NAME = "and.dev.cell.EXTRA_BT_FRIENDLY_NAME";
    static final String ACTION_START_GPS_TRIP = "and.dev.cell.ACTION_START_GPS_TRIP";
    static final String ACTION_START_POTENTIAL_GPS_TRIP = "and.dev.cell.ACTION_START_POTENTIAL_GPS_TRIP";
    static final String ACTION_START_DRIVE_ID = "and.dev.cell.ACTION_START_DRIVE_ID";
    static final String ACTION_START_BULK_PHONE = "and.dev.cell.ACTION_START_BULK_PHONE";
    static final String ACTION_STOP_BULK_PHONE = "and.dev.cell.ACTION_STOP_BULK_PHONE";
    static final String ACTION_START_CLASSIC_BLUETOOTH_TRIP = "and.dev.cell.ACTION_START_CLASSIC_BLUETOOTH_TRIP";
    static final String ACTION_PREFS_LOADED = "and.dev.cell.ACTION_PREFS_LOADED";
    static final String ACTION_HALVE_LAST_DUD_CONFIDENCE = "and.dev.cell.ACTION_HALVE_LAST_DUD_CONFIDENCE";
    static final String ACTION_START_BLE_TRIP = "and.dev.cell.ACTION_START_BLE_TRIP";
    static final String ACTION_POLL_GPS_CONTINUOUSLY = "and.dev.cell.ACTION_POLL_GPS_CONTINUOUSLY";
    static final String EXTRA_TRIGGER_INFO = "and.dev.cell.EXTRA_TRIGGER_INFO";
    static final String EXTRA_DUD_CONFIDENCE = "and.dev.cell.EXTRA_DUD_CONFIDENCE";
    static final boolean appOnlyBatteryDeskTest = false;
    static final String connectionDomain = "phones.example";
    /**
     * Interval in milliseconds (one minute) passed to AlarmManager.setRepeating for
     * RepeatingAlarmReceiver, both in prefsAreLoaded and when RunSanity re-arms the alarm.
     */
    static final int alarmRate = 60000;
    static boolean ranBootActivity = true;
    /**
     * repeatingAlarm increments both counters once per alarm. When policyLoops exceeds
     * updateFrequency, a policy fetch is requested. needSendReport sets policyLoops to
     * updateFrequency, and onDestroy may set it to three times that, so the next alarm crosses the
     * threshold. Example: with 180, policyLoops becomes 180, then 181 on the next alarm, which is
     * greater than 180, so doPolicyNow runs.
     */
    public static volatile int debugLoops = 0;
    public static volatile int policyLoops = 0;
    static volatile int updateFrequency = 180;
    static int callState = 0;
    /**
     * Every repeating alarm resets this to 0, and every RunSanity run increments it. It therefore
     * counts sanity periods since the last alarm and normally stays at 0 or 1.
     */
    public static final AtomicInteger commLoops = new AtomicInteger();
    /**
     * connectedToTrigger sets both flags from the character at index 14 of the trigger name.
     * endSession clears isHeavyMachineryTrip, but isOnPremise keeps its last value.
     */
    public static boolean isHeavyMachineryTrip = false;
    public static boolean isOnPremise = false;
    /**
     * onCreate sets this static reference to the running instance. onDestroy clears it only when
     * Policy.exitGracefully is set. startDriveId, the text-to-speech calls and RunSanity read it.
     */
    public static CellService service;

    /**
     * Delay in milliseconds (100 seconds) before each RunSanity run. Each run schedules the next
     * one.
     */
    private final long sanityTime = 100000;
    /**
     * Wall-clock milliseconds of the last Bluetooth keep-alive. checkBTConnectedTimer treats a gap
     * of more than five minutes as a lost connection.
     */
    long lastBTConnected;
    /**
     * resetTripVariables sets this to 1 when a trigger trip starts. needSendReport and endSession
     * set it back to 0.
     */
    volatile int tempConnected;
    boolean wasFreshInstall;
    private volatile BlockDriveIDThread bDriveThread = null;
    private Timer sanityTimer = null;
    private Handler mainThreadHandler = null;
    private Handler workerHandler = null;
    private final ScreenReceiver screenReceiver = new ScreenReceiver();
    private ShutdownReceiver shutdownReceiver = new ShutdownReceiver();
    private final BroadcastReceiver mBatInfoReceiver = new BatteryReceiver();
    /**
     * 0 until onDestroy first logs the disable record, after which it is 1. This keeps the record
     * to one per service instance.
     */
    private volatile int triggredDisable = 0;
    /**
     * 1 means a trip report is owed. startGpsTrip sets it, checkBTConnectedTimer uses it to decide
     * whether to report, and needSendReport(double) always clears it at the end.
     */
    volatile int needSendReport = 0;
    /**
     * appRestarted loads this from preferences and reports it to the server.
     */
    private final AtomicInteger numBulkDevices = new AtomicInteger();
    /**
     * setUpFBMethod saves the three Policy values here before overriding them. shutDownFBMethod
     * restores them.
     */
    private int savedFBrecordNewAppData = 0;
    private int savedFBrecordNewAppDataRate = 0;
    private int savedFBwalkunblock = 0;
    long serviceOnTime = 0;
    /**
     * 1 while a trip connection is active. setConnected also passes the value to the session
     * starter; serviceON writes 0 directly.
     */
    public volatile int connected = 0;
    private BulkPhoneThread bulkPhoneThread = null;
    NewLocationListener mLocationListener = null;
    SessionStarter mSessionStarter;
    Session mSession = null;
    private BluetoothAdapter mBtAdapter;
    /**
     * startPotentialGpsTrip ignores any confidence below this threshold. endSession sets it from
     * EXTRA_DUD_CONFIDENCE (default 100), ACTION_HALVE_LAST_DUD_CONFIDENCE halves it, and a real
     * GPS trip resets it to 0. Example: at 100, a confidence of 80 is ignored; after one halving
     * to 50, 80 passes.
     */
    private int lastDudVechicleConfidence = 0;
    /**
     * Counts repeating alarms since uptime was last saved.
     */
    private int loopsSinceSave = 0;
    /**
     * onDestroy sets this first, so serviceON, which is started on its own thread, returns early
     * if destruction won the race. Both methods are synchronized on this instance.
     */
    private boolean beingDestroyed;
    /**
     * Millisecond timestamp refreshed by BLOCK and ACTION_LAST_PROCESS_NAME_SPEED_CHECK.
     * nameSpeedCheck forces blocking off when it is more than 90 seconds old; 0 disables that
     * check.
     */
    public volatile long lastProcessNameSpeedCheck = 0;
    private TruceTelephony truceTelephony;
    private BroadcastReceiver dockingStateChangedReceiver;
    FBTripThread mFBTripThread = null;
    private BroadcastReceiver mPackageInstallReceiver;
    /**
     * Non-null from registration in listenForSessionEnd until its onReceive fires. As a result,
     * several trip starts within one session register only one listener.
     */
    private BroadcastReceiver tripEndListener;

    /**
     * Replaces mSessionStarter with the SessionStarter that matches Policy.newTriggerMode when needed
     * and returns mSessionStarter
     */
    SessionStarter getSessionStarter() {
        try {
            // Trigger mode 0 selects classic Bluetooth, 1 selects BLE, 3 selects app-only, and any
            // other value selects the non-session starter. The old starter is disposed before it
            // is replaced, so only one stays live. Case 3 needs no null test because instanceof is
            // false for null.
            switch (Policy.newTriggerMode) {
                case 0:
                    if (mSessionStarter == null || !(mSessionStarter instanceof ClassicBluetoothSessionStarter)) {
                        if (mSessionStarter != null) {
                            mSessionStarter.dispose();
                        }
                        mSessionStarter = new ClassicBluetoothSessionStarter(getApplicationContext());
                    }
                    break;
                case 1:
                    if (mSessionStarter == null || !(mSessionStarter instanceof BLESessionStarter)) {
                        if (mSessionStarter != null) {
                            mSessionStarter.dispose();
                        }
                        mSessionStarter = new BLESessionStarter(getApplicationContext());
                    }
                    break;
                case 3:
                    if (!(mSessionStarter instanceof AppOnlySessionStarter)) {
                        if (mSessionStarter != null) {
                            mSessionStarter.dispose();
                        }
                        mSessionStarter = new AppOnlySessionStarter(getApplicationContext());
                    }
                    break;
                default:
                    if (mSessionStarter == null || !(mSessionStarter instanceof NonSessionStarter)) {
                        if (mSessionStarter != null) {
                            mSessionStarter.dispose();
                        }
                        mSessionStarter = new NonSessionStarter(getApplicationContext());
                    }
                    break;
            }
        } catch (Exception e) {
            // On an exception, mSessionStarter is returned as it stood when the exception was
            // thrown.
            ExceptionTracker.log(e);
        }

        return mSessionStarter;
    }

    /**
     * Runs on a new thread. It records the target MAC in Globals.macToSwitchTo for the duration of
     * the switch, broadcasts a BLE disconnect, and sets Globals.deviceMAC to the first 12
     * characters of the trigger name. It then starts the new trip through connectedToTrigger. A
     * name shorter than 12 characters throws, the exception is logged, and the switch stops before
     * connecting.
     */
    @TargetApi(18)
    private void switchToTrigger(final TriggerInfo triggerInfo) {
        try {
            new Thread() {

                @Override
                public void run() {
                    try {
                        GeneralInfo.log("[rssi] switching to trigger " + triggerInfo.getName());
                        Globals.macToSwitchTo = triggerInfo.getMac();
                        if (mSession != null) {
                            mSession.switchToTrigger();
                        }
                        disconnectBleDevice();
                        Globals.deviceMAC = triggerInfo.getName().substring(0, 12);
                        connectedToTrigger(triggerInfo);
                        Globals.macToSwitchTo = null;
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            }.start();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * onStartCommand runs on the main thread. It only posts the work to the single worker
     * HandlerThread, so intents are handled one at a time in arrival order. START_STICKY asks the
     * system to restart the service after it is killed, possibly with a null intent, which the
     * null check below ignores.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            runOnWorkerThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (Policy.debugBlocking >= 1) GeneralInfo.log("onStartCommand: " + intent);
                        if (intent != null) {
                            String action = intent.getAction();
                            if (action != null) {

                                // Actions are spread over two switch statements. Each action
                                // string appears in only one of them, so at most one branch runs,
                                // and unknown actions do nothing.
                                switch (action) {

                                    case BLOCK:
                                        // The simulation flag and FastRelease check are applied
                                        // before blockOnStartCommand, so the block that follows is
                                        // already marked as simulated.
                                        if (intent.getBooleanExtra(CellService.EXTRA_SIMULATION, false)) {
                                            Globals.blockingOnSimulation = true;
                                            FastRelease.check(getApplicationContext());
                                        }
                                        blockOnStartCommand();
                                        lastProcessNameSpeedCheck = new Date().getTime();
                                        break;

                                    case UNBLOCK:
                                        doStopBlockWindow();
                                        break;

                                    case TRIGGER_ACCEL:
                                        getSessionStarter().deviceSearchScan(Policy.maxScanLength, false);
                                        break;

                                    case ACTION_LAST_BT_CONNECTED:
                                        lastBTConnected = System.currentTimeMillis();
                                        break;

                                    case ACTION_CHECK_PERMISSIONS:
                                        checkPermissions();
                                        break;

                                    case ACTION_DEVICE_SEARCH:
                                        getSessionStarter().deviceSearchScan(intent.getIntExtra(EXTRA_SCAN_LENGTH, 20000), false);
                                        break;

                                    case ACTION_START_POTENTIAL_GPS_TRIP:
                                        startPotentialGpsTrip(intent.getIntExtra(EXTRA_CONFIDENCE, 100));
                                        break;

                                    case ACTION_RUN_LOOP_ISSUE:
                                        getSessionStarter().runloopIssue.incrementAndGet();
                                        break;
                                    case ACTION_HALVE_LAST_DUD_CONFIDENCE:
                                        lastDudVechicleConfidence /= 2;
                                        break;
                                    case ACTION_ADD_POTENTIAL_GPS_SECONDS:
                                        if (mSession != null) {
                                            // Sessions of type 4 are treated as PotentialGpsTrip
                                            // here. A missing seconds extra adds 0.
                                            if (mSession.type == 4) {
                                                ((PotentialGpsTrip) mSession).addSeconds(intent.getIntExtra(EXTRA_POTENTIAL_GPS_SECONDS, 0));
                                            }
                                        }
                                        break;

                                    case ACTION_LAST_PROCESS_NAME_SPEED_CHECK:
                                        lastProcessNameSpeedCheck = new Date().getTime();
                                        break;

                                    case ACTION_PROCESS_NAME_SPEED:
                                        if (mSession != null) {
                                            mSession.processNameSpeed(intent.getStringExtra(EXTRA_BT_FRIENDLY_NAME));
                                        }
                                }


                                switch (action) {
                                    case ACTION_START_GPS_TRIP:
                                        startGpsTrip();
                                        break;

                                    case ACTION_START_DRIVE_ID:
                                        startDriveId();
                                        break;

                                    case ACTION_PREFS_LOADED:
                                        prefsAreLoaded();

                                        break;

                                    case ACTION_START_BULK_PHONE:
                                        startBulkPhoneThread();
                                        break;
                                    case ACTION_STOP_BULK_PHONE:
                                        stopBulkPhoneThread();
                                        break;
                                    case ACTION_REPEATING_ALARM:
                                        repeatingAlarm();
                                        break;
                                    case ACTION_CHECK_OVERRIDE:
                                        Globals.checkOverride();
                                        break;
                                    case ACTION_START_CLASSIC_BLUETOOTH_TRIP:

                                        // Both trip-start actions are ignored while a session
                                        // exists, so a second trigger cannot replace a running
                                        // trip.
                                        if (mSession == null) {
                                            startClassicBluetoothTrip((TriggerInfo) intent.getParcelableExtra(EXTRA_TRIGGER_INFO));
                                        }
                                        break;

                                    case ACTION_START_BLE_TRIP:
                                        if (mSession == null) {
                                            connectedToTrigger((TriggerInfo) intent.getParcelableExtra(EXTRA_TRIGGER_INFO));
                                        }
                                        break;

                                    case ACTION_POLL_GPS_CONTINUOUSLY:
                                        getLocationListener().pollGpsContinuously();
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return START_STICKY;
    }

    /**
     * Runs once per alarm delivery, about every 60 seconds, on the worker thread. The two
     * watchdogs run first, then a device search, then a policy fetch if policyLoops exceeded
     * updateFrequency. commLoops is reset to signal RunSanity that alarms are alive.
     */
    private void repeatingAlarm() {
        try {

            debugLoops++;

            policyLoops++;

            checkBTConnectedTimer();

            nameSpeedCheck();
            getSessionStarter().deviceSearch();

            if (policyLoops > (updateFrequency * 1.0)) {
                ServerCommunication.doPolicyNow(getApplicationContext());
            }

            commLoops.set(0);

            loopsSinceSave++;

            // loopsSinceSave runs 1 to 6; on the sixth alarm it is greater than 5, so it resets
            // and uptime is saved, roughly every six minutes.
            if (loopsSinceSave > 5) {
                loopsSinceSave = 0;
                logLastUptime();
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * While connected, this treats more than 300000 ms (five minutes) without
     * ACTION_LAST_BT_CONNECTED as a lost connection and ends blocking and the active session. The
     * check is skipped during bulk data catch-up, for session type 2, in trigger mode 3, and in
     * any GPS trip state other than NOT_IN_TRIP. Example: a keep-alive at t, then an alarm at t
     * plus 301 seconds, triggers it.
     */
    private void checkBTConnectedTimer() {
        try {
            if (connected == 1) {
                final long delay = 300000;
                if (System.currentTimeMillis() - lastBTConnected > delay) {

                    if (!Policy.catchUpBulkData && mSession.type != 2 && Policy.newTriggerMode != 3 && Globals.gpsTripState == Globals.GpsTripState.NOT_IN_TRIP) {
                        GeneralInfo.log("The BT Connected Timer May Have Died");

                        setConnected(0);

                        doStopBlockWindow();

                        // In passenger mode the DriveID thread started with the trip is stopped as
                        // well.
                        if (Policy.getPassengerMode() == 1) {

                            if (bDriveThread != null) {
                                bDriveThread.ExitDriveID();
                                bDriveThread = null;
                            }

                        }

                        // A report is sent only if one is still owed, which happens after
                        // startGpsTrip set the flag.
                        if (needSendReport == 1) {
                            this.needSendReport();
                        }

                        Globals.setInActiveSession(false);

                    }

                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    /**
     * Emergency exit from managed state: when blocking is real (not simulated), not in trigger
     * mode 3, and the last name-speed stamp is more than 90000 ms old, blocking is released.
     * Example: a stamp 95000 ms old gives 95000, which is greater than 90000, so setUnmanaged
     * runs. A stamp of 0 means the check never started.
     */
    private void nameSpeedCheck() {
        try {
            if (Globals.inManagedState && Policy.newTriggerMode != 3) {
                if (!Globals.blockingOnSimulation && lastProcessNameSpeedCheck != 0) {

                    long interval = new Date().getTime() - lastProcessNameSpeedCheck;
                    if (interval > 90000) {
                        GeneralInfo.log("Emergency Block Exit at 90 seconds: " + interval);
                        ManagedDeviceService.setUnmanaged(getApplicationContext(), false);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    //starts DriveID
    private void startDriveId() {
        try {
            // Passes the static service reference, which onCreate set to this instance.
            bDriveThread = new BlockDriveIDThread(service);
            bDriveThread.start();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Synchronized with serviceON. beingDestroyed is set before anything else so a late serviceON
     * does nothing. quitSafely stops the worker looper, and intents posted afterwards are dropped.
     * Full teardown of trips, receivers and the static reference happens only when
     * Policy.exitGracefully is set.
     */
    @Override
    synchronized public void onDestroy() {
        try {
            beingDestroyed = true;
            GeneralInfo.log("CellService.onDestroy");
            if (workerHandler != null) {
                workerHandler.getLooper().quitSafely();
            }

            if (Policy.exitGracefully) {
                GeneralInfo.log("exiting gracefully");
                if (sanityTimer != null) {
                    sanityTimer.cancel();
                }
                Automation.stop();
                if (mLocationListener != null) {
                    mLocationListener.stop();
                }
                if (connected == 1) {
                    this.disconnectBleDevice();
                }
                shutDownFBMethod();
                if (mSession != null) {
                    mSession.dispose();
                }
                if (mSessionStarter != null) {
                    mSessionStarter.dispose();
                }
                resetTripVariables();
                unregisterReceivers();
                if (truceTelephony != null) {
                    truceTelephony.dispose();
                }
                service = null;
            }

            // The disable record is appended only on the first onDestroy of this instance.
            final int loggedStillRunning = triggredDisable;

            if (loggedStillRunning == 0) {
                triggredDisable = 1;

                long newDate = new Date().getTime();
                ServerCommunication.appendData(getApplicationContext(), "cacheDisable", newDate + "|3|!");

                if (Policy.immediateResponse == 1) {
                    GeneralInfo.log("Did immediate response: " + triggredDisable);

                    // With immediateResponse, policyLoops is set to three times updateFrequency,
                    // for example 540 for 180. This exceeds the threshold, so the next alarm
                    // fetches policy.
                    policyLoops = updateFrequency * 3;

                }

                logLastUptime();

                // Value 2 tells appRestarted, on the next start with the same version, to log a
                // '|3|' cacheDisable record. prefsAreLoaded resets the value to 0 afterwards.
                Prefs.put("Preferencepx", "triggeredDisableOnce", 2);
            }

            // The DND dispose request is sent whether or not the service exits gracefully.
            DoNotDisturbService.start(getApplicationContext(), "and.dev.cell._ACTION_DISPOSE");

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        super.onDestroy();
    }

    /**
     * Creates the listener lazily on first use. If the constructor throws, this returns null, and
     * callers chaining a method on it raise an exception that their own try block logs.
     */
    private NewLocationListener getLocationListener() {
        try {
            if (mLocationListener == null) {
                mLocationListener = new NewLocationListener(getApplicationContext());

            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return mLocationListener;
    }

    /**
     * Called once from prefsAreLoaded. The dock receiver stores EXTRA_DOCK_STATE in
     * Globals.dockState, using -1 when the extra is missing. The battery receiver uses
     * ACTION_BATTERY_CHANGED, which is a sticky broadcast, so it gets the current level at
     * registration.
     */
    synchronized private void registerReceivers() {
        try {
            screenReceiver.register(getApplicationContext());
            shutdownReceiver.register(getApplicationContext());
            dockingStateChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        Globals.dockState = intent.getIntExtra(
                                Intent.EXTRA_DOCK_STATE, -1);
                        if (Globals.dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
                            GeneralInfo.log("UNDOCKED");
                        } else {
                            GeneralInfo.log("DOCKED " + Globals.dockState);
                        }
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            };

            CellService.this.registerReceiver(dockingStateChangedReceiver, new IntentFilter(Intent.ACTION_DOCK_EVENT));
            registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Mirrors registerReceivers and also drops the Bluetooth receiver, the local trip-end
     * listener, the package-install receiver and the telephony helper. Receivers that were never
     * registered are skipped or logged rather than thrown.
     */
    synchronized private void unregisterReceivers() {
        try {
            BluetoothResetter.unregisterBTReceiver(getApplicationContext());
            screenReceiver.unregister(getApplicationContext());
            shutdownReceiver.unregister(getApplicationContext());

            unregister(dockingStateChangedReceiver);
            unregister(mBatInfoReceiver);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
                    getApplicationContext());

            if (tripEndListener != null) {

                lbm.unregisterReceiver(tripEndListener);
            }

            unregister(mPackageInstallReceiver);

            if (truceTelephony != null) {

                truceTelephony.dispose();
            }


        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Accepts null. It catches the IllegalArgumentException that Context.unregisterReceiver throws
     * for a receiver that is not registered, so teardown continues.
     */
    private void unregister(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException iae) {
                GeneralInfo.log("receiver not registered: " + receiver);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }

    /**
     * The foreground notification is posted early because a service started with
     * startForegroundService must call startForeground soon after. The slower initialization runs
     * in serviceON on a new thread so onCreate returns quickly. mainThreadHandler binds to the
     * main looper because onCreate runs on the main thread.
     */
    @Override
    public void onCreate() {
        try {
            super.onCreate();

            service = this;

            truceTelephony = new TruceTelephony(getApplicationContext());

            CellNotification cn = new CellNotification(this);
            cn.startForegroundNotification();

            GeneralInfo.init(this);

            GeneralInfo.log("Application Create: " + Globals.version + " Build info: " + Build.MANUFACTURER + " Device: " + Build.DEVICE + " Brand: " + Build.BRAND + " Board: " + Build.BOARD
                    + " Model: " + Build.MODEL + " Fingerprint: " + Build.FINGERPRINT + " Product: " + Build.PRODUCT + " OS: " + Build.VERSION.RELEASE
                    + " versionCode:40230111");

            if (Policy.alwaysDoSearch || Policy.alwaysDoGatt || Policy.neverFindDevice) {
                GeneralInfo.log("always do device search: " + Policy.alwaysDoSearch + " alwaysDoGatt: " + Policy.alwaysDoGatt + " neverFindDevice: " + Policy.neverFindDevice);
            }

            mainThreadHandler = new Handler();
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            new Thread() {

                @Override
                public void run() {
                    try {
                        serviceON();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            }.start();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Runs on its own thread after onCreate and holds this instance's lock, so it cannot
     * interleave with onDestroy. It loads preferences and clears any blocking and connection left
     * from a previous run, then wipes the old bulk preference file on yet another thread.
     */
    private synchronized void serviceON() {
        serviceOnTime = System.currentTimeMillis();
        try {
            if (beingDestroyed) {
                GeneralInfo.log("CellService.onDestroy already called");
                return;
            }

            ExceptionTracker.init(this);

            new Prefs(this).loadAll();

            DoNotDisturbService.start(getApplicationContext(), "and.dev.cell_ACTION_INITIALIZE");

            connected = 0;
            // Releases any managed state left over, because a restart begins with no trip
            // connected.
            this.doStopBlockWindow();

            deleteOldBulkPreferences();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Runs on the worker thread when ACTION_PREFS_LOADED arrives. It compares the stored version
     * with Globals.version. A stored 0.0 (the default) means a fresh install, another difference
     * means an update, and an equal value runs appRestarted. It then arms the sanity timer and the
     * repeating alarm, registers receivers and fetches policy.
     */
    @SuppressLint("NewApi")
    private void prefsAreLoaded() {
        try {
            GeneralInfo.log("Preferences are finished loading");

            TripReport.getTrips();
            float loggedVersion = Prefs.getFloat("Preferencepx", "versionNumber", 0.0f);

            if (loggedVersion != (float) Globals.version) {

                ServerCommunication.setData(getApplicationContext(), "installedNewVersion", 1);

                if (loggedVersion == 0.0f) {
                    GeneralInfo.log("Fresh Install");
                    ServerCommunication.setData(getApplicationContext(), "freshInstall", 1);
                    wasFreshInstall = true;

                } else {
                    GeneralInfo.log("app updated");
                }
            } else {
                appRestarted();
            }

            // The new version is stored only after the comparison above, so the next start with
            // the same build takes the appRestarted path.
            Prefs.put("Preferencepx", "versionNumber", ((float) Globals.version));

            sanityTimer = new Timer();

            // First RunSanity fires after 100 seconds; each run reschedules the next on this same
            // Timer.
            sanityTimer.schedule(new RunSanity(), sanityTime);

            Policy.init(getApplicationContext());

            checkKnoxState();
            TruceTelephony.verifyPhoneNumber(getApplicationContext());

            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, RepeatingAlarmReceiver.class);
            // Request code 0 and flags 0 give the same PendingIntent as RunSanity builds. Setting
            // a repeating alarm with an equal PendingIntent replaces the earlier alarm rather than
            // adding one. The first alarm fires immediately (elapsedRealtime now) and wakes the
            // device.
            final PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                    intent, 0);
            if (alarmMgr != null) {
                alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), alarmRate,
                        pi);
            }

            // isOffloadedFilteringSupported needs API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= 21) {
                checkOffloadedFiltering();
            }

            registerReceivers();

            if (Utils.isScreenOn(getApplicationContext())) {
                Globals.isScreenOn = true;
                Globals.screenOnTime = System.currentTimeMillis();
            } else {
                Globals.isScreenOn = false;
            }

            ServerCommunication.doPolicyNow(getApplicationContext());

            logLastUptime();

            // Cleared so a later restart does not report a disable that onDestroy never logged in
            // this run.
            Prefs.put("Preferencepx", "triggeredDisableOnce", 0);

            GeneralInfo.log("serviceON took " + (System.currentTimeMillis() - serviceOnTime)
                    + " milliseconds");
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    /**
     * Runs when the same version restarts. Both uptimes are in seconds, saved by logLastUptime.
     * Example: saved 1000, now 1700, gives 700, which is greater than 615; with triggeredOnce 0, a
     * '|1|' record is appended. After a reboot uptime restarts near zero, so the difference is
     * negative: no '|1|' record is written, but the restore branch below runs.
     */
    private void appRestarted() {
        try {

            long oldUpTime = Prefs.getLong("Preferencepx", "lastUpTime", 0);
            long lastLogTime = Prefs.getLong("Preferencepx", "lastTime", 0);

            int triggeredOnce = Prefs.getInt("Preferencepx", "triggeredDisableOnce", 0);

            int bulkNumber = Prefs.getInt("numBulkDevices", 0);

            numBulkDevices.set(bulkNumber);

            ServerCommunication.setData(getApplicationContext(), "numbulkdevices", numBulkDevices.intValue());

            long timeSinceLogged = ((SystemClock.uptimeMillis() / 1000) - oldUpTime);
            GeneralInfo.log("Started and here is uptime: " + timeSinceLogged + " " + triggeredOnce + " lastUpTime: " + oldUpTime + " last time: " + new Date(lastLogTime));

            if (timeSinceLogged > 615 && triggeredOnce == 0) {

                GeneralInfo.log("Generated violation");
                long newDate = new Date().getTime();
                ServerCommunication.appendData(getApplicationContext(), "cacheDisable", newDate + "|1|!");
            }

            // 2 is the value onDestroy stores after logging a disable, so this records a '|3|'
            // violation for that shutdown.
            if (triggeredOnce == 2) {

                GeneralInfo.log("Generated violation");
                long newDate = new Date().getTime();
                ServerCommunication.appendData(getApplicationContext(), "cacheDisable", newDate + "|3|!");
            }


            // Within 86400 seconds, the saved DND state and screen brightness are restored. -1
            // means nothing was saved, and both keys are reset to -1 after restoring so they apply
            // only once.
            if (timeSinceLogged < 86400 /*1 day*/) {

                if (Build.VERSION.SDK_INT >= 23) {

                    DoNotDisturbService.start(getApplicationContext(), "and.dev.cell_ACTION_RESTORE_DND");

                }


                int lastBrightess = Prefs.getInt("Preferencepx", "brightness", -1);
                int lastBrightessMode = Prefs.getInt("Preferencepx", "brightnessMode", -1);

                if (lastBrightess != -1 || lastBrightessMode != -1) {
                    BlackActivity.setBrightness(lastBrightess, lastBrightessMode, this);
                    Prefs.put("Preferencepx", "brightness", -1);
                    Prefs.put("Preferencepx", "brightnessMode", -1);
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }


    private void checkKnoxState() {
        try {
            if (Policy.useKnox) {
                KnoxMDMService.start(getApplicationContext(), "and.dev.cellACTION_CHECK_KNOX_STATUS");
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    /**
     * Clears every key of the bulk preference file. commit writes synchronously, which is why it
     * runs on its own thread.
     */
    private void deleteOldBulkPreferences() {
        try {
            new Thread() {
                @Override
                @SuppressLint("ApplySharedPref")
                public void run() {
                    try {
                        SharedPreferences bulkCC = getSharedPreferences("Preferencebulkcc", Context.MODE_PRIVATE);

                        SharedPreferences.Editor bulkedit = bulkCC.edit();
                        bulkedit.clear();
                        bulkedit.commit();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            }.start();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Saves uptime in seconds, which pauses during deep sleep, together with wall-clock
     * milliseconds. appRestarted compares this uptime against the current one on the next start.
     */
    private void logLastUptime() {
        try {
            long uptime = SystemClock.uptimeMillis() / 1000;

            long currentTime = System.currentTimeMillis();

            Prefs.put("Preferencepx", "lastUpTime", uptime);

            Prefs.put("Preferencepx", "lastTime", currentTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Posts to the main looper. Before onCreate sets mainThreadHandler, the call throws, the
     * exception is logged, and the runnable is dropped.
     */
    public void runOnUiThread(Runnable runnable) {
        try {
            mainThreadHandler.post(runnable);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    private void destroyBlockingScreen() {
        try {
            BlockingScreenService.start(getApplicationContext(), "and.dev.cell.ACTION_DETROY_SERVICE");
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    /**
     * Callers set Globals.inManagedState before calling, so a repeated BLOCK does not re-enter.
     */
    private void doBlockWindow() {
        try {
            ManagedDeviceService.setManaged(getApplicationContext());

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    void doStopBlockWindow() {
        doStopBlockWindow(false);
    }

    /**
     * lastSessionOff is passed through to ManagedDeviceService. The no-argument overload uses
     * false.
     */
    void doStopBlockWindow(boolean lastSessionOff) {
        try {
            ManagedDeviceService.setUnmanaged(getApplicationContext(), lastSessionOff);

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    /**
     * Starts a thread only when policy enables bulk phone mode and none is running, so repeated
     * calls are harmless.
     */
    void startBulkPhoneThread() {
        if (Policy.useBulkPhone == 1 && bulkPhoneThread == null) {
            bulkPhoneThread = new BulkPhoneThread(getApplicationContext());
            bulkPhoneThread.start();

        }
    }

    /**
     * Stopping is cooperative: the thread sees running as false. The sensor-listener stop is sent
     * even when no thread existed.
     */
    private void stopBulkPhoneThread() {
        if (bulkPhoneThread != null) {
            bulkPhoneThread.running = false;
            bulkPhoneThread = null;
        }
        CellSensorListenerService.start(getApplicationContext(), "and.dev.cell.ACTION_STOP");
    }

    /**
     * Prepares a trigger trip by resetting tracking for Globals.deviceMAC and writing the bulk
     * data-store markers. It marks tempConnected and stamps lastBTConnected so the five-minute
     * watchdog starts counting from now.
     */
    private void resetTripVariables() {

        try {
            ServerCommunication.start(getApplicationContext(), "and.dev.cell.ACTION_RESET_MOVING");
            ServerCommunication.logDataStore(getApplicationContext(), "and.dev.cell.DATA_STORE_BULK_DATA", "!" + Globals.deviceMAC + "$");
            ServerCommunication.logDataStore(getApplicationContext(), "and.dev.cell.DATA_STORE_BULK_PHONE", "!" + Globals.deviceMAC + "$");
            tempConnected = 1;
            lastBTConnected = new Date().getTime();
            TrackingService.resetTracking(this, Globals.deviceMAC);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    /**
     * Marks the connection before creating the session so the session starter and fleet UI already
     * see it as connected. listenForSessionEnd then arms the one-shot end listener.
     */
    synchronized private void startClassicBluetoothTrip(TriggerInfo triggerInfo) {
        try {
            if (Policy.debugConnections >= 2) {
                GeneralInfo.log("Device Mac is: " + Globals.deviceMAC);
            }

            setConnected(1);
            Utils.updateFleetUI(getApplicationContext());

            if (Policy.getPassengerMode() == 1) {
                GeneralInfo.log("Start DriveID 3");
                startDriveId();
            }
            GeneralInfo.log("Conneced to device: " + Globals.deviceMAC + " Battery: " + Globals.currentBattery);

            lastBTConnected = System.currentTimeMillis();

            mSession = new ClassicBluetoothTrip(getApplicationContext(), triggerInfo.getName(), triggerInfo.getMac());

            listenForSessionEnd();

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Starts a trip for a BLE trigger. The character at index 14 of the name selects the hardware
     * path: '5' is a plain Nordic unit, '6' a heavy-machinery unit, '7' heavy machinery on
     * premise. Names of 14 characters or fewer, or any other character, take the legacy BLE path.
     * Example: a 15-character name ending in '6' creates a HeavyMachineryTrip and skips FB and
     * passenger handling.
     */
    synchronized private void connectedToTrigger(TriggerInfo connectedTriggerInfo) {
        try {
            resetTripVariables();
            if (Policy.debugConnections >= 3) {
                GeneralInfo.log("Device Mac is: " + Globals.deviceMAC);
            }

            boolean isNordicChip = false;
            String deviceName = connectedTriggerInfo.getName();
            if (deviceName.length() > 14) {
                switch (deviceName.charAt(14)) {

                    case '5':
                        GeneralInfo.log("[Hardware] Is Nordic Unit");
                        isNordicChip = true;
                        break;

                    case '6':
                        GeneralInfo.log("[Hardware] Is Nordic Unit - Heavy machinery");
                        isHeavyMachineryTrip = true;
                        isOnPremise = false;
                        isNordicChip = true;
                        break;

                    case '7':
                        GeneralInfo.log("[Hardware] Is Nordic Unit - On Premise");
                        isHeavyMachineryTrip = true;
                        isOnPremise = true;
                        isNordicChip = true;
                        break;
                }
            }
            // An FB allowance above 1 always activates the FB method. An allowance of 1 activates
            // it only when Utils.isFB accepts the name, which also persists the saw-FB-frame flag.
            if (!isHeavyMachineryTrip && (Policy.allowUseFBMethod > 0)) {

                if (Policy.allowUseFBMethod > 1) {
                    Globals.activeFBMethod = 1;
                } else if (Utils.isFB(deviceName)) {
                    Globals.activeFBMethod = 1;
                    sawFBFrame();
                }

                if (Globals.activeFBMethod == 1) {
                    setUpFBMethod();
                }
            }

            setConnected(1);

            Utils.updateFleetUI(getApplicationContext());

            GeneralInfo.log("Connected to device: " + Globals.deviceMAC + " Battery: " + Globals.currentBattery);

            // In FB mode 4 the trip is driven by the potential GPS trip that setUpFBMethod
            // started, so no BLE or Nordic session is created.
            if (Policy.allowUseFBMethod == 4) {
                return;
            }

            if (isNordicChip) {
                startNordicTrip(connectedTriggerInfo);
            } else {
                connectedTriggerInfo.setNonNordic();
                startLegacyBleTrip(connectedTriggerInfo);
            }
            if (!isHeavyMachineryTrip) {

                // Characters 12 and 13 of the name become the passenger digits. Example: '0' and
                // '1' give "cellconF010020". Names of 13 characters or fewer use "00".
                String passengerString = "00";

                if (deviceName.length() > 13) {
                    passengerString = Character.toString(deviceName.charAt(12)) + Character.toString(deviceName.charAt(13));
                }

                String devString = "cellconF" + passengerString + "0020";

                if (mSession != null) {
                    mSession.processNameSpeed(devString);
                }

            }
        } catch (Exception e) {
            // On any failure the BLE device is disconnected through the local broadcast.
            ExceptionTracker.log(e);
            GeneralInfo.log("hit exception in connectedToTrigger");
            disconnectBleDevice();
        }
    }

    private void disconnectBleDevice() {
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).
                    sendBroadcast(new Intent("and.dev.cell.ACTION_DISCONNECT_BLE_DEVICE"));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Globals.connectedTriggerInfo stays set until endSession clears it. The blocking screen is
     * told about the trigger before the session starts.
     */
    private void startLegacyBleTrip(TriggerInfo connectedTriggerInfo) {
        try {
            Globals.connectedTriggerInfo = connectedTriggerInfo;
            broadcastTriggerSwitch(connectedTriggerInfo);
            mSession = new LegacyBLETrip(getApplicationContext(), connectedTriggerInfo);
            listenForSessionEnd();

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Saves the three Policy values and then overrides them. shutDownFBMethod restores them only
     * while Globals.activeFBMethod is 1. In mode 4 the GPS state is forced to NOT_IN_TRIP so that
     * startPotentialGpsTrip(100) does not return early on an existing GPS state.
     */
    private void setUpFBMethod() {
        try {
            GeneralInfo.log("Setting up for FB Method");
            savedFBrecordNewAppData = Policy.recordNewAppData;
            savedFBrecordNewAppDataRate = Policy.recordNewAppDataRate;
            savedFBwalkunblock = Policy.walkunblock;
            Policy.recordNewAppData = 9;
            Policy.recordNewAppDataRate = 6;
            Policy.walkunblock = 7;

            if (Policy.allowUseFBMethod == 4) {
                Globals.gpsTripState = Globals.GpsTripState.NOT_IN_TRIP;
                startPotentialGpsTrip(100);
            } else {
                startFBGpsTrip();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @SuppressWarnings({"NewApi"})
    public void checkPermissions() {
        try {
            // The checker does its work in its constructor; the instance is not kept.
            new CellPermissionChecker(this);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * The sensor service starts only when Policy.recordNewAppData is positive. Location updates
     * always start.
     */
    private void beginGpsDataCollection() {
        try {
            if (Policy.recordNewAppData > 0) {
                CellSensorListenerService.start(getApplicationContext(), "and.dev.cell.ACTION_START");
            }
            getLocationListener().start();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Ignores confidences below lastDudVechicleConfidence. During any GPS trip it only updates the
     * confidence of an existing type-4 session. Otherwise it moves to POTENTIAL_TRIP, starts bulk
     * phone and GPS collection, arms the end listener and stores a new PotentialGpsTrip carrying
     * the current device MAC.
     */
    public void startPotentialGpsTrip(int confidence) {
        try {
            if (confidence < lastDudVechicleConfidence) {
                return;
            }
            if (Globals.gpsTripState != Globals.GpsTripState.NOT_IN_TRIP) {

                if (Globals.gpsTripState == Globals.GpsTripState.POTENTIAL_TRIP) {
                    if ((mSession != null) && (mSession.type == 4)) {
                        ((PotentialGpsTrip) this.mSession).setConfidence(confidence);
                    }
                }
                return;
            }

            if (Policy.speak) {
                CellTTS.speak(service, "starting potential gps trip");
            }

            Globals.gpsTripState = Globals.GpsTripState.POTENTIAL_TRIP;

            startBulkPhoneThread();

            beginGpsDataCollection();

            listenForSessionEnd();

            PotentialGpsTrip trip = new PotentialGpsTrip(getApplicationContext(), confidence);

            if (Globals.deviceMAC != null) {
                trip.setDeviceMAC(Globals.deviceMAC);
            }

            mSession = trip;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Promotes to a full GPS trip. When coming from POLL_CONTINUOUSLY, collection was not yet
     * running, so it is started here with a trip report. Any previous session is disposed without
     * onSessionEnd. The dud threshold drops to 0, so later potential trips are not filtered.
     */
    private void startGpsTrip() {
        try {

            if (Policy.speak) {
                CellTTS.speak(service, "starting gps trip");
            }
            GeneralInfo.log("starting gps trip");

            if (Globals.gpsTripState == Globals.GpsTripState.POLL_CONTINUOUSLY) {
                GeneralInfo.log("starting gps trip!");
                startBulkPhoneThread();

                beginGpsDataCollection();

                new TripReport(2, "");
            }

            Globals.gpsTripState = Globals.GpsTripState.IN_TRIP;

            Utils.updateFleetUI(getApplicationContext());
            if (mSession != null) {
                mSession.dispose();
            }

            lastDudVechicleConfidence = 0;
            if (Policy.allowUseFBMethod == 4) {
                GeneralInfo.log("deviceMAC: " + Globals.deviceMAC);
            } else {
                // Outside FB mode 4, the trip is keyed by "GPS" plus the phone number. Mode 4
                // keeps the trigger's MAC.
                Globals.deviceMAC = "GPS" + Globals.phoneNumber;
            }
            GeneralInfo.log("Connected to device(gps): " + Globals.deviceMAC + " Battery: " + Globals.currentBattery);

            setConnected(1);

            // Marks a report as owed, so the Bluetooth watchdog sends it if the trip ends that
            // way.
            if (needSendReport == 0) {
                needSendReport = 1;
            }

            TrackingService.resetTracking(this, Globals.deviceMAC);

            mSession = new GPSTrip(getApplicationContext());

            listenForSessionEnd();

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Sets FB_TRIP before starting the thread, because FBTripThread loops only while that state
     * holds. The GPS counters are zeroed so its timeout starts from 0.
     */
    private void startFBGpsTrip() {

        try {
            GeneralInfo.log("starting gps location updates for fb blocking");
            Globals.gpsTripState = Globals.GpsTripState.FB_TRIP;
            Globals.lastGPSSpeed = 0;
            Globals.lastSawGPS = 0;

            mFBTripThread = new FBTripThread();
            mFBTripThread.start();

            beginGpsDataCollection();

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Enters managed state only once and only when policy allows blocking. Unlike doBlockOnGps, it
     * also marks the session active.
     */
    private void blockOnStartCommand() {
        try {
            if (!Globals.inManagedState) {
                if (Policy.allowBlocking == 1) {
                    Globals.inManagedState = true;

                    doBlockWindow();

                    if (!Globals.inActiveSession) {
                        Globals.setInActiveSession(true);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void doBlockOnGps() {

        try {
            if (!Globals.inManagedState) {
                if (Policy.allowBlocking == 1) {
                    Globals.inManagedState = true;
                    doBlockWindow();
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Level 60 is TRIM_MEMORY_MODERATE, so 60 or above covers the levels where the process is most
     * likely to be killed.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            GeneralInfo.log("onTrimMemory: " + level);
            if (level >= 60) {
                GeneralInfo.log("in danger of getting trimmed");
            }
            Utils.printMemoryStats();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Returning null makes the service start-only; it cannot be bound.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Only logs the chosen mode and whether the device supports BLE; it changes no state.
     */
    public void setTriggerMode(int trigger) {
        try {
            if (trigger == 0) {
                GeneralInfo.log("Normal Trigger mode");
            } else if (trigger == 1) {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    GeneralInfo.log("Does not have the BLE feature set....");
                } else {
                    GeneralInfo.log("Using BLE Mode");
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void sawFBFrame() {
        try {
            Prefs.put("sawFBFrame", "sawFBFrame", true);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Reads the persisted flag that sawFBFrame writes. It returns false when the flag is unset or
     * reading fails.
     */
    public boolean didSeeFBFrame() {
        boolean sawFBFrame = false;
        try {
            sawFBFrame = Prefs.getBoolean("sawFBFrame", "sawFBFrame", false);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return sawFBFrame;
    }

    private void needSendReport() {
        needSendReport(0);
    }

    /**
     * Ends the trip report with the session's offset miles and clears the tracking state. It sets
     * policyLoops to updateFrequency, so the next alarm requests fresh policy. needSendReport is
     * cleared outside the try block, so it resets even when a step throws.
     */
    private void needSendReport(double offsetMiles) {
        try {
            TrackingService.start(getApplicationContext(), "and.dev.cell.ACTION_CLEAR_ACTIVE_STATE");

            if (Policy.getTrackingUpdateSeconds() != 0 && !isHeavyMachineryTrip) {
                GeneralInfo.log("end of trip active track");
                TrackingService.start(getApplicationContext(), "and.dev.cell.ACTION_SEND_LIVE_TRACKING");
            }

            GeneralInfo.log("Offset miles: " + offsetMiles);
            TripReport.setOffsetMiles((float) offsetMiles);
            TripReport.endTrip();

            tempConnected = 0;

            BlockDriveIDThread.pendingOptionalDriveID = 1;

            Globals.setInActiveSession(false);
            policyLoops = (int) (updateFrequency * 1.0);

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        needSendReport = 0;
    }

    /**
     * Does nothing unless the FB method is active. It restores the policy values saved by
     * setUpFBMethod, stops location updates and the FB thread, and returns the GPS state to
     * NOT_IN_TRIP. endSession and onDestroy both call it.
     */
    private void shutDownFBMethod() {

        if (Policy.allowUseFBMethod >= 1 && Globals.activeFBMethod == 1) {
            GeneralInfo.log("Shutting Down FB Method");
            setConnected(0);
            Globals.activeFBMethod = 0;
            Policy.recordNewAppData = savedFBrecordNewAppData;
            Policy.recordNewAppDataRate = savedFBrecordNewAppDataRate;
            Policy.walkunblock = savedFBwalkunblock;

            if (mLocationListener != null) {
                mLocationListener.stop();
            }

            if (mFBTripThread != null) {
                mFBTripThread.exit();
                mFBTripThread = null;
            }
            Globals.gpsTripState = Globals.GpsTripState.NOT_IN_TRIP;
            CellSensorListenerService.start(getApplicationContext(), "and.dev.cell.ACTION_STOP");
        }

    }

    /**
     * true forces blocking on: it opens a trip report, marks blocking as simulated, sets
     * Policy.allowBlocking to 1 and deactivates FastRelease before blocking. Already-managed state
     * is left as is. false releases blocking.
     */
    public void block(boolean block) {
        try {
            GeneralInfo.log("inside block(" + block + ")");
            if (block) {
                new TripReport(2, "");
                Globals.blockingOnSimulation = true;
                Policy.allowBlocking = 1;
                FastRelease.setInactive();
                doBlockOnGps();
            } else {
                doStopBlockWindow();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * mBtAdapter is null on devices without Bluetooth; the resulting exception is logged.
     */
    @TargetApi(21)
    private void checkOffloadedFiltering() {
        try {
            GeneralInfo.log("isOffloadedFilteringSupported: " + mBtAdapter.isOffloadedFilteringSupported());
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Heavy-machinery trips also open a trip report tagged with the device MAC. Both kinds arm the
     * end listener.
     */
    @TargetApi(18)
    private void startNordicTrip(TriggerInfo connectedTriggerInfo) {
        try {
            GeneralInfo.log("starting a nordic trip: " + connectedTriggerInfo);
            if (isHeavyMachineryTrip) {
                mSession = new HeavyMachineryTrip(this, connectedTriggerInfo);
                new TripReport(77, Globals.deviceMAC);
            } else {
                mSession = new NordicTrip(this, connectedTriggerInfo);
            }
            listenForSessionEnd();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void broadcastTriggerSwitch(TriggerInfo connectedTriggerInfo) {
        try {
            BlockingScreenService.switchTrigger(getApplicationContext(), connectedTriggerInfo);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void start(Context context, String action) {
        try {
            Intent i = new Intent(context, CellService.class);
            i.setAction(action);
            start(context, i);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * On API 26 and later the service must be started as foreground, and the notification is
     * posted right after the start request. Older versions use startService.
     */
    public static void start(Context context, Intent i) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(i);
                CellNotification cn = new CellNotification(context);
                cn.startForegroundNotification();
            } else {
                context.startService(i);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void start(Context context) {
        try {
            start(context, new Intent(context, CellService.class));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Keeps this field and the session starter in step. getSessionStarter may first swap the
     * starter to match the current trigger mode.
     */
    private void setConnected(int connect) {
        try {
            this.connected = connect;
            getSessionStarter().setConnected(connect);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Creates one HandlerThread lazily on the first call. Because onStartCommand calls this on the
     * main thread, all work runs on that single looper in posting order.
     */
    private void runOnWorkerThread(Runnable runnable) {
        try {
            if (workerHandler == null) {
                HandlerThread handlerThread = new HandlerThread("workerHandlerThread");
                handlerThread.start();
                workerHandler = new Handler(handlerThread.getLooper());
            }
            workerHandler.post(runnable);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    /**
     * Runs on the main thread, where local broadcasts are delivered. It undoes a trip in order:
     * connection flags, FB method, blocking, DND and blocking screen, then the passenger DriveID
     * thread. The session's onSessionEnd runs and its offset miles are read before the report is
     * sent. The report is sent whether or not needSendReport was set.
     */
    @SuppressWarnings({"MissingPermission","ConstantConditions"})
    private void endSession(Intent intent) {
        try {
            GeneralInfo.log("Ending Session: " + Globals.deviceMAC + " Battery: " + Globals.currentBattery);

            // In app-only mode or FB mode 4, GPS either keeps polling or stops with the state
            // reset to NOT_IN_TRIP.
            if (Policy.newTriggerMode == 3 || Policy.allowUseFBMethod == 4) {

                if (Policy.pollGPSContinuously) {
                    getLocationListener().pollGpsContinuously();
                } else {
                    Globals.gpsTripState = Globals.GpsTripState.NOT_IN_TRIP;
                    if (mLocationListener != null) {
                        mLocationListener.stop();
                    }
                }
            }
            Globals.connectedTriggerInfo = null;
            Globals.endingPhoneCall = false;
            CellAccessibilityService.phoneCallEnded();

            setConnected(0);

            shutDownFBMethod();

            Utils.updateFleetUI(getApplicationContext());

            doStopBlockWindow();

            DoNotDisturbService.start(getApplicationContext(), "and.dev.cell_ACTION_RESET_DND");

            this.destroyBlockingScreen();

            checkPermissions();

            Globals.checkOverride();

            if (Policy.getPassengerMode() == 1) {
                if (bDriveThread != null) {
                    bDriveThread.ExitDriveID();
                    bDriveThread = null;
                }

            }
            double miles = 0;

            if (mSession != null) {
                mSession.onSessionEnd();
                miles = mSession.getOffsetMiles();
            }
            needSendReport(miles);

            tempConnected = 0;

            Globals.setInActiveSession(false);

            this.stopBulkPhoneThread();

            // Makes the session starter rescan after the trip ends.
            getSessionStarter().forceReScanCount = 5;

            getSessionStarter().releaseWakeLock();

            isHeavyMachineryTrip = false;

            if (mSession != null) {
                mSession.dispose();
            }
            mSession = null;

            // Without the extra, the threshold becomes 100, so potential GPS trips need confidence
            // 100 until it is halved or a real GPS trip resets it.
            lastDudVechicleConfidence = intent.getIntExtra(EXTRA_DUD_CONFIDENCE, 100);

            // The replacement trigger is handed to its thread after mSession is cleared above.
            TriggerInfo triggerToSwitchTo = intent.getParcelableExtra(EXTRA_TRIGGER_INFO);

            if (triggerToSwitchTo != null) {
                switchToTrigger(triggerToSwitchTo);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * The listener is one-shot. It unregisters itself and nulls the field before calling
     * endSession, so a trip started by switchToTrigger during endSession can register a fresh
     * listener. Calls while one is registered do nothing.
     */
    private void listenForSessionEnd() {
        try {
            if (tripEndListener == null) {
                tripEndListener = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
                                    getApplicationContext());
                            lbm.unregisterReceiver(tripEndListener);
                            tripEndListener = null;

                            endSession(intent);
                        } catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                    }
                };
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
                        getApplicationContext());
                lbm.registerReceiver(tripEndListener, new IntentFilter(ACTION_TRIP_END));
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Watches GPS during an FB trip, once per second, until the state leaves FB_TRIP or exit is
     * called. Globals.lastSawGPS counts seconds since the last reading. Example: with
     * gpsTimeoutSeconds 30, the 31st iteration without a reset releases blocking, and each later
     * iteration releases it again.
     */
    class FBTripThread extends Thread {
        @SuppressWarnings("ConstantConditions")
        final PowerManager pm = (PowerManager) CellService.this.getSystemService(Context.POWER_SERVICE);

        private volatile boolean exit = false;

        public FBTripThread() {
            super("FBTripThread");
        }

        public void exit() {
            this.exit = true;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(1000L);
                while (Globals.gpsTripState == Globals.GpsTripState.FB_TRIP && !exit) {

                    // With the screen off in power-save mode and more than 4 seconds without GPS,
                    // the screen is woken and the counter is restarted. isPowerSaveMode needs API
                    // 21.
                    if (Policy.wakeScreenAppOnlyPowerSave && Globals.lastSawGPS > 4 && Build.VERSION.SDK_INT > 20 && !Globals.isScreenOn && pm != null && pm.isPowerSaveMode()) {
                        GeneralInfo.log("not getting GPS samples while screen off in power save mode");
                        Globals.lastSawGPS = 0;
                        BlackActivity.wakeScreen(getApplicationContext());
                    }

                    Globals.lastSawGPS++;

                    if (Globals.lastSawGPS > Policy.gpsTimeoutSeconds) {
                        GeneralInfo.log(15000L, "we haven't gotten a gps reading in " + Policy.gpsTimeoutSeconds + " seconds... releasing blocking");
                        ManagedDeviceService.setUnmanaged(getApplicationContext(), false);
                    }

                    Thread.sleep(1000L);
                }
                GeneralInfo.log("fb trip over");
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }

        }
    }

    /**
     * Sanity watchdog on sanityTimer. Example: if alarms stop, commLoops climbs 1, 2, 3 and so on;
     * at 5, 10 and 15 a policy fetch is requested, and at 16 it is reset and the repeating alarm
     * is re-armed with the same PendingIntent.
     */
    private class RunSanity extends TimerTask {

        public RunSanity() {

        }

        public void run() {
            try {
                // repeatingAlarm zeroes commLoops every 60 seconds, and this runs every 100
                // seconds, so while alarms work the count is normally 1 here.
                if (commLoops.incrementAndGet() % 5 == 0) {
                    GeneralInfo.log("Sanity check has failed");
                    ServerCommunication.doPolicyNow(getApplicationContext());
                }

                if (commLoops.get() >= 16) {
                    commLoops.set(0);
                    GeneralInfo.log("Sanity check has failed attempting to revive");
                    ServerCommunication.doPolicyNow(getApplicationContext());

                    AlarmManager alarmMgr = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);

                    if (alarmMgr != null) {
                        Intent intent = new Intent(service, RepeatingAlarmReceiver.class);
                        final PendingIntent pi = PendingIntent.getBroadcast(service, 0,
                                intent, 0);

                        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), alarmRate,
                                pi);
                    } else {
                        GeneralInfo.log("AlarmManager came back null?!");
                    }
                }

                // Reschedules itself 100 seconds later. An exception before this line stops later
                // runs.
                sanityTimer.schedule(new RunSanity(), sanityTime);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }

        }
    }
}
