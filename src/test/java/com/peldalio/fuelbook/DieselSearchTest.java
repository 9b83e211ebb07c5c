/*
 * Exercises the Diesel tab under Robolectric: the nearby search, with its sort orders and its
 * switch to the map, a power search built from state and chain filters, a station's info window
 * and details, and the lists that survive a pause and resume. nearbySearch, column, menu and map
 * come from AppTest. The helpers here chain them: tapPin runs a nearby search, shows the map and
 * taps one marker, while pick and sortBy open a list or popup, tap an entry and idle the main
 * looper so the result is in place before the asserts. Tests that need a position call
 * allowLocation before the activity is built.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.FuelbookLocationDetailsFragment;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The Diesel tab's searches, their filters and sorts, and a station's details. */
@RunWith(RobolectricTestRunner.class)
public class DieselSearchTest extends AppTest {

    /**
     * The nearby search lists five stops in its default order. Each sort then reorders the same
     * list in place, and the menu's list item finally swaps the list for the map.
     */
    @Test
    public void aNearbySearchListsTheNearestStopsByPriceThenByDistanceAndShowsThemOnTheMap() {
        allowLocation();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            ListView list = nearbySearch(activity);
            assertEquals(List.of("Roadrunner Elk City", "Big Rig Haven Groom", "Big Rig Haven Shamrock",
                    "Prairie Star Amarillo East", "Heartland Tucumcari"), column(list, R.id.chain_name));
            // In the default order the top row shows the lowest retail price.
            assertEquals("$3.419", column(list, R.id.top_price_label).get(0));

            sortBy(activity, "Distance");
            // The Distance sort orders the five stops by their distance, from 3.1 mi up to 136.7
            // mi.
            assertEquals(List.of("3.1 mi", "39.2 mi", "87.6 mi", "107.0 mi", "136.7 mi"), column(list, R.id.distanceToStop));
            sortBy(activity, "Less IFTA");
            // Less IFTA reorders the list by another figure and puts a lower top price, $3.229, in
            // the first row.
            assertEquals("$3.229", column(list, R.id.top_price_label).get(0));

            menu(activity, R.id.mi_list);
            // After the switch the list is no longer attached, and the map shows one marker for
            // each of the five stops.
            assertFalse(list.isAttachedToWindow());
            assertEquals(5, map(activity).getMarkers().size());
        }
    }

    /**
     * Opens the sort popup and taps the entry whose text equals the order exactly. The idle lets
     * the list redraw in the new order.
     */
    private static void sortBy(MainActivity activity, String order) {
        menu(activity, R.id.mi_sort);
        ListView sorts = lastPopupList();
        int i = 0;
        while (!order.equals(sorts.getAdapter().getItem(i).toString())) i++;
        sorts.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With no position, the power search uses only the two states and the chain. All six matches
     * are Big Rig Haven stops in Texas or Oklahoma.
     */
    @Test
    public void aStateAndChainPowerSearchWithoutAPositionListsTheMatchingStopsAndResetClearsTheFilters() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            finishAsyncTasks();
            pick(activity, R.id.select_state_layout, "TX - Texas", "OK - Oklahoma");
            pick(activity, R.id.select_chain_layout, "Big Rig Haven");
            TextView button = activity.findViewById(R.id.quick_search_button);
            // Once a filter is set, the search button's label changes to Power Search. After
            // mi_reset it goes back to Quick Nearby Search.
            assertEquals("Power Search", button.getText().toString());
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // the user refuses the location: the power search runs on the filters alone
            activity.onRequestPermissionsResult(42, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[]{PackageManager.PERMISSION_DENIED});
            ListView list = activity.findViewById(R.id.list_view);
            // The results arrive asynchronously, so the test waits for a non-empty adapter before
            // reading the names.
            waitUntil("the matching stops", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            assertEquals(List.of("Big Rig Haven Laredo", "Big Rig Haven Ardmore", "Big Rig Haven Sallisaw",
                    "Big Rig Haven Groom", "Big Rig Haven Shamrock", "Big Rig Haven Fort Stockton"), column(list, R.id.chain_name));

            // Back leaves the results for the search form, where the reset menu item is available.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            menu(activity, R.id.mi_reset);
            assertEquals("Quick Nearby Search", text(activity, R.id.quick_search_button));
        }
    }

    /** Opens a filter row's list, taps the rows and comes back. */
    private static void pick(MainActivity activity, int row, String... names) {
        activity.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list_view);
        for (String name : names) tapRow(list, name);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStationsInfoWindowOpensItsDetailsWithPriceParkingCouponAndTheCallAndDirections() throws Exception {
        allowLocation();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // Marker index 3 of the nearby search belongs to Prairie Star Amarillo East, as the
            // later name check confirms.
            tapPin(activity, 3);
            assertEquals("$3.559", text(activity, R.id.price));
            // a price from an earlier day is shown in red
            assertEquals(0xFFFF0000, ((TextView) activity.findViewById(R.id.date)).getCurrentTextColor());

            // Tapping the info window replaces the map with the station's details fragment.
            activity.findViewById(R.id.info_window).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(current(activity) instanceof FuelbookLocationDetailsFragment);
            // The coupon text loads after the details open, so it is awaited before the coupon is
            // tapped.
            waitUntil("the coupon", () -> "Free coffee with fill-up".contentEquals(((TextView) activity.findViewById(R.id.couponText)).getText()));
            activity.findViewById(R.id.coupon1).performClick(); // its popup names the stop
            assertEquals("Prairie Star Amarillo East", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.coupon_location)).getText().toString());
            assertEquals("Prairie Star Amarillo East", text(activity, R.id.fuelstop_name));
            assertEquals("$3.559", text(activity, R.id.fuel_price_estimate));
            assertEquals("3/4 Full", text(activity, R.id.parking_status_text));
            // The full-size showers checkbox is ticked for this station.
            assertTrue(((CheckBox) activity.findViewById(R.id.showers_checkbox_full)).isChecked());

            // Telephony is reported only now, with the activity already running, just before the
            // phone icon is tapped.
            shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
            activity.findViewById(R.id.details_phone_icon).performClick();
            Intent call = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, call.getAction());
            assertEquals("tel:806-555-0105", call.getDataString());
            // Without an app that accepts http view intents, the directions tap would have nothing
            // to open.
            installMaps(activity);
            activity.findViewById(R.id.map_icon).performClick();
            Intent directions = shadowOf(activity).getNextStartedActivity();
            // from here (the position cache keeps floats) to the station
            assertTrue(directions.getDataString().matches("http://maps\\.google\\.com/maps\\?saddr=35\\.2\\d*,-101\\.8\\d*&daddr=35\\.1939,-101\\.7462"));
        }
    }

    /** A nearby search shown on the map, and a tap on the pin of the stop at this rank. */
    private static GoogleMap tapPin(MainActivity activity, int rank) {
        // The nearby search is run, the menu switches to the map, and the marker at this index in
        // the map's list is clicked. The idle lets its info window appear.
        nearbySearch(activity);
        menu(activity, R.id.mi_list);
        GoogleMap map = map(activity);
        map.clickMarker(map.getMarkers().get(rank));
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /** The device has the maps app, which shows web map links. */
    private static void installMaps(MainActivity activity) throws PackageManager.NameNotFoundException {
        // The component is registered first, so that the intent filter below can be attached to
        // it.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        // The filter accepts ACTION_VIEW in the default category with an http URI, which is what
        // the directions link uses.
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, links);
    }

    @Test
    public void theMapKeepsItsFragmentAndItsInfoWindowFollowsAPriceChange() {
        allowLocation();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // Marker index 1 of the nearby search is the Groom stop, whose info window is now
            // open.
            GoogleMap map = tapPin(activity, 1);
            assertEquals("Big Rig Haven Groom", text(activity, R.id.name));

            // the manager of Tucumcari cuts its price; when the app comes back the search runs again
            TMLocationController tucumcari = new TMLocationController(104, FuelbookApplicationType.NORMAL);
            // The stop's record is loaded first, and then its retail price is set to 3.0. A true
            // result is required before the app is resumed.
            tucumcari.getLocation(activity);
            assertTrue(tucumcari.updateFuelRateForRetail(activity, "3.0"));
            controller.pause().resume();
            // The new search moves Tucumcari's marker to the front, which is detected by its
            // latitude.
            waitUntil("Tucumcari's pin first", () -> map.getMarkers().get(0).getPosition().latitude == 35.1695);
            // The open info window still belongs to Groom after the markers were rebuilt, so its
            // details are Groom's.
            activity.findViewById(R.id.info_window).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Big Rig Haven Groom", text(activity, R.id.fuelstop_name));

            // to the parking report and back: the same map fragment is shown again
            Fragment shown = mapFragment(activity.getSupportFragmentManager());
            activity.findViewById(R.id.fuelstop_parking_info).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // assertSame demands the very same fragment instance, not a new map fragment built
            // when returning from the parking report.
            assertSame(shown, mapFragment(activity.getSupportFragmentManager()));
        }
    }

    /**
     * The list is filtered to Canada, and after a pause and resume it must still show only the two
     * provinces.
     */
    @Test
    public void theChosenStateListStaysWhenTheAppComesBack() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            finishAsyncTasks();
            activity.findViewById(R.id.select_state_layout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            menu(activity, 603); // the list's Sort item
            lastPopupList().performItemClick(null, 1, 1); // Canada
            shadowOf(Looper.getMainLooper()).idle();
            // Only Manitoba and Ontario remain once the list is narrowed to Canada.
            assertEquals(List.of("MB - Manitoba", "ON - Ontario"), column(activity.findViewById(R.id.list_view), R.id.title));
            controller.pause().resume();
            assertEquals(List.of("MB - Manitoba", "ON - Ontario"), column(activity.findViewById(R.id.list_view), R.id.title));
        }
    }
}
