package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** On a Samsung phone with Knox the policy's Knox part asks for the licence, which is refused. */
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
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, CellcontrolAdmin.class));
        DeviceManagementTest.startRegistered("409={\"androidKnoxPolicy\":{\"kioskMode\":true,"
                + "\"useSetNotificationMode\":true,\"activationTitle\":\"Knox for fleet\"}}");

        KnoxActivity[] knox = new KnoxActivity[1];
        assertTrue(Flow.until(() -> (knox[0] = DeviceManagementTest.next(KnoxActivity.class)) != null, 30));
        assertTrue(Policy.useKnox && Policy.knoxPolicy.setNotificationMode);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Knox for fleet", ((TextView) ask.findViewById(R.id.alert_title)).getText().toString());

        // OK asks the licence service, which refuses; RETRY asks again and is refused again.
        View button = ask.findViewById(R.id.positive_action);
        for (int attempt = 0; attempt < 2; attempt++) {
            button.performClick();
            assertEquals(KnoxActivity.Status.WAITING_FOR_ACTIVATION, knox[0].currentStatus);
            assertTrue(Flow.until(() -> knox[0].currentStatus == KnoxActivity.Status.ERROR, 10));
            Dialog error = ShadowDialog.getLatestDialog();
            assertEquals("ERROR INVALID LICENSE", ((TextView) error.findViewById(R.id.alert_message)).getText().toString());
            assertEquals("RETRY", ((TextView) error.findViewById(R.id.positive_action)).getText().toString());
            button = error.findViewById(R.id.positive_action);
        }
        assertFalse(knox[0].isFinishing());
        assertFalse(Prefs.getBoolean("knoxActivated", true));
        assertEquals(0L, Prefs.getLong("knoxLicenseActivated", -1L));
        // Knox, its policy and the device admin are all there: only the licence keeps kiosk mode off.
        assertTrue(CellcontrolAdmin.isAdminActive(app));
        assertFalse(KnoxPolicy.shouldUseKnoxKioskMode());
    }

    /** The Knox focus broadcasts keep the package in front; a late loss of an older package keeps the newer one. */
    @Test
    public void focusChangesTrackTheForegroundPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(focus("com.example.maps/.Main", "gained"));
        app.sendBroadcast(focus("com.example.chat/.Chat", "gained"));
        app.sendBroadcast(focus("com.example.maps/.Main", "lost"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("com.example.chat"), Globals.foregroundActivity);
        app.sendBroadcast(focus("com.example.chat/.Chat", "lost"));
        ShadowLooper.idleMainLooper();
        assertTrue(Globals.foregroundActivity.isEmpty());
    }

    private static Intent focus(String component, String status) {
        return new Intent("com.samsung.android.knox.intent.action.APPLICATION_FOCUS_CHANGE")
                .putExtra("com.samsung.android.knox.intent.extra.APPLICATION_FOCUS_COMPONENT_NAME", component)
                .putExtra("com.samsung.android.knox.intent.extra.APPLICATION_FOCUS_STATUS", status);
    }
}
