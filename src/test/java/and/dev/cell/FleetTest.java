package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A policy that hides the trips (showTripsOnMobile 0) shows FleetActivity instead of the tabs. */
@RunWith(RobolectricTestRunner.class)
public class FleetTest {

    @Test
    public void policyHidingTripsShowsFleetScreen() throws Exception {
        MainActivity main = PolicyTest.startApp("126=0");
        Activity next = ScreensTest.next();
        assertTrue(next instanceof FleetActivity);
        assertTrue(main.isFinishing());
        FleetActivity fleet = (FleetActivity) next;
        assertTrue(Flow.until(() -> ((TextView) fleet.findViewById(R.id.settingsPhoneNumber)).getText().toString().endsWith(PolicyTest.NUMBER), 10));

        // Its "update policy" asks the server at once.
        PolicyTest.setPolicy("126=0", "263=115");
        View button = fleet.findViewById(R.id.update_policy_button);
        button.performClick();
        assertTrue(Flow.until(() -> "115".equals(Policy.getEmergencyNumber()) && button.isClickable(), 10));

        // Its drawer opens the permissions screen.
        ((NavigationView) fleet.findViewById(R.id.fleet_nav_view)).getMenu().performIdentifierAction(R.id.nav_permission, 0);
        assertEquals(PermissionsActivity.class, ScreensTest.next().getClass());
    }
}
