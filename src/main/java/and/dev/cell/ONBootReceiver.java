/*
 * Starts CellService for any broadcast this receiver gets, whatever its action, and logs any
 * failure.
 */
package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ONBootReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            CellService.start ( context );
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
