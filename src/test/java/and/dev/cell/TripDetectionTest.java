package and.dev.cell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TripDetectionTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    static void dump(Application app) throws Exception {
        StringBuilder b = new StringBuilder();
        File up = new File(Backend.data(), "uploads/1001/generalInfo.txt");
        if (up.exists()) b.append(new String(Files.readAllBytes(up.toPath())));
        File f = new File(app.getFilesDir(), "generalInfo");
        if (f.exists()) b.append(new String(Files.readAllBytes(f.toPath())));
        System.out.println(java.net.URLDecoder.decode(b.toString().replace("# 20", "%0D%0A# 20"), "UTF-8"));
    }

    /** Starts the app from its launcher with the server holding this phone's policy (index=value lines changed). */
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
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("2025550123");
        shadowOf(tm).setNetworkCountryIso("us");
        shadowOf(adapter()).setEnabled(true);
        ShadowAlarmManager.setAutoSchedule(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        return app;
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A BLE advertisement of the box: its name (id, speed, type) as the complete local name. */
    static byte[] advert(String name) {
        byte[] record = new byte[name.length() + 2];
        record[0] = (byte) (name.length() + 1);
        record[1] = 0x09;
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        return record;
    }

    @Test
    public void bleBox() throws Exception {
        Application app = start("68=1", "16=BCDEF", "409={\"androidUseLatestBluetoothApi\":false,\"androidMaxScanLength\":1000}");
        assertTrue(Flow.until(() -> Policy.newTriggerMode == 1, 30));
        Policy.neverDoGatt = true;
        Policy.speedAttemptDelay = 1000;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        BluetoothDevice box = adapter().getRemoteDevice("00:17:E9:AB:CD:EF");
        byte[] moving = advert("0017E9ABCDEF303");
        long t0 = System.currentTimeMillis();
        boolean ok = Flow.until(() -> {
            for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter()).getLeScanCallbacks())
                cb.onLeScan(box, -60, moving);
            return Globals.inManagedState;
        }, 40);
        System.out.println("managed " + ok + " " + (System.currentTimeMillis() - t0) + " session " + CellService.service.mSession);
        ok = Flow.until(() -> CellService.service.mSession == null, 60);
        System.out.println("ended " + ok + " " + (System.currentTimeMillis() - t0) + " managed " + Globals.inManagedState);
        System.out.println("report " + TripReport.getReport());
        dump(app);
    }
}
