package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Trip detection with a BLE beacon box (trigger mode 1). The helpers here start the app for the
 * other trip tests too (ClassicTripTest, GpsTripTest, MachineryTripTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TripDetectionTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /**
     * Starts the app from its launcher on a phone with a line number (so it registers by itself), the
     * server holding this phone's policy: default-policy.txt with the given "index=value" lines changed.
     */
    static Application start(String... fields) throws Exception {
        File data = Backend.data();
        new File(data, "policies").mkdirs();
        Files.write(new File(data, "phones.json").toPath(), "{\"2025550123\": 1001}".getBytes());
        String policy = new String(Files.readAllBytes(new File("stubs/backend/default-policy.txt").toPath()));
        for (String field : fields)
            policy = policy.replaceAll("(?m)^" + field.substring(0, field.indexOf('=') + 1) + ".*$", field);
        Files.write(new File(data, "policies/1001.txt").toPath(), policy.getBytes());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("2025550123");
        shadowOf(telephony).setNetworkCountryIso("us");
        shadowOf(adapter()).setEnabled(true);
        ShadowAlarmManager.setAutoSchedule(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        return app;
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Time passes on the app's clock (its alarms, handlers and time stamps follow it). */
    static boolean pass(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        return false;
    }

    /** Start times of the trip reports written (kept on the phone or already sent) of this trigger type and ending. */
    static Set<String> tripReports(int triggerType, String end) throws Exception {
        File sent = new File(Backend.data(), "uploads/1001/tripReport.txt");
        String reports = TripReport.getReport() + (sent.exists() ? new String(Files.readAllBytes(sent.toPath())) : "");
        Matcher matcher = Pattern.compile("#(\\d+)#" + triggerType + "#[^!]*" + Pattern.quote(end)).matcher(reports);
        Set<String> starts = new HashSet<>();
        while (matcher.find())
            starts.add(matcher.group(1));
        return starts;
    }

    /** A box's BLE advertisement: its name (12-character id, speed, type...) as the complete local name. */
    static byte[] advert(String name) {
        byte[] record = new byte[name.length() + 2];
        record[0] = (byte) (name.length() + 1);
        record[1] = 0x09;
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        return record;
    }

    /** The advertisements reach every running LE scan (pre-Lollipop API); a moment passes. */
    static boolean leScan(BluetoothDevice[] devices, String... names) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks())
            for (int i = 0; i < devices.length; i++)
                callback.onLeScan(devices[i], -60, advert(names[i]));
        return pass(300);
    }

    @Test
    public void bleBoxTripBlocksWhileMovingAndEndsWhenTheBoxIsGone() throws Exception {
        AtomicInteger micReads = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                micReads.incrementAndGet();
                return sizeInShorts;
            }
        });
        // BLE trigger mode, boxes whose id ends in BCDEF allowed, passenger mode by audio (DriveID), and
        // the pre-Lollipop scan API with 1 s scans (the option that notices a box gone within seconds).
        Application app = start("68=1", "16=BCDEF", "82=1",
                "409={\"androidUseLatestBluetoothApi\":false,\"androidMaxScanLength\":1000}");
        assertTrue(Flow.until(() -> Policy.newTriggerMode == 1, 30));
        Policy.neverDoGatt = true; // this box only advertises: its GATT protocol is not in the code
        Policy.speedAttemptDelay = 1000; // the trip rescans for its box every second (6 s by default)

        // The driver gets in: the screen comes on, the app searches; a box of another company (rejected)
        // and the company's box, named "0017E9ABCDEF" + speed 0x30 (48 mph) + type '3', are around.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        BluetoothDevice[] devices = {adapter().getRemoteDevice("00:17:E9:A1:23:45"), adapter().getRemoteDevice("00:17:E9:AB:CD:EF")};
        assertTrue(Flow.until(() -> leScan(devices, "0017E9A12345303", "0017E9ABCDEF303") || Globals.inManagedState, 60));
        assertTrue(CellService.service.mSessionStarter instanceof BLESessionStarter);
        assertTrue(CellService.service.mSession instanceof LegacyBLETrip);
        assertEquals("0017E9ABCDEF", Globals.deviceMAC);
        assertTrue("DriveID records the cabin's audio", micReads.get() > 0);

        // The box is switched off with the engine: the trip ends, blocking stops, the trip report is written.
        AtomicInteger tripEnds = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tripEnds.incrementAndGet();
            }
        }, new IntentFilter(CellService.ACTION_TRIP_END));
        assertTrue(Flow.until(() -> pass(300) || CellService.service.mSession == null && !Globals.inManagedState, 40));
        assertEquals(1, tripReports(1, "#0017E9ABCDEF#0#!").size());
        assertEquals("", ExceptionTracker.getExceptionReport());
        // The ended trip looks for its box no more, so no second trip end follows to end a later trip.
        assertFalse(Flow.until(() -> pass(300) || tripEnds.get() > 1, 6));
    }
}
