package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

/** Job 2: the policy, fetched at start, by the repeating alarm and on "update policy", saved and reloaded. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    static final String NUMBER = "2025550147";
    static final int ID = 5001;

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void explore() throws Exception {
        String policy = new String(Files.readAllBytes(new File("stubs/backend/default-policy.txt").toPath()))
                .replaceAll("(?m)^263=.*$", "263=112").replaceAll("(?m)^28=.*$", "28=1").replaceAll("(?m)^271=.*$", "271=" + ID);
        new File(Backend.data(), "policies").mkdirs();
        Files.write(new File(Backend.data(), "policies/" + ID + ".txt").toPath(), policy.getBytes());
        Files.write(new File(Backend.data(), "phones.json").toPath(), ("{\"" + NUMBER + "\": " + ID + "}").getBytes());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setLine1Number(NUMBER);
        shadowOf(tm).setNetworkCountryIso("us");

        Robolectric.buildActivity(MainActivity.class).setup();
        boolean ok = Flow.until(() -> "112".equals(Policy.getEmergencyNumber()), 30);
        System.out.println("ok=" + ok + " uf=" + CellService.updateFrequency + " id=" + Policy.phoneUniqueId);
        Flow.until(() -> false, 5);
        File uploads = new File(Backend.data(), "uploads/" + ID);
        for (File f : uploads.listFiles())
            System.out.println("== " + f.getName() + "\n" + URLDecoder.decode(new String(Files.readAllBytes(f.toPath())), "UTF-8"));
        System.out.println(URLDecoder.decode(new DataStore(app, "generalInfo").getContentsAsString(), "UTF-8"));
    }
}
