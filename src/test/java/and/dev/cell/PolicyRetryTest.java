package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;

/** With the stand-in stopped a policy request ends in an error; LoadingActivity offers RETRY. */
@RunWith(RobolectricTestRunner.class)
public class PolicyRetryTest {

    @Test
    public void failedPolicyRequestEndsInErrorAndRetryLoadsIt() throws Exception {
        MainActivity main = PolicyTest.startApp();
        assertTrue(Flow.until(() -> main.findViewById(R.id.container) != null, 30));
        stopBackend();
        try {
            // Settings' "update policy" reports the error and is usable again.
            main.findViewById(R.id.settings_button).performClick();
            assertTrue(Flow.until(() -> main.findViewById(R.id.update_policy_button) != null, 10));
            View button = main.findViewById(R.id.update_policy_button);
            button.performClick();
            assertTrue(Flow.until(() -> "network error".equals(ShadowToast.getTextOfLatestToast()) && button.isClickable(), 20));

            // The policy loading screen (after registration) shows the error with RETRY ...
            Robolectric.buildActivity(LoadingActivity.class).setup();
            assertTrue(Flow.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20));
            Dialog dialog = ShadowDialog.getLatestDialog();
            Button retry = dialog.findViewById(R.id.positive_action);
            assertEquals(main.getString(R.string.boot_activity_retry), retry.getText().toString());

            // ... which asks again and, with the server back, goes on to the main screen.
            restartBackend();
            assertNull(ScreensTest.started());
            retry.performClick();
            Activity[] next = new Activity[1];
            assertTrue(Flow.until(() -> (next[0] = ScreensTest.started()) != null, 20));
            // A new main screen: the server says "|ok|" to its cached token and the saved trips are shown.
            MainActivity again = (MainActivity) next[0];
            assertTrue(Flow.until(() -> again.findViewById(R.id.container) != null && MainActivity.listTrips.size() == 3, 20));
        } finally {
            restartBackend();
        }
    }

    private static void stopBackend() throws Exception {
        Field field = Backend.class.getDeclaredField("process");
        field.setAccessible(true);
        Process process = (Process) field.get(null);
        process.destroy();
        process.waitFor();
    }

    private static Process restarted;

    /** The stand-in again, on the same port and data, for the rest of this JVM. */
    private static void restartBackend() throws Exception {
        if (restarted != null)
            return;
        String port = System.getProperty("and.dev.cell.backend").replaceAll(".*:", "");
        restarted = new ProcessBuilder("python3", "stubs/backend/server.py", "--port", port,
                "--data", Backend.data().getPath()).redirectErrorStream(true)
                .redirectOutput(new File(Backend.data(), "server2.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(restarted::destroy));
        assertTrue(Flow.until(() -> {
            try (Socket ignored = new Socket("127.0.0.1", Integer.parseInt(port))) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 10));
    }
}
