/*
 * Handles a repeating alarm broadcast by starting `CellService` with the repeating-alarm action
 * and then incrementing the "Alarms" statistic; any failure is logged, not rethrown.
 */
package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service with the
 * and.dev.cell.ACTION_REPEATING_ALARM action.
 */
public class RepeatingAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            CellService.start(context,"and.dev.cell.ACTION_REPEATING_ALARM");
            ServerCommunication.incrementStat(context, "Alarms");
        }catch(Exception ex)
        {
            ExceptionTracker.log(ex);
        }
    }
}
