/*
 * Runs as a started Android service that turns intents into calls on a NotificationPolicyManager.
 * The static start and toggleDND methods build an intent carrying one of the ACTION_ constants and
 * start the service. onStartCommand switches on that action and fetches the manager through
 * getNotificationPolicyManager, which resolves a type, disposes the old manager when the type
 * changes, and builds a ConditionPolicy or a NotificationPolicy. The manager and its type live in
 * fields across commands, and onDestroy disposes the current one. Below API 23 (M), both starters
 * and onStartCommand return without doing anything.
 */
package and.dev.cell;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * Handles do not disturb toggling and re-enabling
 * and initializing NotificationPolicy
 */
public class DoNotDisturbService extends Service {

    /**
     * onStartCommand matches these action strings exactly, so callers must pass these constants
     * rather than equivalent text.
     */
    static final String ACTION_INITIALIZE = "and.dev.cell_ACTION_INITIALIZE";
    static final String ACTION_RESET_DND = "and.dev.cell_ACTION_RESET_DND";
    static final String ACTION_RESTORE_DND = "and.dev.cell_ACTION_RESTORE_DND";
    static final String ACTION_TOGGLE_DND = "and.dev.cell_ACTION_TOGGLE_DND";
    static final String EXTRA_TOGGLE = "and.dev.cell.EXTRA_TOGGLE";
    static final String ACTION_DISPOSE = "and.dev.cell._ACTION_DISPOSE";
    private final String TAG = "[" + this.getClass().getSimpleName() + "]";
    private NotificationPolicyManager notificationPolicyManager;
    /**
     * -1 until the first manager is resolved; afterwards it holds the last type that was passed in
     * or auto-selected, 0 or 1.
     */
    private int managerType = -1;

    /**
     * sets reference to current NotificationPolicyManager
     *     will always return latest initialized one, rebuilding it
     *     when the type changes or none exists yet
     *
     * called from within main thread only
     * @param type - type of NotificationPolicyManager
     * @return - new or existing NotificationPolicyManager
     */
    private NotificationPolicyManager getNotificationPolicyManager(int type){
        try {
            // -1 means auto-select: type 1 on API 24+ when
            // Policy.notificationPolicyConditionalProvider is set, otherwise type 0.
            if (type == -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Policy.notificationPolicyConditionalProvider)
                    type = 1;
                else
                    type = 0;
            }
            // The manager is rebuilt only when the type changes or none exists. For example, a
            // restore with a stored type of 0, after a toggle built a type 1 manager, disposes the
            // ConditionPolicy and creates a NotificationPolicy.
            if (type != managerType || notificationPolicyManager == null) {
                if (notificationPolicyManager != null)
                    notificationPolicyManager.dispose();
                // Type 1 yields a ConditionPolicy only on API 24 and later; type 0 yields a
                // NotificationPolicy.
                if (type == 1 && Build.VERSION.SDK_INT >= 24)
                    notificationPolicyManager = new ConditionPolicy(this);
                else if (type == 0)
                    notificationPolicyManager = new NotificationPolicy(this);
            }
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
        // Stores the resolved type, so the next call with the same type reuses the existing
        // manager instead of rebuilding it.
        managerType = type;
        return notificationPolicyManager;
    }

    /**
     * Starts service
     * @param context - can be a service
     * @param action - what action to send in intent
     */
    public static void start(Context context, String action){
        try {
            // Below M this is a no-op, matching the version check in onStartCommand.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            Intent intent = new Intent(context, DoNotDisturbService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    /**
     * starts service with ACTION_TOGGLE_DND and extra boolean to
     * toggle on or off
     * @param context - application context
     * @param toggle - toggle on or off
     */
    public static void toggleDND(Context context, boolean toggle){
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            Intent intent = new Intent(context, DoNotDisturbService.class);
            intent.setAction(DoNotDisturbService.ACTION_TOGGLE_DND);
            // onStartCommand reads this extra back, defaulting to false when it is absent.
            intent.putExtra(EXTRA_TOGGLE, toggle);
            context.startService(intent);
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it offers no binder.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return START_NOT_STICKY;
            final String action = intent.getAction();
            if (action != null) {
                if (Policy.debugDnd >= 9) GeneralInfo.log(TAG + " on start command: " + action);
                switch (action) {
                    case ACTION_TOGGLE_DND:
                        getNotificationPolicyManager(-1)
                                .toggleDoNotDisturb(intent.getBooleanExtra(EXTRA_TOGGLE, false));
                        break;
                    case ACTION_RESTORE_DND:
                        // Restore does not auto-select. It uses the type saved under
                        // "donotdisturb"/"doNotDisturbType" (default 0), so it goes through the
                        // manager of that stored type.
                        getNotificationPolicyManager(Prefs.getInt("donotdisturb", "doNotDisturbType", 0))
                                .restoreNotificationPolicy();
                        break;
                    case ACTION_RESET_DND:
                        getNotificationPolicyManager(-1).resetDoNotDisturb();
                        break;
                    case ACTION_INITIALIZE:
                        // Initialize only builds or reuses the manager, as a side effect of the
                        // lookup.
                        getNotificationPolicyManager(-1);
                        break;
                    case ACTION_DISPOSE:
                        // Disposes the manager that the auto-selected type resolves to, after
                        // rebuilding it first if the type changed. The field keeps the reference.
                        getNotificationPolicyManager(-1).dispose();
                        break;
                }
            }
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
        // START_STICKY asks the system to recreate the service after it is killed; below M the
        // method returns START_NOT_STICKY instead.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            GeneralInfo.log(TAG + " onDestroy");
            // Releases the live manager when the service ends.
            if (notificationPolicyManager != null)
                notificationPolicyManager.dispose();
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }
}
