package and.dev.cell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class S3Test {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String policy = new String(Files.readAllBytes(new File("stubs/backend/default-policy.txt").toPath()));
        policy = policy.replace("\n353=0\n", "\n353=1\n").replace("\n367=2\n", "\n367=3\n").replace("\n368=0\n", "\n368=1\n")
                .replace("\n409={}\n", "\n409={\"logoImageName\":\"fleet.png\",\"extendedCompanyWhitelist\":[{\"name\":\"Depot\",\"type\":\"Phone\",\"imageURL\":\"depot.png\","
                        + "\"companyPhoneTitle\":\"Depot\",\"companyPhoneMessage\":\"Call the depot\",\"phoneNumbers\":[{\"id\":\"Desk\",\"number\":\"2025550142\"}]}]}\n");
        write("policies/1001.txt", policy.getBytes());
        write("phones.json", "{\"2025550123\": 1001}".getBytes());
        write("s3/apps.company.example/packages/icons/fleet.png", png(60, 20));
        write("s3/apps.company.example/packages/icons/depot.png", png(24, 24));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("model3.pb"));
            out.write(new byte[]{1, 2, 3});
            out.putNextEntry(new ZipEntry("modelmeta.txt"));
            out.write("meta".getBytes());
        }
        write("s3/example-assets-bucket/model/3/Archive.zip", zip.toByteArray());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("2025550123");
        shadowOf(tm).setNetworkCountryIso("us");
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        boolean ok = Flow.until(() -> new File(app.getFilesDir(), "images/fleet.png").exists() && new File(app.getFilesDir(), "images/depot.png").exists()
                && new File(app.getFilesDir(), "model3.pb").exists(), 40);
        app.startService(new android.content.Intent(app, CellService.class).setAction(CellService.ACTION_START_BLE_TRIP)
                .putExtra(CellService.EXTRA_TRIGGER_INFO, new TriggerInfo(-60, "CC1A2B3C4D5E00", "00:11:22:33:44:55")));
        CellService.start(app, CellService.BLOCK);
        android.app.Activity[] screen = new android.app.Activity[1];
        System.out.println("screen " + Flow.until(() -> (screen[0] = BlockingScreenTest.nextBlockingActivity()) != null, 20));
        Flow.until(() -> false, 3);
        BlockingScreenTest.dump(screen[0].getWindow().getDecorView(), "");
        android.widget.ImageView logo = screen[0].findViewById(R.id.blocking_screen_logo);
        System.out.println("logo " + logo.getDrawable() + " " + logo.getDrawable().getIntrinsicWidth() + "x" + logo.getDrawable().getIntrinsicHeight());
        System.out.println(new String(Files.readAllBytes(new File(Backend.data(), "server.log").toPath())));
        System.out.println(java.net.URLDecoder.decode(new String(Files.readAllBytes(new File(app.getFilesDir(), "generalInfo").toPath())), "UTF-8"));
        for (File f : new File(Backend.data(), "uploads/1001").listFiles())
            System.out.println("== " + f + "\n" + java.net.URLDecoder.decode(new String(Files.readAllBytes(f.toPath())), "UTF-8"));
        for (String f : app.fileList()) System.out.println("file " + f);
        assertTrue(ok);
    }

    private static void write(String name, byte[] data) throws Exception {
        File file = new File(Backend.data(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
