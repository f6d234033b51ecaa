package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.telecom.CallScreeningService;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;

/** Job 11: calls in a managed trip follow the policy's whitelist. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    static final String PHONE = "2025550123";
    static final String FRIEND = "2025550188";
    static final String STRANGER = "2025550177";

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /**
     * The company's policy for this phone (default-policy.txt with the given "field=value" lines) waits on
     * the backend; the phone, whose number the SIM gives, starts the app and is registered; a trip starts.
     */
    static Application startManagedTrip(String... fields) throws Exception {
        String policy = new String(Files.readAllBytes(Paths.get("stubs/backend/default-policy.txt")));
        for (String field : fields)
            policy = policy.replaceAll("(?m)^" + field.split("=")[0] + "=.*$", Matcher.quoteReplacement(field));
        File data = Backend.data();
        new File(data, "policies").mkdirs();
        Files.write(new File(data, "policies/1001.txt").toPath(), policy.replace("271=0", "271=1001").getBytes());
        Files.write(new File(data, "phones.json").toPath(), ("{\"" + PHONE + "\": 1001}").getBytes());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.SEND_SMS);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setLine1Number(PHONE);
        shadowOf(tm).setNetworkCountryIso("us");
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);

        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Flow.until(() -> Policy.phoneUniqueId == 1001 && CellService.service != null, 30));
        CellService.start(app, CellService.BLOCK);
        assertTrue(Flow.until(() -> Globals.inManagedState, 20));
        return app;
    }

    @Test
    public void callsFollowTheWhitelist() throws Exception {
        Application app = startManagedTrip("1=" + FRIEND + ",", "260=1", "242=1", "262=1");
        Flow.until(() -> false, 3);
        System.out.println("incoming " + Policy.getIncomingWhiteListedNumbers() + " block " + Policy.getBlockPhoneCalls());

        CellCallScreeningService screening = Robolectric.buildService(CellCallScreeningService.class).create().get();
        screening.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:" + STRANGER)).build());
        CallScreeningService.CallResponse response = shadowOf(screening).getLastRespondToCallInput().get().getCallResponse();
        System.out.println("reject " + response.getRejectCall());
        Flow.until(() -> false, 3);
        System.out.println("sms " + (shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null ? shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress() : null));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        System.out.println("tts " + tts);
        if (tts != null) {
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            System.out.println("spoken " + shadowOf(tts).getSpokenTextList());
        }
        System.out.println(new String(Files.readAllBytes(new File(app.getFilesDir(), "generalInfo").toPath())));
    }
}
