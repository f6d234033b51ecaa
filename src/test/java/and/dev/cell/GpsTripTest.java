package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;

/** App-only trips (trigger mode 3): activity recognition and GPS, walk detection, live tracking. */
@RunWith(RobolectricTestRunner.class)
public class GpsTripTest {
    private static int fixes = 0;

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /** Play services' activity recognition reports the phone in a vehicle. */
    static void inVehicle(Application app, int confidence) {
        app.sendBroadcast(new Intent("and.dev.cell.GET_ACTIVITIES").putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime())));
    }

    /** A GPS fix at this speed, heading east, then a moment passes. */
    static boolean fix(Application app, double mph) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(38.9);
        location.setLongitude(-77.0 + ++fixes * 0.0005);
        location.setSpeed((float) (mph * 0.44704));
        location.setBearing(90);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return TripDetectionTest.pass(500);
    }

    /** The step detector counts a step. */
    static boolean step(SensorManager sensors, Sensor stepDetector) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepDetector, new float[]{1}).build());
        return false;
    }

    @Test
    public void gpsTripFromActivityRecognitionEndsWhenTheDriverWalksAway() throws Exception {
        // App-only trigger mode, 5 s stop light delay, walk detection in 1 s windows, live tracking every 5 s.
        Application app = TripDetectionTest.start("68=3", "30=5", "221=9", "222=1", "341=5");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).addSensor(stepDetector);
        assertTrue(Flow.until(() -> Policy.newTriggerMode == 3, 30));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(Flow.until(() -> shadowOf(app).hasReceiverForIntent(new Intent("and.dev.cell.GET_ACTIVITIES"))
                && CellService.service.mSessionStarter instanceof AppOnlySessionStarter, 20));

        // Barely in a vehicle and never driving: a dud potential trip, no trip report.
        inVehicle(app, 10);
        assertTrue(Flow.until(() -> Globals.gpsTripState == Globals.GpsTripState.POTENTIAL_TRIP, 10));
        assertTrue(Flow.until(() -> Globals.gpsTripState == Globals.GpsTripState.NOT_IN_TRIP && CellService.service.mSession == null, 20));
        // Nor when the app starts again and reads back the trip that was going on.
        TripReport.getTrips();
        assertEquals(0, TripDetectionTest.tripReports(2, "#!").size());

        // In a vehicle, then GPS at driving speed: a GPS trip, blocking.
        inVehicle(app, 90);
        assertTrue(Flow.until(() -> fix(app, 35) || Globals.inManagedState, 30));
        assertTrue(CellService.service.mSession instanceof GPSTrip);
        // Slow for longer than the stop light delay: blocking ends, the trip goes on.
        assertTrue(Flow.until(() -> fix(app, 2) || !Globals.inManagedState, 30));
        assertTrue(CellService.service.mSession instanceof GPSTrip);
        // The driver walks away (the step detector counts walking): the trip ends.
        assertTrue(Flow.until(() -> fix(app, 2) || step(sensors, stepDetector) || CellService.service.mSession == null, 40));
        assertEquals(1, TripDetectionTest.tripReports(2, "#!").size());

        // The next heartbeat takes the trip report and the live track to the server.
        File uploads = new File(Backend.data(), "uploads/1001");
        assertTrue(Flow.until(() -> TripDetectionTest.pass(1000) || new File(uploads, "tripReport.txt").exists(), 30));
        assertTrue(new String(Files.readAllBytes(new File(uploads, "data.txt").toPath())).contains("|GPS2025550123|1|"));
        assertEquals("", ExceptionTracker.getExceptionReport());

        // GPS polled continuously (policy option; Play services' activity recognition is then let go):
        // a fix at driving speed alone starts the next trip.
        Policy.pollGPSContinuously = true;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(Flow.until(() -> fix(app, 35) || Globals.inManagedState, 30));
        assertTrue(CellService.service.mSession instanceof GPSTrip);
        assertTrue(TripReport.getStartTime() != -1);
    }
}
