package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Trip detection with a classic Bluetooth box (trigger mode 0), and trigger mode "none". */
@RunWith(RobolectricTestRunner.class)
public class ClassicTripTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /** Plays a running discovery as Android does: the box (if given) is found, then discovery finishes; time passes. */
    static boolean discovery(Application app, BluetoothDevice box) {
        BluetoothAdapter adapter = TripDetectionTest.adapter();
        if (adapter.isDiscovering()) {
            if (box != null)
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, box));
            adapter.cancelDiscovery();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return TripDetectionTest.pass(300);
    }

    @Test
    public void classicBoxTripsOneAfterAnother() throws Exception {
        // Classic trigger mode, boxes whose address ends in 2ABCD allowed, 5 s stop light delay.
        Application app = TripDetectionTest.start("68=0", "16=2ABCD", "30=5");
        assertTrue(Flow.until(() -> Policy.newTriggerMode == 0, 30));
        Policy.speedAttemptDelay = 1000; // the trip rediscovers its box every second (6 s by default)
        BluetoothDevice box = TripDetectionTest.adapter().getRemoteDevice("00:04:3E:12:AB:CD");
        shadowOf(box).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(box).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));

        for (int trip = 1; trip <= 2; trip++) {
            // The box names its speed: "celcon" + type 'F' + 0x30 (48 mph).
            shadowOf(box).setName("celconF3000");
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            assertTrue("trip " + trip, Flow.until(() -> discovery(app, box) || Globals.inManagedState, 40));
            assertTrue(CellService.service.mSessionStarter instanceof ClassicBluetoothSessionStarter);
            assertTrue(CellService.service.mSession instanceof ClassicBluetoothTrip);
            if (trip == 1) {
                // Stopped (speed 0) longer than the stop light delay: blocking ends, the trip goes on.
                shadowOf(box).setName("celconF0000");
                assertTrue(Flow.until(() -> discovery(app, box) || !Globals.inManagedState, 30));
                assertTrue(CellService.service.mSession instanceof ClassicBluetoothTrip);
            }
            // The box is gone: the trip ends and its report is written.
            assertTrue(Flow.until(() -> discovery(app, null) || CellService.service.mSession == null && !Globals.inManagedState, 40));
            assertEquals(trip, TripDetectionTest.tripReports(0, "#00043E12ABCD#0#!").size());
        }

        // Trigger mode "none" (any mode without a starter): the search ends at once, with no scan, no trip
        // whatever is around, and no wake lock kept.
        Policy.newTriggerMode = 2;
        shadowOf(box).setName("celconF3000");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(Flow.until(() -> TripDetectionTest.adapter().isDiscovering() || CellService.service.mSession != null, 3));
        assertTrue(CellService.service.mSessionStarter instanceof NonSessionStarter);
        assertFalse(CellService.service.mSessionStarter.runningDeviceSearch);
        assertFalse(SessionStarter.wl.isHeld());
    }
}
