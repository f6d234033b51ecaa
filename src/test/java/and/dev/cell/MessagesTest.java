package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/** In a managed trip, texts and MMS get the policy's auto-reply, once a minute per sender, and are read out. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void messagesGetOneAutoReplyPerSenderAndAreReadOut() throws Exception {
        // Policy: auto-reply on (51), read texts aloud (78).
        Application app = CallsTest.startManagedTrip("78=1");
        String reply = Policy.getAutoReplyMessage() + " " + Policy.appendSMS;
        SmsManager sms = SmsManager.getDefault();

        receive(app, sms("2025550177", "Where are you?"));
        assertEquals("2025550177: " + reply, CallsTest.lastText());
        shadowOf(sms).clearLastSentTextMessageParams();
        receive(app, sms("2025550177", "Call me"));
        assertEquals("", CallsTest.lastText());
        receive(app, mms("+12025550155"));
        assertEquals("+12025550155: " + reply, CallsTest.lastText());

        // A text that comes during a call is read out once the call is over.
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        receive(app, sms("2025550166", "Pick up milk"));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        String spoken = CallsTest.spoken();
        assertTrue(spoken, spoken.contains("Incoming SMS. where are you?") && spoken.contains("Missed SMS. pick up milk"));

        // Each message is audited, and the next heartbeat carries the audits.
        ServerCommunication.doPolicyNow(app);
        assertTrue(Flow.until(() -> CallsTest.uploaded("data").contains("smsaudit="), 20));
        String audits = CallsTest.uploaded("data").replaceAll("(?s).*smsaudit=([^\\n]*).*", "$1");
        assertTrue(audits, audits.matches("(\\d+\\|1\\|!){4}"));
    }

    /**
     * Android delivers the message to each receiver the manifest declares for it (resolved by the package
     * manager, which, unlike Robolectric's broadcasts, honours the MMS filter's type); the app relays it and
     * handles it on a thread of its own, which is waited for.
     */
    private static void receive(Application app, Intent intent) throws Exception {
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!running.contains(thread))
                thread.join(10000);
    }

    /** SMS_RECEIVED with one GSM SMS-DELIVER PDU (national number, UCS-2 text). */
    private static Intent sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);                     // no service centre
        pdu.write(0x04);                  // SMS-DELIVER
        pdu.write(from.length());
        pdu.write(0x81);
        for (int i = 0; i < from.length(); i += 2)
            pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | (from.charAt(i) - '0'));
        pdu.write(0);                     // protocol
        pdu.write(0x08);                  // UCS-2
        pdu.writeBytes(new byte[]{0x42, 0x10, 0x10, 0, 0, 0, 0}); // 2024-01-01 00:00:00
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }

    /** WAP_PUSH_RECEIVED with an MMS notification (m-notification-ind) from the given address. */
    private static Intent mms(String from) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[]{(byte) 0x8C, (byte) 0x82, (byte) 0x98, 'T', '1', 0, (byte) 0x8D, (byte) 0x90});
        byte[] address = (from + "/TYPE=PLMN").getBytes(StandardCharsets.US_ASCII);
        pdu.writeBytes(new byte[]{(byte) 0x89, (byte) (address.length + 2), (byte) 0x80});
        pdu.writeBytes(address);
        pdu.writeBytes(new byte[]{0, (byte) 0x8A, (byte) 0x80, (byte) 0x8E, 1, 0x10, (byte) 0x88, 3, (byte) 0x81, 1, 0x10, (byte) 0x83});
        pdu.writeBytes("http://mms/1".getBytes(StandardCharsets.US_ASCII));
        pdu.write(0);
        return new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION).setType("application/vnd.wap.mms-message")
                .putExtra("data", pdu.toByteArray());
    }
}
