/*
 * Reports the do not disturb condition that ConditionPolicy sends to it by a service start to the
 * system through notifyCondition; the connection and subscription callbacks only log.
 */
package and.dev.cell;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.Condition;
import android.service.notification.ConditionProviderService;

@TargetApi(24)
public class ConditionProvider extends ConditionProviderService {

    @Override
    public void onConnected() {
        GeneralInfo.log("ConditionProvider onConnected!");
    }
    @Override
    public void onSubscribe(Uri conditionId) {
        GeneralInfo.log("onSubscribe: " + conditionId); }
    @Override
    public void onUnsubscribe(Uri conditionId) {
        GeneralInfo.log("onUnsubscribe: " + conditionId); }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        try {
            if (startIntent.getAction() != null) {
                    // Only the DND_ON action is handled; other actions return with nothing
                    // reported.
                    if (ConditionPolicy.ACTION_DND_ON.equals(startIntent.getAction())) {
                            Bundle extras = startIntent.getExtras();
                            // The Condition comes back from the extras under the same key that
                            // ConditionPolicy used.
                            notifyCondition((Condition) extras.getParcelable(ConditionPolicy.EXTRA_CONDITION));
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        // Sticky so the system restarts the provider if it is killed
        return Service.START_STICKY;
    }
}
