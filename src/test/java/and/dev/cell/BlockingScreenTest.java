package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 9 and 10: the blocking screen of the managed state, its panels, and the override. */
@RunWith(RobolectricTestRunner.class)
public class BlockingScreenTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String policy = new String(Files.readAllBytes(new File("stubs/backend/default-policy.txt").toPath()));
        policy = policy.replace("\n32=\n", "\n32=open sesame\n").replace("\n353=0\n", "\n353=1\n")
                .replace("\n409={}\n", "\n409={\"zones\":[{\"type\":5,\"subType\":0,\"name\":\"North Depot\",\"settings\":{\"schedule\":{\"days\":" + days() + "}}}]}\n");
        File policies = new File(Backend.data(), "policies");
        policies.mkdirs();
        Files.write(new File(policies, "1001.txt").toPath(), policy.getBytes());
        Files.write(new File(Backend.data(), "phones.json").toPath(), "{\"2025550123\": 1001}".getBytes());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("2025550123");
        shadowOf(tm).setNetworkCountryIso("us");

        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Flow.until(() -> Policy.networkuserpass.startsWith("open"), 30));
        System.out.println("policy loaded; zone " + Policy.getZoneName(null));
        CellService.start(app, CellService.BLOCK);
        List<Activity> acts = new ArrayList<>();
        Flow.until(() -> { try { Activity a = Flow.nextActivity(); if (a != null) { acts.add(a); System.out.println("activity " + a + " " + a.getIntent()); } } catch (Exception e) { throw new RuntimeException(e); } return false; }, 15);
        System.out.println("managed " + Globals.inManagedState + " showing " + BlockingScreenService.showing);
        for (Activity a : acts) dump(a.getWindow().getDecorView(), "");
        System.out.println(new String(Files.readAllBytes(new File(app.getFilesDir(), "generalInfo").toPath())));
    }

    private static String days() {
        StringBuilder b = new StringBuilder("[");
        for (String d : new String[]{"sun", "mon", "tues", "wed", "thurs", "fri", "sat"})
            b.append(b.length() > 1 ? "," : "").append("{\"id\":\"").append(d).append("\",\"day\":\"").append(d)
                    .append("\",\"enabled\":\"1\",\"startTime\":\"00:00\",\"endTime\":\"23:59\"}");
        return b.append("]").toString();
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
