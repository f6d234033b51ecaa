package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Uploads: what the app collected since the last heartbeat (stats, data stores, the general
 * info log, touch points, exceptions, trip reports) goes with the next one and is cleared once sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void heartbeatCarriesReportsAndClearsThem() throws Exception {
        S3Test.write("phones.json", "{\"2025550123\": 1001}".getBytes());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("2025550123");
        shadowOf(tm).setNetworkCountryIso("us");
        Robolectric.buildActivity(MainActivity.class).setup();
        File uploads = new File(Backend.data(), "uploads/1001");
        assertTrue(Flow.until(() -> new File(uploads, "generalInfo.txt").exists(), 20));
        // The start's own heartbeats and trips request are over before the test adds its records.
        assertTrue(Flow.until(() -> MainActivity.listTrips != null && !MainActivity.listTrips.isEmpty(), 20));
        Field worker = ServerCommunication.class.getDeclaredField("worker");
        worker.setAccessible(true);
        Future<?> idle = ((ExecutorService) worker.get(null)).submit(() -> { });
        assertTrue(Flow.until(idle::isDone, 20));

        ServerCommunication.incrementStat(app, "scanCount");
        ServerCommunication.incrementStat(app, "scanCount");
        ServerCommunication.appendData(app, "smsaudit", "2025550142|in|");
        ServerCommunication.logDataStore(app, "and.dev.cell.DATA_STORE_CACHE_RESETS", "1700000000|AA:BB|0|!");
        TouchPoints.log(app, TouchPoints.CAMERA);
        ExceptionTracker.log(new IllegalStateException("upload check"));
        new TripReport(2, "");
        TripReport.endTrip();
        String trip = TripReport.getReport();
        assertTrue(trip, trip.startsWith("#") && trip.endsWith("!"));
        GeneralInfo.log("upload check");
        File log = new File(app.getFilesDir(), "generalInfo");
        // Written to the files (or already taken by a heartbeat of the app's own).
        assertTrue(Flow.until(() -> (S3Test.read(log).contains("upload check")
                || S3Test.read(new File(uploads, "generalInfo.txt")).contains("upload check"))
                && (S3Test.read(new File(app.getFilesDir(), "touchPoints.txt")).endsWith(",8|")
                || S3Test.read(new File(uploads, "touchPoints.txt")).contains(",8|")), 10));

        ServerCommunication.doPolicyNow(app);
        assertTrue(Flow.until(() -> TripReport.getReport().isEmpty(), 20));
        assertTrue(S3Test.read(new File(uploads, "stats.txt")).contains(" scanCount=2\n"));
        assertTrue(S3Test.read(new File(uploads, "data.txt")).contains(" smsaudit=2025550142|in|\n"));
        assertTrue(S3Test.read(new File(uploads, "DATA_STORE_CACHE_RESETS.txt")).contains("1700000000|AA:BB|0|!"));
        assertTrue(S3Test.read(new File(uploads, "touchPoints.txt")).contains(",8|"));
        assertTrue(S3Test.read(new File(uploads, "exceptions.txt")).contains("upload check"));
        assertTrue(S3Test.read(new File(uploads, "tripReport.txt")).contains(trip));
        assertTrue(S3Test.read(new File(uploads, "generalInfo.txt")).contains("upload check"));
        assertFalse(ExceptionTracker.getExceptionReport().contains("upload check"));
        assertFalse(S3Test.read(log).contains("upload check"));
        assertEquals("", S3Test.read(new File(app.getFilesDir(), "touchPoints.txt")));

        // The next heartbeat sends only what is new.
        ServerCommunication.incrementStat(app, "scanCount");
        ServerCommunication.doPolicyNow(app);
        assertTrue(Flow.until(() -> S3Test.read(new File(uploads, "stats.txt")).contains(" scanCount=1\n"), 20));
        assertEquals(1, S3Test.read(new File(uploads, "tripReport.txt")).split("!", -1).length - 1);
        assertEquals(1, S3Test.read(new File(uploads, "exceptions.txt")).split("upload check", -1).length - 1);
    }
}
