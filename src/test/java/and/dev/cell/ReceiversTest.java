package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Telephony;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * The broadcasts that Android delivers to the app's receivers, declared in the manifest or
 * registered by CellService, and what each of them changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void bootStartsTheServiceWhoseReceiversFollowThePhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceManagementTest.registeredPhone();

        // Power and boot start the service while it is not running.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertEquals(CellService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(CellService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        // The service has registered the phone and its own receivers.
        assertTrue(Flow.until(() -> DeviceManagementTest.generalInfo().contains("serviceON took"), 30));
        assertTrue(Policy.phoneUniqueId == 1001 && registered(app, Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertFalse(started(app, null)); // running: not started again

        // Screen off and on; a screen on asks for a device search, and once for the trip that
        // waited for the screen to unlock.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(Globals.isScreenOn);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ScreenReceiver.ACTION_START_POTENTIAL_TRIP_ON_SCREEN_UNLOCK));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(Globals.isScreenOn);
        assertTrue(started(app, "and.dev.cell.ACTION_DEVICE_SEARCH"));
        assertTrue(started(app, "and.dev.cell.ACTION_START_POTENTIAL_GPS_TRIP"));
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(started(app, "and.dev.cell.ACTION_DEVICE_SEARCH"));
        assertFalse(started(app, "and.dev.cell.ACTION_START_POTENTIAL_GPS_TRIP"));

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ShadowLooper.idleMainLooper();
        assertEquals(42, Globals.currentBattery);

        // A policy request failed; the network comes back, and the next alarm asks again.
        serverAnswered();
        Globals.needToDoPolicy = true;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        ShadowLooper.idleMainLooper();
        assertEquals(CellService.updateFrequency, CellService.policyLoops);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(alarm -> RepeatingAlarmReceiver.class.getName().equals(
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())).findFirst().get());
        assertTrue(Flow.until(() -> !Globals.needToDoPolicy, 20));

        // Shutdown releases the blocking, once (its receiver is registered once).
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        assertEquals(0, Policy.allowBlocking);
        assertEquals(1, shadowOf(app).getAllStartedServices().stream()
                .filter(i -> ManagedDeviceService.ACTION_EXIT_MANAGED_STATE.equals(i.getAction())).count());
    }

    /** An incoming SMS is passed on inside the app with its content (MMS takes the same path). */
    @Test
    public void messagesAreRelayedInsideTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> relayed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent);
            }
        }, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));

        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{new byte[]{1, 2}}).putExtra("format", "3gpp"));
        ShadowLooper.idleMainLooper();

        assertEquals(1, relayed.size());
        assertEquals("3gpp", relayed.get(0).getStringExtra("format"));
        assertTrue(relayed.get(0).hasExtra("pdus"));
    }

    /** Waits until the app's server requests queued so far are answered. */
    private static void serverAnswered() throws Exception {
        Field worker = ServerCommunication.class.getDeclaredField("worker");
        worker.setAccessible(true);
        Future<?> marker = ((ExecutorService) worker.get(null)).submit(() -> { });
        assertTrue(Flow.until(marker::isDone, 20));
    }

    private static boolean registered(Application app, String action) {
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.getIntentFilter().hasAction(action));
    }

    /** Whether the app has asked to start CellService with that action and not had it delivered yet. */
    private static boolean started(Application app, String action) {
        return shadowOf(app).getAllStartedServices().stream().anyMatch(i -> CellService.class.getName()
                .equals(i.getComponent().getClassName()) && java.util.Objects.equals(action, i.getAction()));
    }
}
