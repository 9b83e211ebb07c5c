/*
 * Drives the Service tab's dealer finder through MainActivity under Robolectric and checks what
 * the user would see: the results list, the dealer markers on the map, the error alert, the dealer
 * card, its details and the dial and directions intents. Each test builds its own activity,
 * reaches the tab through serviceTab, and either runs a quick nearby search from a simulated GPS
 * fix (dealersNearby) or picks a state, services and a city through the filter lists (pickState,
 * pick). The small helpers at the end build list rows, read text views and collect marker titles.
 * Each step that queues work on the main looper is followed by idle, or by waitUntil where the
 * answer comes later.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.ServiceLocationsResultFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The Service tab's dealer finder against the stand-in server's dealers. */
@RunWith(RobolectricTestRunner.class)
public class DealerFinderTest extends AppTest {

    /**
     * View id that is clicked to bring up the Service tab. Every test reaches the tab through this
     * click.
     */
    private static final int SERVICE_TAB = 402;
    /**
     * Dealer names the searches are expected to return, compared exactly against list rows and
     * marker titles.
     */
    private static final String GROOM = "Big Rig Haven Groom", AMARILLO = "Prairie Star Amarillo East";
    // south of Groom, from where Groom bears exactly 348.75°, the edge of the N sector
    private static final double FIX_LAT = 35.06, FIX_LON = -101.0714743725;

    /**
     * The search controller is set through a static call on FuelbookApp, so it is cleared before
     * each test. That keeps one test's search from carrying into the next.
     */
    @Before
    public void noSharedController() {
        FuelbookApp.setServiceSearchController(null);
    }

    /**
     * The nearby search must return exactly two dealers, Groom before Amarillo. Only the Amarillo
     * dealer is checked for the 24-hour indicator.
     */
    @Test
    public void aNearbySearchListsTheNearestDealersFirst() {
        // Closing the controller in try-with-resources ends the activity when the test finishes,
        // whether it passes or fails.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            dealersNearby(controller);
            // The menu item switches the map results to the list view. The list is then looked up
            // under fragment_holder2 so that any other view with the id list_view is not picked
            // up.
            shadowOf(activity).clickMenuItem(R.id.mi_map_list_item);
            idle();
            ListView list = activity.findViewById(R.id.fragment_holder2).findViewById(R.id.list_view);
            assertEquals(2, list.getAdapter().getCount());
            View first = row(list, 0), second = row(list, 1);
            assertEquals(GROOM, text(first, R.id.service_location_name));
            // From the fix to Groom, 35.2037 − 35.06 = 0.1437° of latitude is about 9.9 mi north,
            // and 0.0348° of longitude at that latitude is about 2.0 mi west. Together that is
            // about 10.1 mi at roughly 348.8°, which must fall in the N sector.
            assertEquals("10.1 miles N", text(first, R.id.service_location_navigation_text)); // 348.75° is N
            // A dealer's services are shown on one line, joined by ", ".
            assertEquals("Tire Repair, Minor Repair", text(first, R.id.service_location_services));
            assertEquals(AMARILLO, text(second, R.id.service_location_name));
            assertEquals(View.VISIBLE, second.findViewById(R.id.service_location_hours_24).getVisibility());
        }
    }

    /**
     * The state is picked first. The two services are then ticked in the services list, and
     * pressing back returns to the search form, whose row now shows both choices.
     */
    @Test
    public void aStateAndCitySearchFindsTheDealersWithTheChosenServices() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = serviceTab(controller);
            pickState(activity, "TX");
            activity.findViewById(R.id.select_services_layout).performClick();
            idle();
            ListView services = current(activity).getView().findViewById(R.id.list_view);
            pick(services, "Minor Repair");
            pick(services, "Tire Repair");
            activity.onBackPressed();
            idle();
            assertEquals("Minor Repair, Tire Repair", rowText(activity, R.id.select_services_layout));
            // The city is typed in lower case, yet the search still has to find the Groom dealer.
            city(activity).setText("groom");
            activity.findViewById(R.id.find_dealer_button).performClick();
            idle();
            // the location request turned down: the city's dealers are searched all the same
            activity.onRequestPermissionsResult(42, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
            GoogleMap map = dealerMap(activity);
            // A single marker is expected, which shows the city and service filters narrowed the
            // results to Groom.
            assertEquals(List.of(GROOM), titles(map));
        }
    }

    /**
     * The city has no dealer in the search data, so the result is an alert rather than a map. The
     * alert's title is awaited, and only then is its message read.
     */
    @Test
    public void aSearchThatFindsNoDealerSaysSo() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = serviceTab(controller);
            pickState(activity, "IA");
            city(activity).setText("Sioux City");
            activity.findViewById(R.id.find_dealer_button).performClick();
            idle();
            activity.onRequestPermissionsResult(42, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
            waitUntil("the answer", () -> "Goodyear Error".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            assertEquals("No dealer was found for this search.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void theRoadServiceAndADealersCardCallTheConfiguredNumberAndTheCardShowsTheHours() {
        // The package manager reports telephony before the activity is built, as on a phone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            activity.findViewById(SERVICE_TAB).performClick();
            // tapped before the number has come: the call waits for it
            activity.findViewById(R.id.call_goodyear_button).performClick();
            // Letting the async tasks finish delivers the number. The dial that the earlier tap
            // was waiting for is then started.
            finishAsyncTasks();
            assertDialsRoadService(shadowOf(activity).getNextStartedActivity());

            // dealersNearby clicks the Service tab again within the same activity and returns the
            // map once its markers exist.
            GoogleMap map = dealersNearby(controller);
            // The marker order is not assumed, so Groom's marker is found by its title.
            Marker groom = map.getMarkers().get(titles(map).indexOf(GROOM));
            map.clickMarker(groom);
            // Clicking the marker and then its info window opens the dealer card. The idle lets
            // the card get laid out before it is read.
            map.clickInfoWindow(groom);
            idle();
            View card = activity.findViewById(R.id.service_location_card);
            assertEquals("07:00 AM", text(card, R.id.service_location_hours_opens));
            assertEquals("07:00 PM", text(card, R.id.service_location_hours_closes));
            // The card's call button must dial the same configured number as the road-service
            // button.
            card.findViewById(R.id.service_location_call_button).performClick();
            assertDialsRoadService(shadowOf(activity).getNextStartedActivity());

            card.findViewById(R.id.service_location_more_button).performClick();
            idle();
            ViewGroup holder = activity.findViewById(R.id.fragment_holder2);
            // The details view is the last child added to fragment_holder2, so it is read from the
            // end.
            View more = holder.getChildAt(holder.getChildCount() - 1);
            ListView services = more.findViewById(R.id.service_location_services_listview);
            // Item 0 of the details' service list is something other than a service name, so
            // "Minor Repair" is expected at index 1.
            assertEquals("Minor Repair", services.getAdapter().getItem(1));
            more.findViewById(R.id.service_location_directions_button).performClick();
            // The start point is the simulated fix at its full double precision, and the end point
            // is Groom's dealer.
            assertEquals("http://maps.google.com/maps?saddr=35.06,-101.0714743725&daddr=35.2037,-101.1063",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    /**
     * The intent must be ACTION_DIAL, which opens the dialer with the number filled in, and carry
     * the configured number as a tel: URI.
     */
    private static void assertDialsRoadService(Intent call) {
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:800-555-0177", call.getDataString()); // the configuration's number
    }

    /**
     * The button stays disabled until both a state and a non-empty city are set. Clearing the
     * city, or using clear_all, disables it again.
     */
    @Test
    public void theFindDealerButtonWaitsForACityAndAState() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = serviceTab(controller);
            pickState(activity, "TX");
            View find = activity.findViewById(R.id.find_dealer_button);
            assertFalse(find.isEnabled());
            city(activity).setText("Groom");
            assertTrue(find.isEnabled());
            city(activity).setText("");
            assertFalse(find.isEnabled());

            city(activity).setText("Groom");
            shadowOf(activity).clickMenuItem(R.id.clear_all);
            // clear_all empties the state row, so the button turns off even though the city was
            // typed before the reset.
            assertEquals("", rowText(activity, R.id.select_state_layout));
            assertFalse(find.isEnabled());
        }
    }

    /**
     * The tab is clicked and its async loads are finished before returning, so the filter rows are
     * ready for the caller.
     */
    private static MainActivity serviceTab(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        activity.findViewById(SERVICE_TAB).performClick();
        finishAsyncTasks();
        return activity;
    }

    /** Quick Nearby Search from the fix south of Groom; the map once it shows the dealers. */
    private static GoogleMap dealersNearby(ActivityController<MainActivity> controller) {
        // Fine location is granted up front, so the quick search asks for a fix without going
        // through the permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = serviceTab(controller);
        activity.findViewById(R.id.quick_search_button).performClick();
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(FIX_LAT);
        fix.setLongitude(FIX_LON);
        // The simulated GPS fix reaches the app's location request that the quick search started.
        // dealerMap then waits for the markers that the search places.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return dealerMap(activity);
    }

    /**
     * The row is matched on "XX - ", so an abbreviation cannot match a longer title that only
     * starts with the same letters. Afterwards the state row shows the abbreviation alone.
     */
    private static void pickState(MainActivity activity, String abbreviation) {
        activity.findViewById(R.id.select_state_layout).performClick();
        idle();
        pick(current(activity).getView().findViewById(R.id.list_view), abbreviation + " - ");
        idle();
        assertEquals(abbreviation, rowText(activity, R.id.select_state_layout));
    }

    /** Taps the row of the filter list whose title starts with the text. */
    private static void pick(ListView list, String title) {
        // Each row is built fresh from the adapter and not attached to the list. performClick
        // therefore reaches only a click listener set on the row view itself.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (text(row, R.id.title).startsWith(title)) {
                row.performClick();
                return;
            }
        }
        // When no row title starts with the text, the test fails with the title that was looked
        // for.
        throw new AssertionError("no row " + title);
    }

    /**
     * Runs every task already queued on the main looper, such as fragment transactions and posted
     * UI updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The current fragment must be a ServiceLocationsResultFragment, or the cast fails. The map
     * arrives through a callback, so it is captured in a one-element array and awaited until it
     * has at least one marker.
     */
    private static GoogleMap dealerMap(MainActivity activity) {
        ServiceLocationsResultFragment results = (ServiceLocationsResultFragment) current(activity);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) results.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitUntil("the dealers on the map", () -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    /**
     * Titles come back in the map's own marker order, so callers look dealers up by title rather
     * than by position.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    /**
     * The city field is the EditText inside the city input layout.
     */
    private static EditText city(MainActivity activity) {
        return find(activity.findViewById(R.id.city_input_layout), EditText.class);
    }

    /**
     * Reads the text of the EditText inside a filter row, such as the chosen state or the chosen
     * services.
     */
    private static String rowText(MainActivity activity, int row) {
        return find(activity.findViewById(row), EditText.class).getText().toString();
    }

    /**
     * A null convertView makes the adapter build a new view for each call.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
