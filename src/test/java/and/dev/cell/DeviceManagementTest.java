package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.stream.Collectors;

import sdk.insert.io.Insert;

/**
 * On a Samsung phone without Knox: the app says Knox is not there and goes on, keeps
 * Zello busy while it blocks, and removes its device admin when the server no longer knows the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest {
    static final String ZELLO_STATE = "net.loudtalks.sdk.STATE";
    static final String ZELLO_COMMAND = "net.loudtalks.sdk.COMMAND";

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void phoneWithoutKnoxGoesOnKeepsZelloBusyAndDropsTheAdmin() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, CellcontrolAdmin.class));
        startRegistered("53=1", "409={\"androidKnoxPolicy\":{\"kioskMode\":true},"
                + "\"androidZelloKeepBusy\":true,\"androidZelloBlockOutgoing\":true}");
        assertSame(app, Insert.getApplicationContext());

        // The policy's Knox part reaches KnoxMDMService, which finds no Knox; the trips still come.
        assertTrue(Flow.until(() -> generalInfo().contains("Knox is not available on this device"), 30));
        assertTrue(Flow.until(() -> MainActivity.listTrips != null && !MainActivity.listTrips.isEmpty(), 20));
        assertFalse(Policy.useKnox);
        assertNull(next(KnoxActivity.class));
        assertTrue(CellcontrolAdmin.isAdminActive(app));

        // Blocking (as demo mode starts it) connects to Zello, which is kept busy and cannot send.
        CellService.start(app, new Intent(app, CellService.class).setAction(CellService.BLOCK)
                .putExtra(CellService.EXTRA_SIMULATION, true));
        assertTrue(Flow.until(() -> zelloConnected(app), 20));
        app.sendBroadcast(new Intent(ZELLO_STATE).putExtra("status", "AVAILABLE").putExtra("messageOut", "active"));
        ShadowLooper.idleMainLooper();
        assertEquals("status=BUSY endMessage=true", zelloCommands(app));
        app.sendBroadcast(new Intent(ZELLO_STATE).putExtra("status", "BUSY"));
        ShadowLooper.idleMainLooper();
        assertEquals("status=BUSY endMessage=true", zelloCommands(app));
        CellService.start(app, new Intent(app, CellService.class).setAction(CellService.UNBLOCK));
        assertTrue(Flow.until(() -> !Globals.inManagedState && !zelloConnected(app), 20));

        // The server no longer knows the phone: the no-uninstall admin is removed.
        Files.write(Backend.data().toPath().resolve("policies/1001.txt"), "status=-1\n".getBytes(), StandardOpenOption.APPEND);
        ServerCommunication.doPolicyNow(app);
        assertTrue(Flow.until(() -> !CellcontrolAdmin.isAdminActive(app), 20));
    }

    private static boolean zelloConnected(Application app) {
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.getIntentFilter().hasAction(ZELLO_STATE));
    }

    /** The commands the app sent to the Zello app, in order. */
    private static String zelloCommands(Application app) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> ZELLO_COMMAND.equals(i.getAction()))
                .map(i -> i.hasExtra("status") ? "status=" + i.getStringExtra("status") : "endMessage=" + i.getBooleanExtra("endMessage", false))
                .collect(Collectors.joining(" "));
    }

    /**
     * Starts the app from its launcher on a phone whose line number the server registers as id 1001,
     * with the default stand-in policy and the given "index=value" lines over it.
     */
    static void startRegistered(String... policyLines) throws Exception {
        registeredPhone(policyLines);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A phone with a line number, which the server will register as id 1001 with that policy. */
    static void registeredPhone(String... policyLines) throws Exception {
        String policy = new String(Files.readAllBytes(new File("stubs/backend/default-policy.txt").toPath()))
                + "271=1001\n" + String.join("\n", policyLines) + "\n";
        new File(Backend.data(), "policies").mkdirs();
        Files.write(Backend.data().toPath().resolve("policies/1001.txt"), policy.getBytes());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("+12025550100");
        shadowOf(telephony).setNetworkCountryIso("us");
    }

    /** The activity of that class among those the app has started, created; null when none. */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent().getClassName().equals(type.getName()))
                return Robolectric.buildActivity(type, intent).setup().get();
        return null;
    }

    /** The app's general info log: what it has uploaded and what it still holds. */
    static String generalInfo() {
        StringBuilder log = new StringBuilder();
        for (File file : new File[]{new File(Backend.data(), "uploads/1001/generalInfo.txt"),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "generalInfo")}) {
            try {
                log.append(URLDecoder.decode(new String(Files.readAllBytes(file.toPath())), "UTF-8"));
            } catch (Exception absent) {
                // not written yet, or just uploaded and deleted
            }
        }
        return log.toString();
    }
}
