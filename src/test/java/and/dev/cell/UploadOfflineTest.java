package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import and.dev.cell.passenger.ModelDownloader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;

/**
 * When the backend can't be reached (the setting names a closed port): the heartbeat keeps
 * what it could not send, S3 transfers fail, and logging goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadOfflineTest {
    @BeforeClass
    public static void closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("and.dev.cell.backend", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    @Test
    public void failedTransfersKeepDataAndLoggingGoesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Flow.until(() -> GeneralInfo.getDataStore() != null, 20));
        File log = new File(app.getFilesDir(), "generalInfo");

        Globals.phoneNumber = "2025550123";
        ServerCommunication.incrementStat(app, "scanCount");
        new TripReport(2, "");
        TripReport.endTrip();
        String trip = TripReport.getReport();
        GeneralInfo.log("kept line");
        assertTrue(Flow.until(() -> S3Test.read(log).contains("kept line"), 10));
        ServerCommunication.doPolicyNow(app);
        assertTrue(Flow.until(() -> S3Test.read(log).contains("policy request failed"), 20));
        assertTrue(Globals.needToDoPolicy);
        assertEquals(trip, TripReport.getReport());
        assertTrue(S3Test.read(log).contains("kept line"));

        GeneralInfo.sendToS3();
        new ModelDownloader(app, 3);
        assertTrue(Flow.until(() -> S3Test.read(log).contains("file upload state changed: FAILED")
                && S3Test.read(log).contains("[model] model download state: FAILED") && !GeneralInfo.getDataStore().locked, 30));
        assertEquals(0, Prefs.getInt("modelDownload", "myModelLatest", 0));
        assertFalse(new File(app.getFilesDir(), "model3.pb").exists());
        GeneralInfo.log("after the failures");
        assertTrue(Flow.until(() -> S3Test.read(log).contains("after the failures"), 10));
    }
}
