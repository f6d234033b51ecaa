/*
 * Relays each broadcast it receives to in-process receivers through LocalBroadcastManager, copying
 * only the action and the extras.
 */
package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MessagingBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			Intent msgIntent = new Intent();
			Bundle bun = intent.getExtras();
			msgIntent.setAction(action);
			// getExtras returns null when the intent carries none, so extras are copied only when
			// present.
			if (bun != null)
				msgIntent.putExtras(bun);
			LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
}
