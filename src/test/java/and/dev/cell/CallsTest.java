package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telecom.CallScreeningService;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;

/** In a managed trip, calls follow the policy's whitelist; the emergency number ends the managed state. */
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
     * The company's policy for this phone (default-policy.txt changed by "field=value" lines) waits on the
     * backend; the phone, whose SIM gives its number and which has granted the app's permissions and Do Not
     * Disturb access, starts the app, which registers it and loads the policy; then trip detection's BLOCK
     * command makes the trip managed.
     */
    static Application startManagedTrip(String... fields) throws Exception {
        String policy = new String(Files.readAllBytes(Paths.get("stubs/backend/default-policy.txt")));
        for (String field : fields)
            policy = policy.replaceAll("(?m)^" + field.split("=")[0] + "=.*$", Matcher.quoteReplacement(field));
        writePolicy(policy.replace("271=0", "271=1001"));
        Files.write(new File(Backend.data(), "phones.json").toPath(), ("{\"" + PHONE + "\": 1001}").getBytes());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.SEND_SMS);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setLine1Number(PHONE);
        shadowOf(tm).setNetworkCountryIso("us");
        // The phone's SMS service, which SmsManager asks for its subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
            public IBinder asBinder() {
                return new Binder();
            }
        }));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);

        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Flow.until(() -> Policy.phoneUniqueId == 1001 && !Policy.heartHash.isEmpty() && CellService.service != null, 30));
        CellService.start(app, CellService.BLOCK);
        assertTrue(Flow.until(() -> Globals.inManagedState, 20));
        return app;
    }

    static void writePolicy(String policy) throws Exception {
        new File(Backend.data(), "policies").mkdirs();
        Files.write(new File(Backend.data(), "policies/1001.txt").toPath(), policy.getBytes());
    }

    /** What the heartbeat has uploaded so far under the given name (e.g. "data"). */
    static String uploaded(String name) {
        try {
            return new String(Files.readAllBytes(new File(Backend.data(), "uploads/1001/" + name + ".txt").toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    static String lastText() {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return sms == null ? "" : sms.getDestinationAddress() + ": " + sms.getText();
    }

    /** The speech engine comes up (as Android's does, later) and says what the app asked it to. */
    static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null)
            return "";
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return String.join(" ", shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void callsFollowTheWhitelistAndTheEmergencyNumberEndsBlocking() throws Exception {
        // Policy: incoming whitelist, text reply to blocked callers, spoken alert, blocked-calls notification.
        Application app = startManagedTrip("1=" + FRIEND + ",", "260=1", "242=1", "262=1");
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);

        // The system has the app screen each incoming call: a stranger is rejected and gets the auto-reply,
        // the whitelisted friend is let through.
        String reply = Policy.getAutoReplyMessage() + " " + Policy.appendSMS;
        CellCallScreeningService screening = Robolectric.buildService(CellCallScreeningService.class).create().get();
        CallScreeningService.CallResponse stranger = screen(screening, STRANGER);
        assertTrue(stranger.getRejectCall() && stranger.getDisallowCall());
        assertTrue(Flow.until(() -> lastText().equals(STRANGER + ": " + reply), 10));
        assertFalse(screen(screening, "+1 " + FRIEND).getRejectCall());

        // Where the call reaches the phone state instead, the friend rings through and a stranger is ended.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, FRIEND);
        assertFalse(Globals.blockedLastCall);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "2025550166");
        assertTrue(Globals.blockedLastCall);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Flow.until(() -> lastText().equals("2025550166: " + reply), 10));

        // The driver hears that calls were blocked.
        assertTrue(spoken().contains("Incoming call blocked!"));

        // An outgoing call to a number off the whitelist is logged; dialling the emergency number leaves
        // the managed state.
        dial(app, tm, "2025550199");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        dial(app, tm, Policy.getEmergencyNumber());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertTrue(Flow.until(() -> !Globals.inManagedState && shadowOf(nm).getNotification(CellNotification.BLOCKED_CALLS_ID) != null, 20));

        // After the trip the driver is told how many calls were blocked, and the next heartbeat carries
        // the call audits: 14 blocked incoming, 9 whitelisted incoming, 8 blocked outgoing.
        Notification notification = shadowOf(nm).getNotification(CellNotification.BLOCKED_CALLS_ID);
        assertEquals(app.getString(R.string.cell_notification_blocked_calls, 2),
                notification.extras.getString(Notification.EXTRA_TEXT));
        ServerCommunication.doPolicyNow(app);
        String[] codes = {"|2|private|14|!", "|2|private|9|!", "|1|private|8|!"};
        Flow.until(() -> Arrays.stream(codes).allMatch(uploaded("data")::contains), 20);
        assertTrue(uploaded("data"), Arrays.stream(codes).allMatch(uploaded("data")::contains));
    }

    private static CallScreeningService.CallResponse screen(CellCallScreeningService service, String number) {
        service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:" + Uri.encode(number))).build());
        return shadowOf(service).getLastRespondToCallInput().get().getCallResponse();
    }

    /** As Android places a call: the ordered NEW_OUTGOING_CALL broadcast, then the line goes off hook. */
    private static void dial(Application app, TelephonyManager tm, String number) {
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    }
}
