package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/** A new phone (no line number) is asked its number, which is registered with the server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void typedNumberIsRegisteredAndRefusedWhenInvalid() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity[] boot = new Activity[1];
        assertTrue(Flow.until(() -> (boot[0] = next()) != null, 20));
        BootActivity2 activity = (BootActivity2) boot[0];
        EditText field = activity.findViewById(R.id.boot2_phone_number);

        field.setText("+1555555012");
        activity.findViewById(R.id.boot2_register).performClick();
        assertEquals(activity.getString(R.string.boot2_error_invalid), String.valueOf(field.getError()));

        field.setText("+12025550123");
        activity.findViewById(R.id.boot2_register).performClick();
        assertTrue(Flow.until(() -> Prefs.getBoolean("registered", false) && Policy.phoneUniqueId != 0, 20));
        String phones = new String(Files.readAllBytes(Backend.data().toPath().resolve("phones.json")));
        assertTrue(phones, phones.contains("\"2025550123\": " + Policy.phoneUniqueId));
        assertEquals("2025550123", Globals.phoneNumber);
    }

    private static Activity next() {
        try {
            return Flow.nextActivity();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
