package and.dev.cell;

import android.content.Context;

import androidx.annotation.RequiresApi;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Turns do not disturb on directly: the user's filter and policy are saved, then this app's policy
 * and the priority filter are applied; turning it off puts the saved ones back. The work runs in
 * order on one DND thread, so resetDoNotDisturb's clearing of the saved filter comes after it.
 */
@RequiresApi(api = 23)
public class NotificationPolicy extends NotificationPolicyManager {

    NotificationPolicy(Context context) {
        super(context);
        mDndThreadPoolExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * The user turned do not disturb off (or changed it) while the trip is managed: it is applied
     * again, without saving this app's own state as the user's.
     */
    @Override
    protected void interruptionFilterChanged(final int interruptionFilter) {
        try {
            if (interruptionFilter != getNotificationFilter() && Globals.inManagedState && isDoNotDisturbToggledOn()) {
                GeneralInfo.log("do not disturb turned off while in blocking");
                setDoNotDisturbToggledOn(false, TYPE_NOTIFICATION_POLICY);
                toggleDoNotDisturb(true);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public void toggleDoNotDisturb(final boolean enable) {
        try {
            mDndThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Policy.debugDnd >= 1) GeneralInfo.log("inside toggle do not disturb " + enable);
                        // Without policy access the calls below would throw SecurityException.
                        if (mNotificationManager == null || !mNotificationManager.isNotificationPolicyAccessGranted())
                            return;

                        if (enable)
                            dndOn();
                        else
                            dndOff();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void dndOn() {
        // Called on every pass of the managed state, so it does nothing once on.
        if (isDoNotDisturbToggledOn()) return;
        if (Policy.doAndroidAutoFix && inAndroidAutoPolicy) return;

        // The user's settings are saved only once, until resetDoNotDisturb clears them.
        if (getSavedInterruptionFilter() == null)
            updateDoNotDisturbPolicy(mNotificationManager);

        mNotificationManager.setNotificationPolicy(getNotificationPolicy());
        mNotificationManager.setInterruptionFilter(getNotificationFilter());
        setDoNotDisturbToggledOn(true, TYPE_NOTIFICATION_POLICY);
    }

    private void dndOff() {
        if (!isDoNotDisturbToggledOn()) return;

        // Cleared first, so the filter change below is not taken for the user turning it off.
        setDoNotDisturbToggledOn(false, TYPE_NOTIFICATION_POLICY);
        restorePolicy();
        if (getSavedInterruptionFilter() != null)
            mNotificationManager.setInterruptionFilter(getSavedInterruptionFilter());
    }
}
