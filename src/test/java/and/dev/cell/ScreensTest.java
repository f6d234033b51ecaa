package and.dev.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;

/** Home averages and bars, the trips list, the trip map and detail, Settings, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void tabsShowTheServersTripsAndOpenMapDetailAndPermissions() throws Exception {
        Backend.start();
        setTrips(trip("Depot run", 70, 80, 60, 50, 40, 30, 10.0), trip("Yard loop", 90, 100, 80, 70, 60, 50, 5.0));
        MainActivity main = PolicyTest.startApp();
        assertTrue(Flow.until(() -> main.findViewById(R.id.container) != null, 30));

        // Home: the gauges and bars show the averages of the trips (drive 80, phone 90, talking 70, apps 60, speeding 50, braking 40).
        assertTrue(Flow.until(() -> "80".equals(text(main.findViewById(R.id.driveScoreWidget), R.id.circleTripWidgetPercent))
                && level(main, R.id.home_braking_score) == 4000, 10));
        assertEquals("90", text(main.findViewById(R.id.phoneScoreWidget), R.id.circleTripWidgetPercent));
        assertEquals(7000, level(main, R.id.home_phone_talking_score));
        assertEquals(6000, level(main, R.id.home_app_usage_score));
        assertEquals(5000, level(main, R.id.home_speeding_score));

        // Trips: one row per trip; pulling the list down asks the server again.
        main.findViewById(R.id.trips_button).performClick();
        ListView list = main.findViewById(R.id.triplist);
        assertTrue(Flow.until(() -> list.getChildCount() == 2, 10));
        assertEquals("Depot run", text(list.getChildAt(0), R.id.tripListDate));
        setTrips(trip("Depot run", 70, 80, 60, 50, 40, 30, 10.0), trip("Yard loop", 90, 100, 80, 70, 60, 50, 5.0),
                trip("Night shift", 60, 70, 50, 40, 30, 20, 2.5));
        SwipeRefreshLayout swipe = main.findViewById(R.id.tripSwipeRefresh);
        pullDown(swipe);
        assertTrue(Flow.until(() -> list.getChildCount() == 3 && !swipe.isRefreshing(), 20));

        // A row opens the trip's map, and "More trip details" the trip detail with its events.
        shadowOf(list).performItemClick(0);
        MapActivity map = (MapActivity) next();
        assertEquals("Depot run", text(map, R.id.map_header_date));
        assertEquals("10.00", text(map, R.id.map_miles_driven));
        click(map.getWindow().getDecorView(), "More trip details");
        TripDetail detail = (TripDetail) next();
        assertEquals("Depot run", text(detail, R.id.trip_score_date_2));
        ListView events = detail.findViewById(R.id.details_event_list);
        assertEquals(2, events.getAdapter().getCount());
        assertEquals(detail.getString(R.string.trip_event_incoming_call), events.getAdapter().getItem(0));

        // Settings: the dates of the last refreshes; "refresh trips"; the km switch changes the map's units.
        main.findViewById(R.id.settings_button).performClick();
        assertTrue(Flow.until(() -> main.findViewById(R.id.settings_convert_distance) != null, 10));
        long before = MainActivity.lastRefreshTripsTime;
        main.findViewById(R.id.refresh_trips_button).performClick();
        assertTrue(Flow.until(() -> MainActivity.lastRefreshTripsTime > before && main.findViewById(R.id.refresh_trips_button).isClickable(), 20));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tripsProgressBar1).getVisibility());
        assertEquals(date(MainActivity.lastRefreshTripsTime), text(main, R.id.trip_date_text));
        assertEquals(date(Policy.lastPolicyUpdate), text(main, R.id.policy_date_text));
        main.findViewById(R.id.settings_convert_distance).performClick();
        assertTrue(Prefs.getBoolean("Preferencepx", "mphToKph", false));
        main.findViewById(R.id.trips_button).performClick();
        assertTrue(Flow.until(() -> list.getChildCount() == 3, 10));
        shadowOf(list).performItemClick(1);
        map = (MapActivity) next();
        assertEquals(map.getString(R.string.trip_event_km_driven), text(map, R.id.map_miles_driven_label));
        assertEquals("8.05", text(map, R.id.map_miles_driven));

        // TripDetails2 is a declared screen that shows the trip at the given position.
        TripDetails2 details2 = Robolectric.buildActivity(TripDetails2.class,
                new Intent(RuntimeEnvironment.getApplication(), TripDetails2.class).putExtra("position", 2)).setup().get();
        assertEquals("Night shift", text(details2, R.id.trip_score_date_2));

        // Home tab: the drawer's permissions item opens the permissions screen; "Help" the support page.
        main.findViewById(R.id.home_button).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_permission, 0);
        Activity permissions = next();
        assertTrue(permissions instanceof PermissionsActivity);
        ViewGroup missing = permissions.findViewById(R.id.permissions_list);
        missing.getChildAt(0).performClick();
        assertEquals(android.Manifest.permission.READ_CONTACTS, shadowOf(permissions).getLastRequestedPermission().requestedPermissions[0]);
        click(drawer, "Help");
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Policy.cellcontrolSupportUrl, help.getDataString());
    }

    /** The trips the stand-in serves to the test phone. */
    static void setTrips(String... trips) throws Exception {
        new File(Backend.data(), "trips").mkdirs();
        Files.write(new File(Backend.data(), "trips/" + PolicyTest.ID + ".json").toPath(),
                ("{\"metric\": 0, \"points\": 10, \"trips\": [" + String.join(",", trips) + "]}").getBytes());
    }

    static String trip(String name, int drive, int phone, int talk, int app, int speeding, int brake, double miles) {
        return String.format(Locale.US, "{\"name\": \"%s\", \"start\": \"2024-05-06 08:00:00\", \"end\": \"2024-05-06 08:30:00\","
                + " \"miles\": %s, \"driveScore\": %d, \"phoneScore\": %d, \"ecoScore\": 80, \"talkTime\": 30, \"phoneTime\": 20,"
                + " \"doDriver\": 0, \"acceleration\": 85, \"aggressiveness\": 85, \"brake\": %d, \"cornering\": 85, \"speeding\": %d,"
                + " \"phoneApp\": %d, \"phoneTalk\": %d, \"route\": [[40.71, -74.0, 30], [40.73, -73.98, 35]],"
                + " \"events\": [[7, 1714982600, 40.72, -73.99, 0], [1, 1714982700, 40.73, -73.98, 3]]}",
                name, miles, drive, phone, brake, speeding, app, talk);
    }

    /** The next activity the app started, once it has started one. */
    static Activity next() throws Exception {
        Activity[] activity = new Activity[1];
        assertTrue(Flow.until(() -> (activity[0] = started()) != null, 20));
        return activity[0];
    }

    static Activity started() {
        try {
            return Flow.nextActivity();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A date as Settings shows it. */
    private static String date(long time) {
        return DateFormat.format(DateFormat.getBestDateTimePattern(Locale.US, "ddMMyyyy"), time).toString();
    }

    private static int level(Activity activity, int bar) {
        return ((Bar) activity.findViewById(bar)).cd.getLevel();
    }

    /** Clicks the view showing that text, as a user taps it. */
    private static void click(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                click(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /**
     * A finger dragging the list down from its top, then lifting. The spinner then calls the listener when
     * its animation ends, which needs drawn frames; Robolectric draws none, so that call is made here.
     */
    private static void pullDown(SwipeRefreshLayout swipe) throws Exception {
        long time = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 1000; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(swipe.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
