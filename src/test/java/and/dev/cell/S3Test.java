package and.dev.cell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * S3 transfers through the AWS SDK against the stand-in's S3 and Cognito: the policy's logo,
 * a company shortcut's icon and the passenger model download; the general-info log uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class S3Test {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void policyFilesDownloadAndLogUploads() throws Exception {
        String policy = new String(Files.readAllBytes(new File("stubs/backend/default-policy.txt").toPath()))
                .replace("\n353=0\n", "\n353=1\n").replace("\n367=2\n", "\n367=3\n").replace("\n368=0\n", "\n368=1\n")
                .replace("\n409={}\n", "\n409={\"logoImageName\":\"fleet.png\",\"extendedCompanyWhitelist\":[{\"name\":\"Depot\","
                        + "\"type\":\"Phone\",\"imageURL\":\"depot.png\",\"phoneNumbers\":[{\"id\":\"Desk\",\"number\":\"2025550142\"}]}]}\n");
        write("policies/1001.txt", policy.getBytes());
        write("phones.json", "{\"2025550123\": 1001}".getBytes());
        write("s3/apps.company.example/packages/icons/fleet.png", png(60, 20));
        write("s3/apps.company.example/packages/icons/depot.png", png(24, 24));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("model3.pb"));
            out.write(new byte[]{1, 2, 3});
            out.putNextEntry(new ZipEntry("modelmeta.txt"));
            out.write("labels".getBytes());
        }
        write("s3/example-assets-bucket/model/3/Archive.zip", zip.toByteArray());

        // The phone: its number, and usage access so the blocking screen shows its grid.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("2025550123");
        shadowOf(tm).setNetworkCountryIso("us");
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Robolectric.buildActivity(MainActivity.class).setup();

        // The three downloads run side by side, each on its own transfer (a download that took over
        // another one's would wait for its 20 s cancel-and-restart).
        File files = app.getFilesDir();
        assertTrue(Flow.until(() -> new File(files, "images/fleet.png").exists() && new File(files, "images/depot.png").exists()
                && new File(files, "modelmeta.txt").exists(), 20));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(files, "model3.pb").toPath()));
        assertFalse(new File(files, "model3.zip").exists());
        assertEquals(3, Prefs.getInt("modelDownload", "myModelLatest", 0));

        // A beacon trip blocks: the blocking screen shows the logo (60x20, scaled to the 160 wide
        // built-in one) and the shortcut's tile with its icon.
        app.startService(new Intent(app, CellService.class).setAction(CellService.ACTION_START_BLE_TRIP)
                .putExtra(CellService.EXTRA_TRIGGER_INFO, new TriggerInfo(-60, "CC1A2B3C4D5E00", "00:11:22:33:44:55")));
        CellService.start(app, CellService.BLOCK);
        Activity[] screen = new Activity[1];
        assertTrue(Flow.until(() -> (screen[0] = nextActivity()) instanceof BlockingScreenActivity, 20));
        GridView grid = screen[0].findViewById(R.id.whitelist_picker_grid_view);
        assertTrue(Flow.until(() -> tile(grid, "Depot") != null, 10));
        Drawable logo = ((ImageView) screen[0].findViewById(R.id.blocking_screen_logo)).getDrawable();
        assertTrue(logo instanceof BitmapDrawable);
        assertEquals(53, logo.getIntrinsicHeight());
        assertNotNull(tile(grid, "Depot").getCompoundDrawables()[1]);

        // The log goes to the bucket under test/<phone>/<seconds>/generalInfo; what is logged
        // meanwhile waits and is written once the upload has ended.
        File log = new File(files, "generalInfo");
        GeneralInfo.log("before the upload");
        assertTrue(Flow.until(() -> read(log).contains("before the upload"), 10));
        GeneralInfo.sendToS3();
        GeneralInfo.log("during the upload");
        File folder = new File(Backend.data(), "s3/example-model/test/2025550123");
        assertTrue(Flow.until(() -> folder.list() != null && !GeneralInfo.getDataStore().locked, 20));
        assertTrue(read(new File(folder.listFiles()[0], "generalInfo")).contains("before the upload"));
        assertTrue(Flow.until(() -> read(log).contains("during the upload"), 10));
    }

    private static TextView tile(GridView grid, String label) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((TextView) grid.getChildAt(i)).getText().toString().equals(label))
                return (TextView) grid.getChildAt(i);
        return null;
    }

    private static Activity nextActivity() {
        try {
            return Flow.nextActivity();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(File file) {
        try {
            return file.exists() ? URLDecoder.decode(new String(Files.readAllBytes(file.toPath())), "UTF-8") : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(String name, byte[] data) throws Exception {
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
