/*
 * Starts CellService on any broadcast it receives, unless CellService.service is already set; the
 * start call is skipped in that case, and exceptions are logged.
 */
package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ONCellReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
        	System.out.println("**************Inside Cell Power Receiver");
            if (CellService.service == null) {
                CellService.start(context);
            } 
        
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
