/*
 * Applies and removes do not disturb, keeping the inherited toggled-on flag in step with the rule.
 * Turning on keeps the current state only if none is saved yet and applies the app's notification
 * policy. It then adds an enabled rule whose condition URI spans all day on every day, and starts
 * ConditionProvider with a true condition for that rule. Turning off removes every automatic zen
 * rule the manager returns and restores the saved policy. Both directions first require
 * notification policy access, and interruptionFilterChanged re-applies the rule if the filter
 * changes during the managed state.
 */
package and.dev.cell;

import android.app.AutomaticZenRule;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.Condition;

import androidx.annotation.RequiresApi;

import java.util.Map;

import sdk.insert.io.Insert;

/*****************************************************************************************************************************************************************************
 *
 *
 *      Turns do not disturb on through an automatic zen rule whose condition is supplied by ConditionProvider.
 *
 *
 *****************************************************************************************************************************************************************************/

@RequiresApi(api = 24)
public class ConditionPolicy extends NotificationPolicyManager {
    /**
     * Extra key that carries the Condition to ConditionProvider.
     */
    final static String EXTRA_CONDITION = "EXTRA_CONDITION";
    /**
     * Intent action that ConditionProvider checks before calling notifyCondition.
     */
    final static String ACTION_DND_ON = "and.dev.cell.DND_ON";


    @Override
    protected void interruptionFilterChanged(final int interruptionFilter) {
        try {
            // Only a filter different from the one this class applies matters. Outside the managed
            // state the flag is just cleared; inside it, clearing the flag lets dndOn pass its
            // guard and add the rule again.
            if (interruptionFilter != getNotificationFilter()) {
                if (!Globals.inManagedState) {
                    setDoNotDisturbToggledOn(false, 1);
                }
                else {
                    synchronized (doNotDisturbLock) {
                        if (isDoNotDisturbToggledOn()) {
                            GeneralInfo.log("do not disturb turned off while in blocking");
                            setDoNotDisturbToggledOn(false, 1);
                            toggleDoNotDisturb(true);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private String toDayList(final int[] mDays) {
        // Joins days with dots; for example {1,2,3} gives "1.2.3", and null or an empty array
        // gives an empty string.
        if (mDays == null || mDays.length == 0) return "";
        final StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < mDays.length; i++) {
                if (i > 0) {
                    sb.append('.');
                }
                sb.append(mDays[i]);
            }
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return sb.toString();
    }

    ConditionPolicy(Context context) {
        super(context);
    }

    @Override
    public void toggleDoNotDisturb(final boolean turnedOn) {
        try {
            if (Policy.debugDnd >= 1) GeneralInfo.log("inside toggle do not disturb " + turnedOn);
            // Without policy access both directions return silently and the flag is left as it
            // was.
            if (mNotificationManager == null || !mNotificationManager.isNotificationPolicyAccessGranted())
                return;

            if (turnedOn)
                dndOn();
            else
                dndOff();
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private synchronized void dndOff() {
        try {
            // Does nothing unless this class turned do not disturb on.
            if (!isDoNotDisturbToggledOn()) return;

            // getAutomaticZenRules lists only the rules owned by this app, so every one of them is
            // removed.
            for (Map.Entry<String,AutomaticZenRule> entry : mNotificationManager.getAutomaticZenRules().entrySet())
                mNotificationManager.removeAutomaticZenRule(entry.getKey());

            setDoNotDisturbToggledOn(false, 1);
            restorePolicy();
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private synchronized void dndOn() {
        try {
            if (isDoNotDisturbToggledOn()) return;
            // With the Android Auto fix enabled and its policy active, do not disturb is left off.
            if (Policy.doAndroidAutoFix && inAndroidAutoPolicy) return;

            // The current state is captured only when none is saved yet, before
            // setNotificationPolicy changes it.
            if (getSavedInterruptionFilter() == null) {
                updateDoNotDisturbPolicy(mNotificationManager);
            }

            mNotificationManager.setNotificationPolicy(getNotificationPolicy());

            // Schedule covering every day, all day
            final ScheduleInfo mInfo = new ScheduleInfo();

            mInfo.days = new int[] {1,2,3,4,5,6,7};
            mInfo.startHour = 0;
            mInfo.startMinute = 0;
            // These give end "24.59" in the condition URI, with start "0.0".
            mInfo.endHour = 24;
            mInfo.endMinute = 59;

            final AutomaticZenRule rule = new AutomaticZenRule(mContext.getString(R.string.condition_policy_name),
                                  new ComponentName(Insert.getApplicationContext(), ConditionProvider.class),
                                                      toScheduleConditionId(mInfo),
                                        getNotificationFilter(), true);

            // A true condition with an empty summary, tied to the rule's condition id.
            final Condition condition = new Condition(rule.getConditionId(), "", Condition.STATE_TRUE);

            mNotificationManager.addAutomaticZenRule(rule);

            Intent mIntent = new Intent(Insert.getApplicationContext(), ConditionProvider.class);
            mIntent.setAction(ACTION_DND_ON);
            mIntent.putExtra(EXTRA_CONDITION, condition);
            // Sent as a service start so that ConditionProvider's onStartCommand can call
            // notifyCondition with it.
            mContext.startService(mIntent);
            setDoNotDisturbToggledOn(true, 1);
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private Uri toScheduleConditionId(final ScheduleInfo mInfo) {
        try {
            return new Uri.Builder().scheme(Condition.SCHEME)
                    .authority("android")
                    .appendPath("schedule")
                    .appendQueryParameter("days", toDayList(mInfo.days))
                    .appendQueryParameter("start", mInfo.startHour + "." + mInfo.startMinute)
                    .appendQueryParameter("end", mInfo.endHour + "." + mInfo.endMinute)
                    .appendQueryParameter("exitAtAlarm", String.valueOf(mInfo.exitAtAlarm))
                    .build();
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
        // Returns null if building the URI throws.
        return null;
    }



}
