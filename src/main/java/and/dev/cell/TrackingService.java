package and.dev.cell;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import java.util.Locale;

/**
 * Live tracking of the trip in progress. Points come from phone locations (update) and from the
 * box's GPS records (ACTION_UPDATE_ACTIVE_TRACK); every Policy.getTrackingUpdateSeconds() they are
 * sent to the server as "activeTrack" data:
 * "seconds|mac|active|point;point;...!", each point "seconds,lat,lon,heading,accuracy,mph,details".
 * Points seen while no trip is tracked are held as temp details and open the next trip's track.
 */
public class TrackingService extends Service {
    static final String ACTION_CLEAR_TEMP_DETAILS = "and.dev.cell.ACTION_CLEAR_TEMP_DETAILS";
    static final String ACTION_CHECK_ACTIVE_TRACK = "and.dev.cell.ACTION_CHECK_ACTIVE_TRACK";
    static final String ACTION_CLEAR_ACTIVE_STATE = "and.dev.cell.ACTION_CLEAR_ACTIVE_STATE";
    static final String ACTION_SEND_LIVE_TRACKING = "and.dev.cell.ACTION_SEND_LIVE_TRACKING";
    static final String ACTION_UPDATE_GPS_TRACKING_WITH_BULKDATA = "and.dev.cell.ACTION_UPDATE_GPS_TRACKING_WITH_BULKDATA";
    static final String ACTION_UPDATE_ACTIVE_TRACK = "and.dev.cell.ACTION_UPDATE_ACTIVE_TRACK";

    private static final StringBuilder track = new StringBuilder();
    private static final StringBuilder tempDetails = new StringBuilder();
    private static String trackMac = "";
    private static boolean active = false;
    /**
     * Set once the box's GPS feeds the track; phone locations are then left out.
     */
    private static boolean usingBulkData = false;
    private static long lastSend = 0;
    private static long lastGpsFix = 0;

    static void start(Context context, String action) {
        try {
            Intent intent = new Intent(context, TrackingService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Starts the track of a new trip with the given mac.
     */
    static synchronized void resetTracking(Context context, String mac) {
        try {
            trackMac = mac;
            track.setLength(0);
            track.append(tempDetails);
            tempDetails.setLength(0);
            active = true;
            usingBulkData = false;
            lastSend = System.currentTimeMillis();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * @param passive true for a fix from the passive provider, which also repeats the fixes of
     *                our own GPS listener; those are skipped while the GPS listener delivers.
     */
    static synchronized void update(Context context, Location location, boolean passive) {
        try {
            long now = System.currentTimeMillis();
            if (!passive) {
                lastGpsFix = now;
            } else if (now - lastGpsFix < 10000) {
                return;
            }
            if (active && usingBulkData) {
                return;
            }
            addPoint(context, location.getTime() / 1000, location.getLatitude(), location.getLongitude(),
                    location.getBearing(), location.getAccuracy(), location.getSpeed() / 0.44704, "");
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private static synchronized void addPoint(Context context, long timestamp, double latitude, double longitude,
                                              double heading, double accuracy, double speed, String details) {
        (active ? track : tempDetails).append(String.format(Locale.US, "%d,%.7f,%.7f,%.1f,%.1f,%.1f,%s;",
                timestamp, latitude, longitude, heading, accuracy, speed, details));
        if (active) {
            checkActiveTrack(context);
        }
    }

    private static synchronized void checkActiveTrack(Context context) {
        int seconds = Policy.getTrackingUpdateSeconds();
        if (seconds != 0 && System.currentTimeMillis() - lastSend >= seconds * 1000L) {
            send(context);
        }
    }

    private static synchronized void send(Context context) {
        try {
            lastSend = System.currentTimeMillis();
            ServerCommunication.appendData(context, "activeTrack", lastSend / 1000 + "|" + trackMac + "|" + (active ? 1 : 0) + "|" + track + "!");
            track.setLength(0);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String action = intent == null ? null : intent.getAction();
            if (action != null) {
                synchronized (TrackingService.class) {
                    switch (action) {
                        case ACTION_CLEAR_TEMP_DETAILS:
                            tempDetails.setLength(0);
                            break;
                        case ACTION_CHECK_ACTIVE_TRACK:
                            // Sent while a trip runs, so a trip without a reset starts its track here.
                            if (!active) {
                                resetTracking(this, Globals.deviceMAC);
                            }
                            checkActiveTrack(this);
                            break;
                        case ACTION_CLEAR_ACTIVE_STATE:
                            active = false;
                            break;
                        case ACTION_SEND_LIVE_TRACKING:
                            send(this);
                            break;
                        case ACTION_UPDATE_GPS_TRACKING_WITH_BULKDATA:
                            usingBulkData = true;
                            break;
                        case ACTION_UPDATE_ACTIVE_TRACK:
                            addPoint(this, intent.getLongExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_TIMESTAMP", 0),
                                    intent.getDoubleExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_LAT", 0),
                                    intent.getDoubleExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_LON", 0),
                                    intent.getDoubleExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_HEADING", 0),
                                    intent.getDoubleExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_ACCURACY", 0),
                                    intent.getDoubleExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_SPEED", 0),
                                    intent.getStringExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_DETAILS"));
                            break;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
