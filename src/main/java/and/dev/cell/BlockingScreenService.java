/*
 * Keeps a full-screen blocking view in front of the user and changes it in response to intents
 * that callers send through the static helpers. Each command arrives in onStartCommand, which
 * dispatches on the action. show(boolean) picks one of three presentations: a launched activity, a
 * view added through the accessibility service, or an overlay added to the WindowManager. hide()
 * removes whichever one is in place. The fields mode, blocking, showing and activityResumed carry
 * state between commands. show and hide are synchronized, and their view work is posted to the
 * main looper. A background HandlerThread created in onCreate times the windows in which showing
 * is suppressed.
 */
package and.dev.cell;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BlockingScreenService extends Service {

    /**
     * Fetched lazily by isLocked on first use.
     */
    KeyguardManager km;

    /**
     * Last requested blocking state; setBlocking pushes it to the view only when it changes.
     */
    boolean blocking = false;
    /**
     * Extra carrying the blocking flag; onStartCommand reads it with a default of true when
     * absent.
     */
    public static final String EXTRA_BLOCKING = "and.dev.cell.EXTRA_BLOCKING";

    // intent actions handled by this service
    public static final String ACTION_SHOW = "and.dev.cell.ACTION_SHOW_BLOCKINGSCREEN";
    public static final String ACTION_HIDE = "and.dev.cell.ACTION_HIDE_BLOCKINGSCREEN";
    public static final String ACTION_ACTIVITY_PAUSED = "and.dev.cell.ACTIVITY_PAUSED";
    public static final String ACTION_ACTIVITY_RESUMED = "and.dev.cell.ACTIVITY_RESUMED";
    public static final String ACTION_BACK_PRESSED = "and.dev.cell.ACTION_BACK_BUTTON_PRESSED";
    public static final String ACTION_DESTROY_SERVICE = "and.dev.cell.ACTION_DETROY_SERVICE";
    public static final String ACTION_DONT_FOREGROUND = "and.dev.cell.ACTION_DONT_FOREGROUND";
    public static final String ACTION_SWITCH_TRIGGER = "and.dev.cell.ACTION_SWITCH_TRIGGER";
    public static final String ACTION_ACCESSIBILITY_ENABLED = "and.dev.cell.ACTION_ACCESSIBILITY_ENABLED";
    public static final String ACTION_SET_WHITELIST_STATE = "and.dev.cell.ACTION_SET_WHITELIST_STATE";

    /**
     * Read with getIntExtra and a default of 5000 ms.
     */
    public static final String EXTRA_DONT_FOREGROUND_MS = "and.dev.cell.EXTRA_DONT_FOREGROUND_MS";
    /**
     * Read only with OR, so this extra can turn shouldForeground on but never off.
     */
    public static final String EXTRA_SHOULD_FOREGROUND = "and.dev.cell.EXTRA_SHOULD_FOREGROUND";
    public static final String EXTRA_WHITELIST_STATE = "and.dev.cell.EXTRA_WHITELIST_STATE";

    public static final String ACTION_SHOW_CC_TICKET = "and.dev.cell.ACTION_SHOW_CC_TICKET";
    public static final String ACTION_SHOW_DIALER = "and.dev.cell.ACTION_SHOW_DIALER";
    public static final String ACTION_SHOW_EMERGENCY = "and.dev.cell.ACTION_SHOW_EMERGENCY";
    public static final String ACTION_SHOW_OVERRIDE = "and.dev.cell.ACTION_SHOW_OVERRIDE";
    public static final String ACTION_SHOW_CONTACTS = "and.dev.cell.ACTION_SHOW_CONTACTS";
    public static final String ACTION_SHOW_COMPANY_WHITELIST = "and.dev.cell.ACTION_SHOW_COMPANY_WHITELIST";
    public static final String EXTRA_COMPANY_WHITELIST_INDEX = "and.dev.cell.EXTRA_COMPANY_WHITELIST_INDEX";
    public static final String ACTION_SHOW_DEMO_MODE_CONTROLS = "and.dev.cellACTION_SHOW_DEMO_MODE_CONTROLS";

    /**
     * Static, so the value is shared by every instance of the service. It is set by
     * ACTION_ACTIVITY_RESUMED and cleared by activityPaused, destroy and onDestroy.
     */
    static boolean activityResumed;
    /**
     * True while the view is treated as attached in WINDOW or ACCESSIBILITY mode. It is changed as
     * soon as an add or remove is posted, before the main thread actually runs it.
     */
    static boolean showing;
    /**
     * mHandler runs on the background thread from onCreate and times dontBlockForMs; uiHandler
     * targets the main looper and is created on first use.
     */
    Handler mHandler;
    Handler uiHandler;
    WindowManager wm;

    BlockingScreenView blockingScreenView;

    /**
     * Volatile because the delayed reset writes it on the background handler thread while show
     * reads it on other threads.
     */
    public volatile boolean shouldForeground = true;

    IBinder mBinder = new BlockingScreenBinder();
    String mZoneName;
    /**
     * Lets show skip one activity launch after a pause. Starting at 1, the first show launches the
     * activity when it is not resumed. activityPaused sets the count to 0. The next blocking show
     * in an unchanged overlay mode then finds the launch condition false, goes to the else branch
     * and raises the count to 1. The show after that launches again.
     */
    int foregroundSkips = 1;

    /**
     * Null until the first show. getAppropriateMode falls back to this value on error, and show
     * and hide compare the previous mode against it.
     */
    Mode mode = null;
    enum Mode{
        ACTIVITY,
        ACCESSIBILITY,
        WINDOW;

        public String toString() {
            switch (this) {
                case ACTIVITY: return "ACTIVITY";
                case ACCESSIBILITY: return "ACCESSIBILTY";
                case WINDOW: return "WINDOW";
                default:
                    return "unknown";
            }
        }
    }

    /**
     * Sends a bare action with no extras; any exception from startService is logged and swallowed.
     */
    public static void start(Context context, String action) {
        try {
            Intent intent = new Intent(context, BlockingScreenService.class);
            intent.setAction(action);
            context.startService(intent);
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * The blocking flag sent is whatever Globals.inManagedState holds at the moment of the call.
     */
    public static void show(Context context) {
        try {
            Intent intent = new Intent(context, BlockingScreenService.class);
            intent.setAction(ACTION_SHOW);
            intent.putExtra(EXTRA_BLOCKING, Globals.inManagedState);
            context.startService(intent);
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * With null info no extra is attached, so onStartCommand passes null to Policy.getZoneName.
     */
    public static void switchTrigger(Context context, TriggerInfo info) {
        try {
            Intent intent = new Intent(context, BlockingScreenService.class);
            intent.setAction(BlockingScreenService.ACTION_SWITCH_TRIGGER);
            if (info != null) {
                intent.putExtra("and.dev.cell.EXTRA_TRIGGER_INFO", info);
            }
            context.startService(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Always reports WhitelistPicker.State.Ready to the picker in the current view.
     */
    public static void setWhitelistReady(Context context) {
        try {
            Intent intent = new Intent(context, BlockingScreenService.class);
            intent.setAction(BlockingScreenService.ACTION_SET_WHITELIST_STATE);
            intent.putExtra(EXTRA_WHITELIST_STATE, WhitelistPicker.State.Ready);
            context.startService(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Runs the given code on the main thread. Every add and remove of the view goes through here,
     * so all of them run in the order they were posted.
     */
    public void runOnUiThread(Runnable runnable) {
        try {
            if (uiHandler == null) {
                uiHandler = new Handler(BlockingScreenService.this.getMainLooper());
            }
            uiHandler.post(runnable);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Suppresses showing for l milliseconds. Clearing the handler first cancels any earlier reset,
     * so a new call restarts the window. For example, a 5000 ms call followed one second later by
     * a 2000 ms call turns shouldForeground back on at three seconds, not at five. If onCreate
     * failed, mHandler is null and the exception is only logged.
     */
    public void dontBlockForMs(long l) {
        try {
            mHandler.removeCallbacksAndMessages(null);
            shouldForeground = false;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        shouldForeground = true;
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            }, l);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * After hiding and clearing the static flags, stopService leads to onDestroy, which calls hide
     * again; by then showing is already false.
     */
    public void destroy() {
        GeneralInfo.log("inside destroy() of BlockingScreenService!");
        hide(blockingScreenView);
        activityResumed = false;
        showing = false;
        stopService(new Intent(this, BlockingScreenService.class));
    }

    /**
     * Brings the blocking screen up or updates it. The lock-screen check, the blocking state, the
     * suppression window, the mode choice, the activity launch and the overlay attach run in that
     * order. The mode is stored last, so every comparison inside sees the previous mode.
     */
    public synchronized void show(boolean blocking) {
        try {
            if (Policy.debugBlock >= 2) {
                GeneralInfo.log("inside show()... blocking: " + blocking);
            }
            // On the lock screen the view is shown only for a blocking request, when policy allows
            // blocking there and the accessibility service is enabled. In every other locked case
            // the view is hidden, except in Knox kiosk mode, and then the method returns.
            if (isLocked() && !(blocking && Policy.blockOnLockScreen && canDetectKeyguard())) {
                if (!KnoxPolicy.shouldUseKnoxKioskMode()) {
                    hide(blockingScreenView);
                }
                return;
            }

            // Runs before the shouldForeground check, so the view's blocking state still follows
            // the request while showing is suppressed.
            setBlocking(blocking);

            if (!shouldForeground) {
                return;
            }

            // Sent as a local broadcast, so only receivers inside this process can act on it.
            closeOtherActivities();

            final Mode newMode = getAppropriateMode();
            if (mode != newMode) {
                GeneralInfo.log("new mode for blockingscreen: " + newMode);
            }

            // if we're transitioning to Activity mode...
            if (newMode == Mode.ACTIVITY &&
                    mode != Mode.ACTIVITY && showing) {
                // ... remove window
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getWindowManager().removeView(blockingScreenView);
                        }
                        catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                    }
                });
                // Cleared right away, even though the removal only runs later on the main thread,
                // so the overlay code below sees the window as gone.
                showing = false;
            }

            // The activity is started when it is not resumed and skips remain, when the request is
            // non-blocking, or when the mode is switching to ACTIVITY. For example, a blocking
            // request in an unchanged WINDOW mode with the activity resumed starts nothing and
            // only raises foregroundSkips.
            if ((!activityResumed &&
                foregroundSkips > 0) ||
                !blocking ||
                (newMode != mode &&
                 newMode == Mode.ACTIVITY)) {
                // In Knox kiosk mode in the managed state, the launcher request goes to
                // KnoxMDMService, and only while the screen is on.
                if (KnoxPolicy.shouldUseKnoxKioskMode() && Globals.inManagedState) {
                    if (Utils.isScreenOn(BlockingScreenService.this.getApplicationContext())) {
                        showLauncher(true);
                    }
                }
                else {
                    // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK
                    // ends any existing task of the activity, so a fresh instance is created.
                    Intent intent = new Intent(BlockingScreenService.this.getApplicationContext(), BlockingScreenActivity.class);
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                    );
                    // The view action and the blocking flag are added only in ACTIVITY mode;
                    // otherwise the activity is started without an action.
                    if (newMode.equals(Mode.ACTIVITY)) {
                        intent.setAction("and.dev.cell.ACTION_SHOW_BLOCKINGSCREEN_VIEW");
                        intent.putExtra(EXTRA_BLOCKING, blocking);
                    }
                    BlockingScreenService.this.startActivity(intent);
                }
            }
            else {
                foregroundSkips++;
            }

            // WINDOW and ACCESSIBILITY both draw the view as an overlay rather than inside the
            // activity.
            if (newMode != Mode.ACTIVITY) {
                if (mode != newMode) {
                    // On a change of mode, hide removes the old overlay and clears showing, so the
                    // attach below runs again under the new mode.
                    hide(blockingScreenView);
                }

                // add window
                if (Utils.isScreenOn(getApplicationContext())) {
                    if (!showing) {
                        GeneralInfo.log("adding view");
                        // Inflated with the accessibility service context when that service is
                        // enabled, otherwise with the application context. A change of context
                        // re-inflates the view.
                        final BlockingScreenView bsv = getView(getContext());

                        // A view that still has a parent cannot be added again, so the detach is
                        // posted first. In WINDOW mode it reaches the main thread before the
                        // posted addView.
                        final ViewParent parent = bsv.getParent();
                        if (parent instanceof ViewGroup) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((ViewGroup)parent).removeView(bsv);
                                    } catch (Exception e) {
                                        ExceptionTracker.log(e);
                                    }
                                }
                            });
                        }

                        if (newMode == Mode.ACCESSIBILITY) {
                            CellAccessibilityService.addView(bsv);

                            // On feature phones getLayoutParams leaves out FLAG_NOT_FOCUSABLE, and
                            // here the view asks for focus so it can take key input.
                            if (Utils.isFeaturePhone(getApplicationContext())) {
                                bsv.requestFocus();
                            }
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        getWindowManager().addView(bsv, getLayoutParams());
                                    } catch (Exception e) {
                                        ExceptionTracker.log(e);
                                    }
                                }
                            });
                        }

                        // Set as soon as the attach is issued, not when it completes, so a
                        // repeated show does not add the view twice.
                        showing = true;
                    }
                } else {
                    // With the screen off, the overlay is removed instead of added.
                    hide(blockingScreenView);
                }
            }

            mode = newMode;
        }
        catch (Exception e) {
            // An exception here leaves earlier steps applied and mode unchanged.
            ExceptionTracker.log(e);
        }
    }

    /**
     * Passes activityResumed along with the request so KnoxMDMService can take it into account.
     */
    private void showLauncher(boolean show) {
        try {
            Intent intent = new Intent(getApplicationContext(), KnoxMDMService.class);
            intent.setAction("and.dev.cell.ACTION_SHOW_LAUNCHER");
            intent.putExtra("and.dev.cell.EXTRA_SHOW_LAUNCHER", show);
            intent.putExtra("and.dev.cell.EXTRA_ACTIVITY_RESUMED", activityResumed);
            startService(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * The keyguard is treated as detectable only when the accessibility service reports itself
     * enabled.
     */
    private boolean canDetectKeyguard() {
        try {
            if (CellAccessibilityService.isEnabled) {
                return true;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return false;
    }

    /**
     * Full-screen, translucent overlay parameters using the window type from getInputLayer. The
     * flags differ by device kind, as noted in show. Returns null if construction throws.
     */
    private ViewGroup.LayoutParams getLayoutParams() {
        WindowManager.LayoutParams params = null;
        try {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getInputLayer(),
                    Utils.isFeaturePhone(getApplicationContext()) ?
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN :
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return params;
    }

    /**
     * TYPE_APPLICATION_OVERLAY is the window type apps must use for overlays from Android O on;
     * older releases use TYPE_SYSTEM_ALERT.
     */
    public static int getInputLayer() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    private void closeOtherActivities() {
        try {
            Intent intent = new Intent("and.dev.cell.ACTION_CLOSE_ACTIVITIES");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Always asks the activity to close, through the launcher request in Knox kiosk mode or a
     * local broadcast otherwise. The window removal happens only outside ACTIVITY mode and only
     * while showing. bsv is captured because the removal runs later on the main thread.
     */
    public synchronized void hide(final BlockingScreenView bsv) {
        closeActivity();

        if (mode != Mode.ACTIVITY) {
            if (Policy.debugBlock >= 2) {
                GeneralInfo.log("showing: " + showing);
            }
            if (showing) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getWindowManager().removeView(bsv);
                        } catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                    }
                });
                showing = false;
            }
        }
    }

    /**
     * With no view yet, only the field is recorded. Once a view exists, only a true/false change
     * is forwarded, so repeated identical calls do not touch the view.
     */
    void setBlocking(boolean blocking) {
        try {
            if (Policy.debugBlock >= 2) {
                GeneralInfo.log("setting blocking: " + blocking + " blockingScreenView: " + blockingScreenView);
            }
            if (blockingScreenView == null) {
                this.blocking = blocking;
                return;
            }
            if (blocking && !this.blocking) {
                this.blocking = true;
                blockingScreenView.setBlocking(true);
            }
            else if (!blocking && this.blocking) {
                this.blocking = false;
                blockingScreenView.setBlocking(false);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * In Knox kiosk mode the launcher is hidden in place of the broadcast, and the broadcast is
     * skipped.
     */
    private void closeActivity() {
        try {
            if (KnoxPolicy.shouldUseKnoxKioskMode()) {
                showLauncher(false);
                return;
            }
            Intent intent = new Intent("and.dev.cell.CLOSE_BLOCKINGSCREEN_ACTIVITY");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Reuses the cached view unless there is none or it was inflated with a different context. The
     * old view serves only as the root for layout params; attachToRoot false keeps the new view
     * detached. Returns null if inflation fails.
     */
    public BlockingScreenView getView(Context context) {
        try {
            if (blockingScreenView == null || blockingScreenView.getContext() != context) {
                blockingScreenView =
                        (BlockingScreenView) LayoutInflater.from(context).inflate(R.layout.blocking_screen_layout, blockingScreenView, false);
                GeneralInfo.log("inflated blockingscreenview with context " + context);
            }
            else {
                GeneralInfo.log("blockingscreenview is not null... not using new context");
            }
            // Reapplies the stored zone so a freshly inflated view shows it; updateZone ignores a
            // null name.
            updateZone(mZoneName);

            return blockingScreenView;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return null;
    }

    /**
     * Prefers the accessibility service instance as the context when that service is enabled.
     */
    private Context getContext() {
        try {
            if (CellAccessibilityService.isEnabled) {
                return CellAccessibilityService.service;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return getApplicationContext();
    }

    /**
     * Cached after the first lookup.
     */
    public WindowManager getWindowManager() {
        if (wm == null) {
            wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        }
        return wm;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            GeneralInfo.log("inside create new BlockingScreenService: " + this + " activityResumed: " + activityResumed);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        // background handler used by dontBlockForMs
        try {
            // The thread is quit in onDestroy, which also drops any pending shouldForeground
            // reset.
            HandlerThread thread = new HandlerThread("dontBlockHandlerThread");
            thread.start();
            mHandler = new Handler(thread.getLooper());
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Dispatches each command by action. A null intent, as after a sticky restart, is ignored. A
     * null action makes the switch on a String throw, and the catch logs it. The floating-window
     * cases dereference blockingScreenView directly, so before the first inflation they only log
     * an exception.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                switch (intent.getAction()) {
                    case ACTION_SHOW:
                        shouldForeground = intent.getBooleanExtra(EXTRA_SHOULD_FOREGROUND, false) ||
                                shouldForeground;
                        // A missing extra counts as a blocking request.
                        show(intent.getBooleanExtra(BlockingScreenService.EXTRA_BLOCKING, true));
                        break;

                    case ACTION_BACK_PRESSED:
                        backPressed();
                        break;

                    case ACTION_ACTIVITY_PAUSED:
                        activityPaused();
                        break;

                    case ACTION_ACTIVITY_RESUMED:
                        activityResumed();
                        break;

                    case ACTION_HIDE:
                        // Hides when no floating windows are open or the activity is not resumed.
                        // Otherwise, and also when there is no view at all, it only turns blocking
                        // off.
                        if (blockingScreenView != null &&
                            (blockingScreenView.floatingWindows.isEmpty() ||
                            !activityResumed)) {
                            hide(blockingScreenView);
                            // Cancels any pending dontBlockForMs reset and allows showing again at
                            // once.
                            resetShouldForeground();
                        }
                        else {
                            // we should hide, but can't, because user is in a floating window. just make this non-blocking.
                            GeneralInfo.log("no longer blocking but still showing blockingScreen because user in floating window");
                            setBlocking(false);
                        }
                        break;

                    case ACTION_DESTROY_SERVICE:
                        destroy();
                        break;

                    case ACTION_DONT_FOREGROUND:
                        dontBlockForMs(intent.getIntExtra(EXTRA_DONT_FOREGROUND_MS, 5000));
                        break;

                    case ACTION_SWITCH_TRIGGER:
                        switchTrigger((TriggerInfo)intent.getParcelableExtra("and.dev.cell.EXTRA_TRIGGER_INFO"));
                        break;

                    case ACTION_ACCESSIBILITY_ENABLED:
                        accessibilityEnabled();
                        break;

                    case ACTION_SET_WHITELIST_STATE:
                        setWhitelistState((WhitelistPicker.State)intent.getSerializableExtra(EXTRA_WHITELIST_STATE));
                        break;

                    case ACTION_SHOW_CC_TICKET:
                        blockingScreenView.addFloatingView(new ContactSupportView(blockingScreenView.getContext(), blockingScreenView), true);
                        break;

                    case ACTION_SHOW_DIALER:
                        blockingScreenView.launchDialer();
                        break;

                    case ACTION_SHOW_EMERGENCY:
                        blockingScreenView.addFloatingView(new EmergencyDialer(blockingScreenView.getContext(), blockingScreenView), true);
                        break;

                    case ACTION_SHOW_DEMO_MODE_CONTROLS:
                        blockingScreenView.addFloatingView(new DemoModeView(blockingScreenView.getContext(), this), true);
                        break;

                    case ACTION_SHOW_CONTACTS:
                        blockingScreenView.addFloatingView(new WhitelistContactsPicker(blockingScreenView.getContext(), blockingScreenView), true);
                        break;

                    case ACTION_SHOW_OVERRIDE:
                        blockingScreenView.addFloatingView(new OverrideScreen(blockingScreenView.getContext(), blockingScreenView), true);
                        break;

                    case ACTION_SHOW_COMPANY_WHITELIST:
                        // -1 is passed when the caller gave no index.
                        int index = intent.getIntExtra(EXTRA_COMPANY_WHITELIST_INDEX, -1);
                        blockingScreenView.showCompanyWhitelist(index);
                        break;
                }
            }
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY;
    }

    /**
     * Does nothing when the current view has no whitelist picker.
     */
    private void setWhitelistState(WhitelistPicker.State ready) {
        try {
            WhitelistPicker picker = blockingScreenView.getWhitelistPicker();
            if (picker != null) {
                picker.setCurrentState(ready);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Hides first, while mode still tells hide how to remove the view, then stops the background
     * looper.
     */
    @Override
    public void onDestroy() {
        try {
            GeneralInfo.log("BlockingScreenService.onDestroy() called");
            hide(blockingScreenView);
            if (mHandler != null) {
                mHandler.getLooper().quit();
            }
            activityResumed = false;
            showing = false;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        super.onDestroy();
    }

    /**
     * A null name leaves the previous zone in place. The stored name is applied to any later view
     * through getView.
     */
    private void updateZone(String eventZone) {
        if (eventZone == null) {
            return;
        }

        try {
            mZoneName = eventZone;
            if (blockingScreenView != null) {
                blockingScreenView.updateZone(mZoneName);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void switchTrigger(TriggerInfo trigger) {
        try {
            updateZone(Policy.getZoneName(trigger));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void accessibilityEnabled() {
        try {
            if (blockingScreenView != null) {
                blockingScreenView.accessibilityEnabled();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Only records the flag; the next show reads it when deciding whether to launch the activity.
     */
    private void activityResumed() {
        activityResumed = true;
    }

    private void resetShouldForeground() {
        try {
            shouldForeground = true;
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * pop takes the top window off the stack before the view removes it, so each press closes one
     * window.
     */
    private void backPressed() {
        try {
            // close the topmost floating window first; hide only when none are left and not blocking
            if (blockingScreenView.floatingWindows.isEmpty()) {
                if (!blocking) {
                    hide(blockingScreenView);
                }
            } else {
                blockingScreenView.removeFloatingView(blockingScreenView.floatingWindows.pop());
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Clears the resumed flag and the skip count, so the next blocking show skips one launch. A
     * non-blocking screen that is showing also loses its floating windows and is hidden.
     */
    private void activityPaused() {
        try {
            GeneralInfo.log("activityPaused: showing: " + showing + " blocking: " + blocking);
            activityResumed = false;
            foregroundSkips = 0;
            if (showing && !blocking) {
                blockingScreenView.removeAllFloatingViews();
                hide(blockingScreenView);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Lets bound clients in the same process get this service instance directly.
     */
    public class BlockingScreenBinder extends Binder {
        BlockingScreenService getService() {
            return BlockingScreenService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Uses isKeyguardLocked from Jelly Bean on and inKeyguardRestrictedInputMode before that.
     * Returns true on any failure, so show then treats the device as locked.
     */
    boolean isLocked() {
        try {
            if (km == null) {
                km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            }
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                    km.isKeyguardLocked() :
                    km.inKeyguardRestrictedInputMode();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return true;
    }

    /**
     * Only logs the click.
     */
    public void onClickOverrideButton(View v) {
        try {
            GeneralInfo.log("onClickOverrideButton");
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void stopSoftBlocking() {
    }

    /**
     * Unlike getContext, returns null rather than the application context when the accessibility
     * service is off.
     */
    public Context getContextForDrawing() {
        try {
            if (CellAccessibilityService.isEnabled) {
                return CellAccessibilityService.service;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return null;
    }

    /**
     * Knox kiosk mode forces ACTIVITY. Otherwise ACCESSIBILITY needs Lollipop MR1, the
     * accessibility service, a blocking request and an idle call state. WINDOW needs a blocking
     * request, Lollipop or later, overlay permission from Marshmallow on, and an unlocked device.
     * Everything else, such as a non-blocking request, gives ACTIVITY. For example, a blocking
     * request during an active call with overlay permission and an unlocked screen yields WINDOW.
     * On error the current mode is returned.
     */
    Mode getAppropriateMode() {
        Mode result = mode;
        try {
            if (KnoxPolicy.shouldUseKnoxKioskMode()) {
                return Mode.ACTIVITY;
            }

            result =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                            CellAccessibilityService.isEnabled &&
                            blocking &&
                            CellService.callState == TelephonyManager.CALL_STATE_IDLE ?
                            Mode.ACCESSIBILITY :
                            blocking &&
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || SpecialPermissions.checkDrawOverOtherApps(getApplicationContext())) &&
                                    !isLocked() ?
                                    Mode.WINDOW :
                                    Mode.ACTIVITY;
        }  catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return result;
    }

    /**
     * Callback contract with a single onBackPressed method.
     */
    public interface BackPressedListener {
        void onBackPressed();
    }
}
