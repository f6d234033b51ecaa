package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * In the managed state the blocking screen covers the phone as an overlay window (overlay
 * permission granted) with the zone's name, the allowed-app grid and the menu, and its panels work.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockingScreenTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void managedStateShowsBlockingWindowWithGridMenuAndPanels() throws Exception {
        Application app = startManaged("\"blockPhoneDialer\":1,\"whiteListedNumbers\":[]", true);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        BlockingScreenView screen = await(() -> {
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
                if (view instanceof BlockingScreenView)
                    return (BlockingScreenView) view;
            return null;
        });
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) screen.getLayoutParams()).type);
        assertEquals("North Depot", ((TextView) screen.findViewById(R.id.textView12)).getText().toString());
        // The allowed app that is installed, the company shortcut and the support tile; not the
        // allowed app that is missing.
        GridView grid = screen.findViewById(R.id.whitelist_picker_grid_view);
        assertEquals("[Support ticket, Fleet Nav, Dispatch, Voice Search]", await(() -> tiles(grid)).toString());
        TextView emergency = screen.findViewById(R.id.emergencyButton);
        assertTrue(emergency.isShown() && screen.findViewById(R.id.overrideButton).isShown());
        assertEquals("Call 112", emergency.getText().toString());

        // An allowed app opens from the grid and, once Android reports it in front, the screen
        // steps aside; another app in front brings the screen back.
        shadowOf(grid).performItemClick(1);
        assertEquals("com.example.fleetnav", await(() -> started(app, Intent.ACTION_MAIN)).getComponent().getPackageName());
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent("com.example.fleetnav", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        assertTrue(Flow.until(() -> !BlockingScreenService.showing, 10));
        shadowOf(usage).addEvent("com.example.fleetnav", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_BACKGROUND);
        shadowOf(usage).addEvent("com.example.game", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        assertTrue(Flow.until(() -> BlockingScreenService.showing, 10));

        // The support tile opens the support ticket panel.
        Dialog last = ShadowDialog.getLatestDialog();
        shadowOf(grid).performItemClick(0);
        assertTrue(await(() -> panel(screen)) instanceof ContactSupportView);
        awaitDialog(last).findViewById(R.id.negative_action).performClick();
        assertTrue(Flow.until(() -> panel(screen) == null, 10));

        // The company shortcut lists its numbers and calls the one picked.
        last = ShadowDialog.getLatestDialog();
        shadowOf(grid).performItemClick(2);
        ListView numbers = awaitDialog(last).findViewById(R.id.whitelist_extended_list);
        assertEquals("Main desk", ((TextView) numbers.getChildAt(0)).getText().toString());
        numbers.getChildAt(0).performClick();
        assertEquals("tel:2025550177", await(() -> started(app, Intent.ACTION_CALL)).getDataString());

        // Demo-mode controls switch the policy inactive, then active again.
        app.startService(new Intent(app, BlockingScreenService.class).setAction(BlockingScreenService.ACTION_SHOW_DEMO_MODE_CONTROLS));
        TextView toggle = await(() -> panel(screen) == null ? null : panel(screen).findViewById(R.id.demo_mode_button_set_active_inactive));
        assertEquals("Set policy inactive", toggle.getText().toString());
        toggle.performClick();
        assertTrue(Flow.until(() -> !Globals.inManagedState, 10));
        app.startService(new Intent(app, BlockingScreenService.class).setAction(BlockingScreenService.ACTION_SHOW_DEMO_MODE_CONTROLS));
        TextView toggle2 = await(() -> panel(screen) == null ? null : panel(screen).findViewById(R.id.demo_mode_button_set_active_inactive));
        assertEquals("Set policy active", toggle2.getText().toString());
        toggle2.performClick();
        assertTrue(Flow.until(() -> Globals.inManagedState && BlockingScreenService.showing, 15));

        // The emergency button asks first, then calls the zone's emergency number and steps aside.
        screen.findViewById(R.id.emergencyButton).performClick();
        await(() -> panel(screen) instanceof EmergencyDialer ? panel(screen) : null).findViewById(R.id.emergencyDialerButtonYes).performClick();
        assertEquals("tel:112", await(() -> started(app, Intent.ACTION_CALL)).getDataString());
        assertTrue(Flow.until(() -> !BlockingScreenService.showing, 10));
        assertTrue(Globals.inEmergencyCallGracePeriod());
    }

    /**
     * Starts the app with a policy whose fallback zone "North Depot" has the given settings (and
     * allows two apps, one of them installed, plus a company phone shortcut), lets a beacon trip
     * start and block, and returns; the phone has the overlay permission as asked.
     */
    static Application startManaged(String zoneSettings, boolean overlay) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String days = "";
        for (String day : new String[]{"sun", "mon", "tues", "wed", "thurs", "fri", "sat"})
            days += (days.isEmpty() ? "" : ",") + "{\"id\":\"" + day + "\",\"day\":\"" + day
                    + "\",\"enabled\":\"1\",\"startTime\":\"00:00\",\"endTime\":\"23:59\"}";
        String options = "{\"zones\":[{\"type\":5,\"subType\":0,\"name\":\"North Depot\",\"settings\":{" + zoneSettings
                + ",\"blockUnapprovedApps\":1,\"passengerMode\":2,\"emergencyNumber\":\"112\",\"whiteListedApps\":"
                + "[{\"packageName\":\"com.example.fleetnav\"},{\"packageName\":\"com.example.absent\"}],"
                + "\"schedule\":{\"days\":[" + days + "]}}}],\"extendedCompanyWhitelist\":[{\"name\":\"Dispatch\","
                + "\"type\":\"Phone\",\"phoneNumbers\":[{\"id\":\"Main desk\",\"number\":\"2025550177\"}]}]}";
        String policy = new String(Files.readAllBytes(new File("stubs/backend/default-policy.txt").toPath()))
                .replace("\n32=\n", "\n32=open sesame\n").replace("\n353=0\n", "\n353=1\n")
                .replace("\n409={}\n", "\n409=" + options + "\n");
        new File(Backend.data(), "policies").mkdirs();
        Files.write(new File(Backend.data(), "policies/1001.txt").toPath(), policy.getBytes());
        Files.write(new File(Backend.data(), "phones.json").toPath(), "{\"2025550123\": 1001}".getBytes());

        // The phone as Android shows it: its number, permissions, usage access, overlay permission
        // as asked, and one installed app that the zone allows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("2025550123");
        shadowOf(tm).setNetworkCountryIso("us");
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(overlay);
        ResolveInfo nav = new ResolveInfo();
        nav.activityInfo = new ActivityInfo();
        nav.activityInfo.name = "com.example.fleetnav.Main";
        nav.activityInfo.packageName = "com.example.fleetnav";
        nav.activityInfo.applicationInfo = new ApplicationInfo();
        nav.activityInfo.applicationInfo.packageName = "com.example.fleetnav";
        nav.nonLocalizedLabel = "Fleet Nav";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), nav);

        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Flow.until(() -> "North Depot".equals(Policy.getZoneName(null)), 30));
        // A beacon trip starts (as SessionStarter reports it) and its speed blocks (as
        // NameSpeedParser does).
        app.startService(new Intent(app, CellService.class).setAction(CellService.ACTION_START_BLE_TRIP)
                .putExtra(CellService.EXTRA_TRIGGER_INFO, new TriggerInfo(-60, "CC1A2B3C4D5E00", "00:11:22:33:44:55")));
        CellService.start(app, CellService.BLOCK);
        return app;
    }

    /** Runs the app until the supplier gives a value, and returns it. */
    static <T> T await(Supplier<T> supplier) throws InterruptedException {
        List<T> found = new ArrayList<>();
        Flow.until(() -> {
            T value = supplier.get();
            return value != null && found.add(value);
        }, 20);
        assertFalse("nothing came", found.isEmpty());
        return found.get(0);
    }

    /** The next dialog shown after the given one. */
    static Dialog awaitDialog(Dialog previous) throws InterruptedException {
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != previous && dialog != null && dialog.isShowing() ? dialog : null;
        });
    }

    /** The next activity the app started with this action (others are passed over), or null. */
    static Intent started(Application app, String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    /** The top floating panel of the blocking screen, or null. */
    static View panel(View screen) {
        ViewGroup panels = screen.findViewById(R.id.floating_layout);
        return panels.getChildCount() == 0 ? null : panels.getChildAt(panels.getChildCount() - 1);
    }

    /** The labels of the grid's tiles once it shows, else null. */
    static List<String> tiles(GridView grid) {
        if (!grid.isShown() || grid.getChildCount() == 0)
            return null;
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            labels.add(((TextView) grid.getChildAt(i)).getText().toString());
        return labels;
    }
}
