package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galmerio.mdm.IMdmPolicyManager;
import com.galmerio.mdm.MdmPolicyService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

/**
 * On the vendor's E4610 the policy's androidGalmerioUpdate has the vendor MDM service install
 * a newer version, only when automatic updates are allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class GalmerioTest {
    private static final String APK = "https://updates.example/cell.apk";

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void newerVersionIsInstalledThroughTheVendorServiceWhenAllowed() throws Exception {
        ShadowBuild.setModel("E4610");
        MdmPolicyService mdm = new MdmPolicyService();
        ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class, mdm);
        Application app = RuntimeEnvironment.getApplication();

        // The installed version, then a newer one that the policy does not let install itself.
        DeviceManagementTest.startRegistered(update(BuildConfig.VERSION_CODE));
        assertTrue(Flow.until(() -> DeviceManagementTest.generalInfo().contains(
                "galmerio update to " + BuildConfig.VERSION_CODE + " not installed, auto update: true"), 30));
        policy(update(BuildConfig.VERSION_CODE + 1).replace("}}", "},\"androidGalmerioAutoUpdate\":false}"));
        ServerCommunication.doPolicyNow(app);
        assertTrue(Flow.until(() -> DeviceManagementTest.generalInfo().contains(
                "galmerio update to " + (BuildConfig.VERSION_CODE + 1) + " not installed, auto update: false"), 20));
        assertTrue(installs(mdm).isEmpty());

        policy(update(BuildConfig.VERSION_CODE + 1).replace("}}", "},\"androidGalmerioAutoUpdate\":true}"));
        ServerCommunication.doPolicyNow(app);
        assertTrue(Flow.until(() -> !installs(mdm).isEmpty(), 20));
        assertEquals(Collections.singletonList(APK), installs(mdm));
    }

    private static String update(int versionCode) {
        return "409={\"androidGalmerioUpdate\":{\"versionCode\":" + versionCode + ",\"src\":\"" + APK + "\"}}";
    }

    /** A new line for the phone's policy file; it wins over the earlier line of the same field. */
    private static void policy(String line) throws Exception {
        Files.write(Backend.data().toPath().resolve("policies/1001.txt"), (line + "\n").getBytes(), StandardOpenOption.APPEND);
    }

    private static java.util.List<String> installs(MdmPolicyService mdm) {
        return mdm.lists.getOrDefault("installPackage", Collections.emptyList());
    }
}
