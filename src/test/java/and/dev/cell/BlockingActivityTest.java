package and.dev.cell;

import static and.dev.cell.BlockingScreenTest.await;
import static and.dev.cell.BlockingScreenTest.awaitDialog;
import static and.dev.cell.BlockingScreenTest.panel;
import static and.dev.cell.BlockingScreenTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import and.dev.cell.passenger.FaceDetectionSurface;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Without the overlay permission the blocking screen runs in BlockingScreenActivity,
 * its contacts picker calls, and the override ends blocking by password or opens passenger mode.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockingActivityTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void blockingActivityPanelsAndOverride() throws Exception {
        Application app = BlockingScreenTest.startManaged("\"blockPhoneDialer\":1,\"whiteListedNumbers\":"
                + "[{\"number\":\"2025550142\",\"outgoing\":\"1\",\"incoming\":\"1\"}]", false);
        Intent show = await(() -> started(app, BlockingScreenActivityBase.ACTION_SHOW_BLOCKINGSCREEN_VIEW));
        // Flow answers every bindService with the binder of the service it created last; Android
        // answers with the bound service's own, so the activity gets BlockingScreenService's.
        Field services = Flow.class.getDeclaredField("services");
        services.setAccessible(true);
        Service service = ((Map<String, ServiceController<?>>) services.get(null)).get(BlockingScreenService.class.getName()).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BlockingScreenService.class), service.onBind(show));
        Activity screen = Robolectric.buildActivity(BlockingScreenActivity.class, show).setup().get();
        TextView zone = await(() -> screen.findViewById(R.id.textView12));
        assertEquals("North Depot", zone.getText().toString());
        // With the dialer blocked and allowed numbers, the menu offers contacts instead of a dialer.
        assertTrue(screen.findViewById(R.id.contactsButton).isShown());
        assertFalse(screen.findViewById(R.id.emergencyButton).isShown());

        // The contacts picker lists the emergency number and the allowed one, and calls the pick
        // after a confirmation.
        Dialog last = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.contactsButton).performClick();
        ListView contacts = awaitDialog(last).findViewById(R.id.whitelist_contacts_list);
        assertEquals("2025550142", ((TextView) contacts.getChildAt(1)).getText().toString());
        last = ShadowDialog.getLatestDialog();
        contacts.getChildAt(1).performClick();
        awaitDialog(last).findViewById(R.id.positive_action).performClick();
        assertEquals("tel:2025550142", await(() -> started(app, Intent.ACTION_CALL)).getDataString());

        // Without the overlay permission Android refuses overlay windows, so the company
        // shortcut's list must open as a window of the blocking activity.
        GridView grid = screen.findViewById(R.id.whitelist_picker_grid_view);
        await(() -> BlockingScreenTest.tiles(grid));
        last = ShadowDialog.getLatestDialog();
        shadowOf(grid).performItemClick(2);
        Dialog shortcut = awaitDialog(last);
        assertTrue(shortcut.getWindow().getAttributes().type < WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW);
        shortcut.findViewById(R.id.positive_action).performClick();

        // Back closes an open panel but never the blocking screen.
        screen.onBackPressed();
        Flow.until(() -> true, 1);
        screen.findViewById(R.id.overrideButton).performClick();
        View window = screen.getWindow().getDecorView();
        await(() -> panel(window) instanceof OverrideScreen ? true : null);
        screen.onBackPressed();
        assertTrue(Flow.until(() -> panel(window) == null, 10));
        assertFalse(screen.isFinishing());

        // Passenger mode: the two instruction pages (portrait), the diagnostics question, then
        // the camera step; cancel leaves it.
        new File(app.getFilesDir(), "model3.pb").createNewFile();
        screen.findViewById(R.id.overrideButton).performClick();
        await(() -> shown(screen, R.id.override_screen_passenger)).performClick();
        await(() -> shown(screen, R.id.passenger_instructions_next)).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        last = ShadowDialog.getLatestDialog();
        await(() -> shown(screen, R.id.passenger_instructions_next_2)).performClick();
        awaitDialog(last).findViewById(R.id.positive_action).performClick();
        View camera = await(() -> shown(screen, R.id.newPassengerModeLayout));
        assertTrue(((ViewGroup) camera.findViewById(R.id.preview)).getChildAt(0) instanceof FaceDetectionSurface);
        camera.findViewById(R.id.passengerCancelButton).performClick();
        assertTrue(Flow.until(() -> panel(window) == null, 10));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());

        // Override by password: an empty or wrong one is refused, the policy's one ends blocking,
        // and the trip's next block request is ignored.
        screen.findViewById(R.id.overrideButton).performClick();
        last = ShadowDialog.getLatestDialog();
        await(() -> shown(screen, R.id.override_screen_password)).performClick();
        Dialog password = awaitDialog(last);
        TextInputLayout field = password.findViewById(R.id.override_password);
        for (String wrong : new String[]{"", "open"}) {
            field.setError(null);
            field.getEditText().setText(wrong);
            password.findViewById(R.id.positive_action).performClick();
            assertEquals(app.getString(R.string.override_screen_password_wrong), String.valueOf(field.getError()));
        }
        assertTrue(Globals.inManagedState && password.isShowing());
        field.getEditText().setText("open sesame");
        password.findViewById(R.id.positive_action).performClick();
        assertTrue(Flow.until(() -> !Globals.inManagedState && screen.isFinishing(), 15));
        assertFalse(password.isShowing());
        CellService.start(app, CellService.BLOCK);
        assertFalse(Flow.until(() -> Globals.inManagedState, 3));
    }

    private static View shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown() ? view : null;
    }
}
