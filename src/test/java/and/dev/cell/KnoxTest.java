package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Job 13: on a Samsung phone with Knox the policy's Knox part asks for the licence, which is refused. */
@RunWith(RobolectricTestRunner.class)
public class KnoxTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void knoxLicenceIsRefusedAndTheRefusalIsKept() throws Exception {
        System.setProperty("knox.apiLevel", "30");
        ShadowBuild.setManufacturer("samsung");
        startRegistered("{\"androidKnoxPolicy\":{\"kioskMode\":true,\"activationTitle\":\"Knox for fleet\"}}");

        KnoxActivity[] knox = new KnoxActivity[1];
        assertTrue(Flow.until(() -> (knox[0] = next(KnoxActivity.class)) != null, 30));
        assertTrue(Policy.useKnox);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Knox for fleet", ((TextView) ask.findViewById(R.id.alert_title)).getText().toString());

        ask.findViewById(R.id.positive_action).performClick();
        assertEquals(KnoxActivity.Status.WAITING_FOR_ACTIVATION, knox[0].currentStatus);
        assertTrue(Flow.until(() -> knox[0].currentStatus == KnoxActivity.Status.ERROR, 10));
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("ERROR INVALID LICENSE", ((TextView) error.findViewById(R.id.alert_message)).getText().toString());
        assertFalse(Prefs.getBoolean("knoxActivated", true));
        assertEquals(0L, Prefs.getLong("knoxLicenseActivated", -1L));
        assertFalse(KnoxPolicy.shouldUseKnoxKioskMode());
        assertFalse(knox[0].isFinishing());
        System.out.println(generalInfo());
    }

    static void startRegistered(String options) throws Exception {
        File data = Backend.data();
        Files.write(data.toPath().resolve("phones.json"), "{\"2025550100\": 1001}".getBytes());
        String policy = new String(Files.readAllBytes(new File("stubs/backend/default-policy.txt").toPath()))
                .replaceAll("(?m)^271=.*$", "271=1001").replaceAll("(?m)^409=.*$", "409=" + options);
        new File(data, "policies").mkdirs();
        Files.write(data.toPath().resolve("policies/1001.txt"), policy.getBytes());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+12025550100");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The activity of that class among those the app has started, created; null when none. */
    @SuppressWarnings("unchecked")
    static <T extends android.app.Activity> T next(Class<T> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent().getClassName().equals(type.getName()))
                return Robolectric.buildActivity(type, intent).setup().get();
        return null;
    }

    static String generalInfo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "generalInfo");
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }
}
