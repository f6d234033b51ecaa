package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;

/** Jobs 9 and 10: the blocking screen of the managed state, its panels, and the override. */
@RunWith(RobolectricTestRunner.class)
public class BlockingScreenTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /**
     * Starts the app with a policy whose fallback zone "North Depot" has the given settings, lets a
     * beacon trip start and block, and returns once the blocking screen is up.
     */
    static Application startManaged(String zoneSettings, boolean overlay) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String days = "";
        for (String d : new String[]{"sun", "mon", "tues", "wed", "thurs", "fri", "sat"})
            days += (days.isEmpty() ? "" : ",") + "{\"id\":\"" + d + "\",\"day\":\"" + d + "\",\"enabled\":\"1\",\"startTime\":\"00:00\",\"endTime\":\"23:59\"}";
        String options = "{\"zones\":[{\"type\":5,\"subType\":0,\"name\":\"North Depot\",\"settings\":{" + zoneSettings
                + ",\"blockUnapprovedApps\":1,\"passengerMode\":2,\"emergencyNumber\":\"112\",\"whiteListedApps\":"
                + "[{\"packageName\":\"com.example.fleetnav\"},{\"packageName\":\"com.example.absent\"}],"
                + "\"schedule\":{\"days\":[" + days + "]}}}],\"extendedCompanyWhitelist\":[{\"name\":\"Dispatch\","
                + "\"type\":\"Phone\",\"phoneNumbers\":[{\"id\":\"Main desk\",\"number\":\"2025550177\"}]}]}";
        String policy = new String(Files.readAllBytes(new File("stubs/backend/default-policy.txt").toPath()))
                .replace("\n32=\n", "\n32=open sesame\n").replace("\n353=0\n", "\n353=1\n").replace("\n409={}\n", "\n409=" + options + "\n");
        new File(Backend.data(), "policies").mkdirs();
        Files.write(new File(Backend.data(), "policies/1001.txt").toPath(), policy.getBytes());
        Files.write(new File(Backend.data(), "phones.json").toPath(), "{\"2025550123\": 1001}".getBytes());

        // The phone as Android shows it: its number, the permissions granted, usage access, overlay
        // permission as asked, and one installed app that the zone allows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("2025550123");
        shadowOf(tm).setNetworkCountryIso("us");
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(overlay);
        ResolveInfo nav = new ResolveInfo();
        nav.activityInfo = new ActivityInfo();
        nav.activityInfo.packageName = "com.example.fleetnav";
        nav.activityInfo.name = "com.example.fleetnav.Main";
        nav.activityInfo.applicationInfo = new ApplicationInfo();
        nav.activityInfo.applicationInfo.packageName = "com.example.fleetnav";
        nav.nonLocalizedLabel = "Fleet Nav";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), nav);

        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Flow.until(() -> "North Depot".equals(Policy.getZoneName(null)), 30));
        // A beacon trip starts (as SessionStarter reports it) and its speed blocks (as NameSpeedParser does).
        app.startService(new Intent(app, CellService.class).setAction(CellService.ACTION_START_BLE_TRIP)
                .putExtra(CellService.EXTRA_TRIGGER_INFO, new TriggerInfo(-60, "CC1A2B3C4D5E00", "00:11:22:33:44:55")));
        CellService.start(app, CellService.BLOCK);
        return app;
    }

    @Test
    public void explore() throws Exception {
        Application app = startManaged("\"blockPhoneDialer\":1,\"whiteListedNumbers\":[{\"number\":\"2025550142\",\"outgoing\":\"1\",\"incoming\":\"1\"}]", false);
        Activity[] screen = new Activity[1];
        assertTrue(Flow.until(() -> (screen[0] = nextBlockingActivity()) != null, 20));
        Flow.until(() -> false, 3);
        dump(screen[0].getWindow().getDecorView(), "");
        screen[0].findViewById(R.id.contactsButton).performClick();
        Flow.until(() -> false, 3);
        dump(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "D ");
    }

    static Activity nextBlockingActivity() {
        try {
            Activity a;
            while ((a = Flow.nextActivity()) != null)
                if (a instanceof BlockingScreenActivity && a.getIntent().getAction() != null)
                    return a;
            return null;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
