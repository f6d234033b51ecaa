package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.UUID;

/** Boxes with a Nordic chip: a box read over GATT, and heavy machinery blocking by signal strength. */
@RunWith(RobolectricTestRunner.class)
public class MachineryTripTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /** The box's advertisement reaches every running LE scan (and Android keeps its name as the device's). */
    static boolean advertise(BluetoothDevice box, String name, int rssi) {
        shadowOf(box).setName(name);
        ScanResult result = new ScanResult(box, ScanRecord.parseFromBytes(TripDetectionTest.advert(name)), rssi, 0);
        for (ScanCallback callback : new ArrayList<>(shadowOf(TripDetectionTest.adapter().getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        return TripDetectionTest.pass(200);
    }

    @Test
    public void nordicBoxAndMachineryTrips() throws Exception {
        // The phone is in a pocket: screen off, power saving on, so BLE searches use classic discovery.
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        shadowOf(power).setIsPowerSaveMode(true);
        Application app = TripDetectionTest.start("68=1", "16=BCDEF,BCDEE");
        assertTrue(Flow.until(() -> Policy.newTriggerMode == 1, 30));

        // A Nordic box (name character 14 '5') found by the minute's search; its speed is read over GATT.
        BluetoothDevice box = TripDetectionTest.adapter().getRemoteDevice("00:17:E9:AB:CD:EF");
        shadowOf(box).setName("0017E9ABCDEF305");
        assertTrue(Flow.until(() -> TripDetectionTest.pass(1000) || ClassicTripTest.discovery(app, box) || !shadowOf(box).getBluetoothGatts().isEmpty(), 40));
        assertEquals(NordicTrip.class, CellService.service.mSession.getClass());
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic speed = new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        speed.setValue(new byte[]{0x30});
        service.addCharacteristic(speed);
        shadowOf(shadowOf(box).getBluetoothGatts().get(0)).addDiscoverableService(service);
        shadowOf(box).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(Flow.until(() -> TripDetectionTest.pass(500) || Globals.inManagedState, 30));
        shadowOf(box).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(Flow.until(() -> CellService.service.mSession == null && !Globals.inManagedState, 30));
        assertEquals(1, TripDetectionTest.tripReports(1, "#0017E9ABCDEF#0#!").size());

        // Heavy machinery (character 14 '6'), screen on: blocking while its signal is strong, none when weak,
        // and the trip ends a minute after its beacon is last seen.
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        BluetoothDevice machine = TripDetectionTest.adapter().getRemoteDevice("00:17:E9:AB:CD:EE");
        assertTrue(Flow.until(() -> advertise(machine, "0017E9ABCDEE006", -60) || Globals.inManagedState, 40));
        assertTrue(CellService.service.mSession instanceof HeavyMachineryTrip);
        assertTrue(Flow.until(() -> advertise(machine, "0017E9ABCDEE006", -95) || !Globals.inManagedState, 20));
        assertTrue(Flow.until(() -> TripDetectionTest.pass(2000) || CellService.service.mSession == null, 30));
        assertEquals(1, TripDetectionTest.tripReports(77, "#0017E9ABCDEE#0#!").size());
        assertEquals("", ExceptionTracker.getExceptionReport());

        // A machine that gives its reach (name character 17, base 62: 'z' is 61, so blocking from -96 instead
        // of -80) keeps blocking at -90 while it advertises only its 12-character id.
        assertTrue(Flow.until(() -> advertise(machine, "0017E9ABCDEE00600z", -60) || Globals.inManagedState, 40));
        assertFalse(Flow.until(() -> advertise(machine, "0017E9ABCDEE", -90) || !Globals.inManagedState, 12));
    }
}
