/*
 * Tracks whether the screen is on in shared globals, and on every screen-on asks CellService for a
 * device search that uses the policy's maximum scan length. A second, app-local receiver listens
 * for an internal broadcast that sets a one-shot flag. The next screen-on then also starts a
 * potential GPS trip, if the app-only power-save policy is on, and clears the flag. register must
 * run before any events arrive, and unregister removes both receivers.
 */
package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class ScreenReceiver extends BroadcastReceiver
{
    BroadcastReceiver localReceiver;
    static final String ACTION_START_POTENTIAL_TRIP_ON_SCREEN_UNLOCK = "and.dev.cell." + "ACTION_START_POTENTIAL_TRIP_ON_SCREEN_UNLOCK";
    /**
     * Static, so all instances share it: the local receiver sets it, and the next screen-on with
     * the policy enabled consumes it.
     */
    private static boolean startPotentialTripOnScreenUnlock;

    public ScreenReceiver()
    {
        localReceiver = getLocalReceiver();
    }

    private BroadcastReceiver getLocalReceiver()
    {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startPotentialTripOnScreenUnlock = true;
            }
        };
    }

    @Override 
    public void onReceive(Context c, Intent i) 
    { 
        String action;
        try
        {
            action = i.getAction();
            // Intents without an action are ignored.
            if(action == null)
                return;;
        
            if (action.equals(Intent.ACTION_SCREEN_OFF)) 
            { 
                if(Policy.debugConnections >= 9 || Policy.debugBlock == 1 || Policy.debugScreenOn > 0)
                    GeneralInfo.log("Screen Off: Battery: " + Globals.currentBattery);
                
                Globals.isScreenOn = false; 
            } 
            
            else if (action.equals(Intent.ACTION_SCREEN_ON)) 
            { 
                Globals.isScreenOn = true;
                // Wall-clock milliseconds of the most recent screen-on, kept for other code that
                // reads Globals.
                Globals.screenOnTime = System.currentTimeMillis();
                
                if(Policy.debugConnections >= 9 || Policy.debugBlock == 1 || Policy.debugScreenOn > 0)
                    GeneralInfo.log("Screen On: Battery: " + Globals.currentBattery);

                if(Policy.doAppOnlyPowerSaveFix && startPotentialTripOnScreenUnlock) {
                    GeneralInfo.log("starting potential gps trip on screen unlock beause of power saving mode");
                    // The flag is cleared before the trip starts, so one arming yields at most one
                    // trip.
                    startPotentialTripOnScreenUnlock = false;
                    CellService.start(c, "and.dev.cell.ACTION_START_POTENTIAL_GPS_TRIP");
                }
                // These steps run on every screen-on, whether or not a trip was started above.
                ServerCommunication.incrementStat(c, "fullScreenTrigger");
                Intent intent = new Intent(c, CellService.class);
                intent.setAction("and.dev.cell.ACTION_DEVICE_SEARCH");
                intent.putExtra("and.dev.cell.EXTRA_SCAN_LENGTH", Policy.maxScanLength);
                CellService.start(c, intent);
            } 
        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    void register(Context context)
    {
        try
        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Screen on/off broadcasts are only delivered to receivers registered at runtime,
            // which is why this receiver is not declared statically.
            context.registerReceiver(this, filter);
            // LocalBroadcastManager delivers only broadcasts sent inside this app, so only the app
            // itself can arm the flag.
            LocalBroadcastManager.getInstance(context).registerReceiver(localReceiver,
                    new IntentFilter(ACTION_START_POTENTIAL_TRIP_ON_SCREEN_UNLOCK));

        }

        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    void unregister(Context context)
    {
        try
        {
            // unregisterReceiver throws if this receiver was never registered; the exception is
            // caught and logged.
            context.unregisterReceiver(this);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(localReceiver);
        }

        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }
}
