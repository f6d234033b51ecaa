package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

/** The policy, fetched at start, by the repeating alarm and on "update policy", saved and reloaded. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    static final String NUMBER = "2025550147";
    static final int ID = 5001;

    @Test
    public void policyComesAtStartByAlarmAndOnUpdateAndIsReloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = startApp("263=112", "28=2");
        assertTrue(Flow.until(() -> "112".equals(Policy.getEmergencyNumber()) && CellService.updateFrequency == 2, 30));
        assertTrue(Flow.until(() -> main.findViewById(R.id.container) != null, 20));

        // Each 60 s alarm counts a loop; the policy is asked again once the loops pass updateFrequency (2).
        setPolicy("263=113", "28=2");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(0, CellService.policyLoops);
        for (int fired = 1; fired <= 2; fired++) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            int loops = fired;
            assertTrue(Flow.until(() -> CellService.policyLoops == loops, 10));
        }
        assertEquals("112", Policy.getEmergencyNumber());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertTrue(Flow.until(() -> "113".equals(Policy.getEmergencyNumber()), 10));
        // The heartbeat carried the alarms' stat and the start's data records to the stand-in.
        assertTrue(Flow.until(() -> uploaded("stats").contains("Alarms="), 10));
        assertTrue(uploaded("data").contains("freshInstall=1"));

        // Settings: "update policy" asks at once, and the button is usable again when the policy is in.
        setPolicy("263=114", "28=3");
        main.findViewById(R.id.settings_button).performClick();
        assertTrue(Flow.until(() -> main.findViewById(R.id.update_policy_button) != null, 10));
        View button = main.findViewById(R.id.update_policy_button);
        button.performClick();
        assertTrue(Flow.until(() -> "114".equals(Policy.getEmergencyNumber()) && button.isClickable(), 10));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.policyProgressBar).getVisibility());

        // At the next start the saved policy (files/policy) is what Policy.init reads before any request.
        assertTrue(new DataStore(app, "policy", false).getContentsAsString().contains("|114|"));
        CellService.updateFrequency = 180;
        Policy.init(app);
        assertEquals(3, CellService.updateFrequency);
    }

    /** The stand-in's policy for the test phone: the default policy with the given "index=value" lines. */
    static void setPolicy(String... lines) throws Exception {
        String policy = new String(Files.readAllBytes(new File("stubs/backend/default-policy.txt").toPath()))
                .replaceAll("(?m)^271=.*$", "271=" + ID);
        for (String line : lines)
            policy = policy.replaceAll("(?m)^" + line.split("=")[0] + "=.*$", line);
        new File(Backend.data(), "policies").mkdirs();
        Files.write(new File(Backend.data(), "policies/" + ID + ".txt").toPath(), policy.getBytes());
    }

    /** Starts the app from its launcher on a phone whose line number the stand-in knows (as ID). */
    static MainActivity startApp(String... policyLines) throws Exception {
        Backend.start();
        setPolicy(policyLines);
        Files.write(new File(Backend.data(), "phones.json").toPath(), ("{\"" + NUMBER + "\": " + ID + "}").getBytes());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setLine1Number(NUMBER);
        shadowOf(tm).setNetworkCountryIso("us");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What the stand-in recorded from the heartbeats under that name (stats, data, generalInfo ...), decoded. */
    static String uploaded(String name) {
        try {
            File file = new File(Backend.data(), "uploads/" + ID + "/" + name + ".txt");
            return file.exists() ? URLDecoder.decode(new String(Files.readAllBytes(file.toPath())), "UTF-8") : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
