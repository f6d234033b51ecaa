package and.dev.cell;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

import java.util.Locale;

/**
 * GPS listener for GPS trips: puts each fix's speed into Globals (lastGPSSpeed in mph, lastSawGPS,
 * locationChanges) and, by Globals.gpsTripState, extends a potential trip, starts the GPS trip,
 * blocks during it, or blocks and unblocks an FB trip.
 */
class NewLocationListener implements LocationListener {
    /**
     * Seconds a moving fix adds to a potential trip, which counts down one second per second.
     */
    private static final int POTENTIAL_GPS_SECONDS_PER_FIX = 2;

    private final Context mContext;
    private HandlerThread mHandlerThread = null;
    private long lastGpsTripRequest = 0;
    private long lastBlockRequest = 0;
    private long slowSince = 0;

    NewLocationListener(Context context) {
        mContext = context;
    }

    synchronized void start() {
        try {
            if (mHandlerThread != null) {
                return;
            }
            if (!Permissions.checkPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                GeneralInfo.log("android.permission.ACCESS_FINE_LOCATION not enabled");
                return;
            }
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                mHandlerThread = new HandlerThread("newLocationThread");
                mHandlerThread.start();
                GeneralInfo.log("starting gps location updates: " + Globals.gpsTripState);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, mHandlerThread.getLooper());
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    synchronized void stop() {
        try {
            if (mHandlerThread == null) {
                return;
            }
            GeneralInfo.log("stopping gps location updates");
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            mHandlerThread.quit();
            mHandlerThread = null;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Keeps GPS on between trips; a fix above Policy.gpsBlockSpeed starts a GPS trip.
     */
    void pollGpsContinuously() {
        try {
            Globals.gpsTripState = Globals.GpsTripState.POLL_CONTINUOUSLY;
            start();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            long now = System.currentTimeMillis();
            // Policy keeps the GPS speeds in whole m/s, as Location.getSpeed() gives them.
            float speed = location.getSpeed();
            Globals.lastSawGPS = 0;
            Globals.locationChanges++;
            Globals.lastGPSSpeed = speed / 0.44704;
            if (Policy.debugGPS >= 3) {
                GeneralInfo.log("gps: " + Globals.lastGPSSpeed + " mph " + Globals.gpsTripState);
            }

            switch (Globals.gpsTripState) {
                case POTENTIAL_TRIP:
                case POLL_CONTINUOUSLY:
                    if (speed > Policy.gpsBlockSpeed) {
                        // CellService promotes the trip on its own thread; fixes keep coming meanwhile.
                        if (now - lastGpsTripRequest > 10000) {
                            lastGpsTripRequest = now;
                            CellService.start(mContext, CellService.ACTION_START_GPS_TRIP);
                        }
                    } else if (Globals.gpsTripState == Globals.GpsTripState.POTENTIAL_TRIP && Globals.lastGPSSpeed > 3) {
                        Intent intent = new Intent(mContext, CellService.class);
                        intent.setAction(CellService.ACTION_ADD_POTENTIAL_GPS_SECONDS);
                        intent.putExtra(CellService.EXTRA_POTENTIAL_GPS_SECONDS, POTENTIAL_GPS_SECONDS_PER_FIX);
                        CellService.start(mContext, intent);
                    }
                    break;

                case IN_TRIP:
                    // GPSTrip unblocks after the stop light delay; BLOCK is repeated so the blocking
                    // stays stamped as current.
                    if (speed > Policy.gpsBlockSpeed && (!Globals.inManagedState || now - lastBlockRequest > 30000)) {
                        lastBlockRequest = now;
                        CellService.start(mContext, CellService.BLOCK);
                    }
                    break;

                case FB_TRIP:
                    int blockSpeed = Policy.savedFBBlockSpeed > 0 ? Policy.savedFBBlockSpeed : Policy.gpsBlockSpeed;
                    if (speed > blockSpeed) {
                        slowSince = 0;
                        if (!Globals.inManagedState && CellService.service != null) {
                            CellService.service.block(true);
                        }
                    } else if (speed <= Policy.savedFBUnblockSpeed) {
                        if (slowSince == 0) {
                            slowSince = now;
                        }
                        if (Globals.inManagedState && CellService.service != null
                                && (Policy.quickExitGpsBlocking || now - slowSince >= Policy.getStopLightDelaySeconds() * 1000L)) {
                            CellService.service.block(false);
                        }
                    } else {
                        slowSince = 0;
                    }
                    break;

                default:
                    break;
            }

            // The fixes of a potential trip wait in the temp store, which a dud trip clears.
            if (Globals.gpsTripState == Globals.GpsTripState.POTENTIAL_TRIP || Globals.gpsTripState == Globals.GpsTripState.IN_TRIP) {
                ServerCommunication.logDataStore(mContext, "and.dev.cell.DATA_STORE_TEMP_BULK_GPS", String.format(Locale.US, "%d|%.7f|%.7f|%.1f|%.0f|%.0f|!",
                        location.getTime() / 1000, location.getLatitude(), location.getLongitude(), Globals.lastGPSSpeed, location.getBearing(), location.getAccuracy()));
            }

            if (Policy.getTrackingUpdateSeconds() != 0) {
                TrackingService.update(mContext, location, false);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        GeneralInfo.log("GPS Provider Enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        GeneralInfo.log("GPS Provider Disabled");
    }
}
