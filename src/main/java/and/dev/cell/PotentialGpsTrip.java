package and.dev.cell;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A one-second countdown session. If the GPS state is still POTENTIAL_TRIP when the countdown
 * ends, the trip is reported as a dud.
 */
class PotentialGpsTrip extends Session {

	Thread thread = null;
	private volatile int seconds;
	/**
	 * Confidence at or below 80 is reported as is; anything higher is capped at 80.
	 */
	private final int  MAX_SECONDS = 100, MAX_DUD_VEHICLE_CONFIDENCE = 80;
	private volatile boolean quit = false;
	private Context mContext;
	private int runningSecondsCounter = 0;
	private volatile int lastInVehicleConfidence = 0;
    private String deviceMAC;

	/**
	 * @param confidence - confidence that we are actually in vehicle
	 */
	PotentialGpsTrip(Context context, int confidence) {
		super(context);
		try {
			mContext = context;
			lastInVehicleConfidence = confidence;
			// Confidence is turned into seconds at half its value, for example 100 gives 50
			// seconds.
			this.seconds = confidence / 2;
			// The countdown thread reads the address as it starts, before a caller could set it.
			deviceMAC = Globals.deviceMAC;
			if(thread == null)
				thread = new PotentialGpsThread();
			// The countdown starts as soon as the object is built.
			thread.start();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	void setConfidence(int confidence){
		try {
			lastInVehicleConfidence = confidence;
			// Adds to the time that is left instead of resetting it: 30 seconds left plus
			// confidence 40 gives 50.
			synchronized (this) {
				this.seconds += confidence / 2;
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	class PotentialGpsThread extends Thread{

		/**
		 * counts down the remaining seconds; if the trip is still only potential afterwards,
		 * it is reported as a dud.
		 **/
		public void run(){
			try {
				GeneralInfo.log("starting potential gps trip");
				Globals.setInActiveSession(true);
                if(Policy.allowUseFBMethod == 4){
                    new TripReport(6, deviceMAC);
                }else{
                    new TripReport(2, "");
                }
				// Snapshot used at the end to count how many location changes arrived during the
				// countdown.
				int referenceNumberLocationChanges = Globals.locationChanges;
				PowerManager powerManager = (PowerManager) mContext
						.getSystemService(Context.POWER_SERVICE);
				// quit in the min of MAX_SECONDS and seconds
				while (seconds>0 && !quit) {
					synchronized (PotentialGpsTrip.this) {
						seconds--;
					}
					runningSecondsCounter++;
					// Stops after 100 passes, however many seconds were added.
					if(runningSecondsCounter > MAX_SECONDS){
						break;
					}
					// The screen wake below also resets runningSecondsCounter, so each wake allows
					// another 100 passes.
					if(Policy.wakeScreenAppOnlyPowerSave
							//no gps seen for more than 4 seconds
                            && Globals.lastSawGPS > 4
							//android 5.0 or beyond
							&& Build.VERSION.SDK_INT > 20
							//screen off
							&& !Globals.isScreenOn
							//not null
							&& powerManager!=null
							//power savings on
							&& powerManager.isPowerSaveMode()){
						GeneralInfo.log("not getting GPS samples while screen off in power save mode");
						//wake the screen to work around power savings issues
						Globals.lastSawGPS = 0;
						runningSecondsCounter = 0;
						BlackActivity.wakeScreen(mContext);
					}
					Globals.lastSawGPS++;//do before sleep
					sleep(1000);
				}
				GeneralInfo.log("exiting potential gps trip");
				// If the state has left POTENTIAL_TRIP, nothing is reported. This also holds after
				// dispose().
				if (Globals.gpsTripState == Globals.GpsTripState.POTENTIAL_TRIP) {
					if(Policy.speak) CellTTS.speak(mContext, "trip was dud");
					ServerCommunication.incrementStat(mContext, "Dud trips");
					if(Policy.doAppOnlyPowerSaveFix
							//if we haven't received gps blocks
							&& Globals.locationChanges - referenceNumberLocationChanges < 3
							&& Build.VERSION.SDK_INT > 20
							&& !Globals.isScreenOn
							&& powerManager!=null
							&& powerManager.isPowerSaveMode()){
						GeneralInfo.log("not getting gps samples because of " +
								"power saving mode and screen is off... start new potential trip when phone is unlocked");
						LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mContext);
						Intent intent = new Intent("and.dev.cell.ACTION_START_POTENTIAL_TRIP_ON_SCREEN_UNLOCK");
						bm.sendBroadcast(intent);
					}
					// For example, 100 is reported as 80.
					int confidence = lastInVehicleConfidence;
					if(lastInVehicleConfidence > MAX_DUD_VEHICLE_CONFIDENCE)
						confidence = MAX_DUD_VEHICLE_CONFIDENCE;
					GeneralInfo.log("trip was dud: " + confidence);
					// The report is aborted and the temporary GPS data cleared before the trip end
					// goes out and the accelerometer trigger starts again.
					TripReport.abort();
					ServerCommunication.start(mContext, "and.dev.cell.ACTION_CLEAR_TEMP_BULK_GPS");
					broadcastTripEnd(confidence);
					CellService.start(mContext, "and.dev.cell.TRIGGER_ACCEL");
				}
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
		}
		
	}
	
	synchronized void addSeconds(int seconds){
		this.seconds += seconds;
	}
	
	@Override
	void dispose(){
		// The loop sees this only on its next pass, up to a second later. The dud check after the
		// loop still runs.
		quit = true;
	}

    public void setDeviceMAC(String destinationMAC) {
        deviceMAC = destinationMAC;
    }

	private void broadcastTripEnd(int confidence) {
		try {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
			Intent intent = new Intent("and.dev.cell.ACTION_TRIP_END");
			intent.putExtra("and.dev.cell.EXTRA_DUD_CONFIDENCE", confidence);
			lbm.sendBroadcast(intent);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}


}
