package and.dev.cell;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

/**
 * Receives fixes from the passive provider, so it only gets locations that are already being
 * produced on the device.
 */
public class PassiveLocationListener implements LocationListener {
	Context mContext;
	/**
	 * Static, so one registration covers every instance in the process. stop() leaves it set, so
	 * start() after stop() returns without registering.
	 */
	private static boolean started = false;
	PassiveLocationListener(Context context) {
		try {
			mContext = context;
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	void start(){
		try {
			if(started){
				return;
			}
			// Returns before started is set, so a later call tries again.
			if(!Permissions.checkPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)){
				GeneralInfo.log("android.permission.ACCESS_FINE_LOCATION not enabled");
				return;
			}
			LocationManager locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				// Updates are delivered on this thread's looper, not on the caller's thread.
				HandlerThread handlerThread = new HandlerThread("passiveLocationThread", 5);
				handlerThread.start();
				GeneralInfo.log("starting passive location listener: " + this);
				// No minimum time between updates; a new fix must be at least 20 metres from the
				// last one.
				locationManager.requestLocationUpdates(
						LocationManager.PASSIVE_PROVIDER, 0L, 20f, this, handlerThread.getLooper());
			}
			started = true;
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	void stop(){
		try {
			LocationManager locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		GeneralInfo.log("Passive Location Provider Status Changed: " + status);
	}

	@Override
	public void onProviderEnabled(String provider) {
		GeneralInfo.log("Passive Location Provider Enabled");
	}

	@Override
	public void onProviderDisabled(String provider) {
		GeneralInfo.log("Passive Location Provider Disabled");
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			ServerCommunication.incrementStat(mContext, "Passive Location Changes");
			// Mode 3 uses passive fixes for trip detection. Other modes can only trigger a device
			// scan.
			if(Policy.newTriggerMode == 3){
				if(Globals.gpsTripState == Globals.GpsTripState.POTENTIAL_TRIP){
					if(Policy.debugGPS >= 2) GeneralInfo.log("Got Passive Location change.... adding 20 seconds " + location);
					// PotentialGpsTrip adds confidence / 2 seconds, so 40 gives the 20 seconds in
					// the log.
					startPotentialGpsTrip(40);
				}else if(Globals.gpsTripState != Globals.GpsTripState.IN_TRIP){
					GeneralInfo.log("Got Passive Location change: " + location);
					if(Policy.speak) CellTTS.speak(mContext, "passive " + location.getSpeed());
					CellService.start(mContext, "and.dev.cell.ACTION_HALVE_LAST_DUD_CONFIDENCE");
					// a fix above the block speed with a bearing starts a potential trip
					if(location.getSpeed() > Policy.gpsBlockSpeed
							&& location.getBearing() != 0
							&& !Policy.pollGPSContinuously){
						// Confidence 100 gives a 50 second countdown in PotentialGpsTrip.
						startPotentialGpsTrip(100);
					}
				}
			}else{
				if(Policy.debugGPS>=9)GeneralInfo.log("passive location update: " + location);
				if(Policy.scanOnPassiveLocationChange){
					Intent intent = new Intent(mContext, CellService.class);
					intent.setAction("and.dev.cell.ACTION_DEVICE_SEARCH");
					intent.putExtra("and.dev.cell.EXTRA_SCAN_LENGTH", 10000);
					CellService.start(mContext, intent);
				}
			}
			// A tracking interval of 0 turns off forwarding to TrackingService.
			if(Policy.getTrackingUpdateSeconds() != 0){
				TrackingService.update(mContext, location, true);
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	private void startPotentialGpsTrip(int confidence) {
		try {
	        Intent i = new Intent(mContext, CellService.class);
	    	i.setAction("and.dev.cell.ACTION_START_POTENTIAL_GPS_TRIP");
	    	i.putExtra("and.dev.cell.EXTRA_CONFIDENCE", confidence);
	    	CellService.start(mContext, i);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}


}
