package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AutomaticZenRule;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/** Do Not Disturb is on while a trip is managed, kept on, and the user's setting is back after it. */
@RunWith(RobolectricTestRunner.class)
public class DoNotDisturbTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void doNotDisturbIsOnDuringTripsAndTheUsersSettingIsBackAfter() throws Exception {
        // The user's own setting: no Do Not Disturb, a priority policy of their own.
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        NotificationManager.Policy users = new NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS,
                NotificationManager.Policy.PRIORITY_SENDERS_STARRED, NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS, 0);
        nm.setNotificationPolicy(users);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        int appCategories = NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA | NotificationManager.Policy.PRIORITY_CATEGORY_CALLS;

        // By default an automatic rule of the app's ConditionProvider turns priority-only mode on.
        CallsTest.startManagedTrip();
        assertTrue(Flow.until(() -> nm.getAutomaticZenRules().size() == 1, 10));
        AutomaticZenRule rule = nm.getAutomaticZenRules().values().iterator().next();
        assertEquals(new ComponentName(app, ConditionProvider.class), rule.getOwner());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, rule.getInterruptionFilter());
        assertEquals(appCategories, nm.getNotificationPolicy().priorityCategories);
        CellService.start(app, CellService.UNBLOCK);
        assertTrue(Flow.until(() -> nm.getAutomaticZenRules().isEmpty() && users.equals(nm.getNotificationPolicy()), 20));

        // With the policy's option off, the app sets the filter itself.
        String policy = new String(Files.readAllBytes(Paths.get(Backend.data().getPath(), "policies/1001.txt")));
        CallsTest.writePolicy(policy.replace("409={}", "409={\"androidNotificationPolicyConditionalProvider\":false}"));
        ServerCommunication.doPolicyNow(app);
        assertTrue(Flow.until(() -> !Policy.notificationPolicyConditionalProvider, 20));
        CellService.start(app, CellService.BLOCK);
        assertTrue(Flow.until(() -> nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_PRIORITY, 20));
        assertEquals(appCategories, nm.getNotificationPolicy().priorityCategories);

        // The driver turns Do Not Disturb off during the trip: it comes back on.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        app.sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        assertTrue(Flow.until(() -> nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_PRIORITY, 20));

        CellService.start(app, CellService.UNBLOCK);
        assertTrue(Flow.until(() -> nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL
                && users.equals(nm.getNotificationPolicy()), 20));
        assertEquals(0, nm.getAutomaticZenRules().size());
    }
}
