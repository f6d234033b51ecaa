/*
 * Tracks which app has focus from Knox application-focus broadcasts, keeping
 * Globals.foregroundActivity as a one-item list holding the package that last gained focus.
 */
package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class KnoxFocusChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			String action = intent.getAction();
			if (action != null && action.equals("com.samsung.android.knox.intent.action.APPLICATION_FOCUS_CHANGE"))
			{
				// The extra is a component name of the form "package/class"; the split keeps only
				// the package part.
				String packagename = intent.getStringExtra("com.samsung.android.knox.intent.extra.APPLICATION_FOCUS_COMPONENT_NAME").split("/")[0];
				String focusChange = intent.getStringExtra("com.samsung.android.knox.intent.extra.APPLICATION_FOCUS_STATUS");

				if ((Globals.inManagedState && Policy.debugScreenStates > 3) || Policy.debugScreenStates >= 10)
					GeneralInfo.log("packagename " + packagename + " focuschange " + focusChange);

				if (focusChange.equals("gained"))
				{
					{
						// Replaces the list instead of adding to it, so only the newest focused
						// package is kept.
						Globals.foregroundActivity = new ArrayList<String>() {
							{
								add(packagename);
							}
						};
					}
				}
				else
				{
					// A loss only clears the list when it names the package in it. A late "lost"
					// from the previous app arrives after the new app's gain has replaced the
					// list, so it does not wipe the newer entry.
					if (Globals.foregroundActivity.contains(packagename))
						Globals.foregroundActivity.clear();
				}
			}
		} catch (Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
}
