/*
 * Shortens the wait for a pending policy update when the network connects.
 */
package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    public ConnectionChangeReceiver() {
    }

    // When the network connects while a policy update is pending, force the policy loop to run
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
			// Leaves at once when no policy update is pending.
			if(!Globals.needToDoPolicy) return;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if ((activeNetwork != null) && activeNetwork.isConnected() && Globals.needToDoPolicy) {
                // Only the log depends on the service existing; the counter is set either way.
                if (CellService.service != null)
                    GeneralInfo.log("Network is connecting... do policy now");
                // Multiplying by 1.0 and casting back to int leaves a whole value unchanged (12
                // stays 12) and would truncate a fractional one.
                CellService.policyLoops = (int) ((CellService.updateFrequency * 1.0));
            }
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
