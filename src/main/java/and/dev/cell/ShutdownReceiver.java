/*
 * Handles the system shutdown broadcast. It logs the event, and only when
 * Policy.checkKnoxStateOnShutdown is set does it zero Policy.allowBlocking and mark the device
 * unmanaged. If Policy.useKnox is also set, it starts the Knox service with a status-check action.
 * register and unregister attach this instance to a context for ACTION_SHUTDOWN and should be
 * called on the same instance.
 */
package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            GeneralInfo.log("device is shutting down!");
            if (!Policy.checkKnoxStateOnShutdown) {
                return;
            }
            Policy.allowBlocking = 0;
            ManagedDeviceService.setUnmanaged(context, false);
            if (Policy.useKnox) {
                KnoxMDMService.start(context, "and.dev.cellACTION_CHECK_KNOX_STATUS");
            }
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    void register(Context context) {
        try {
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_SHUTDOWN));
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    void unregister(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {ExceptionTracker.log(e);}
    }
}
