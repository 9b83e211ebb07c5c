/*
 * Robolectric tests that drive the Route screen of MainActivity. They type an origin and
 * destination, pick autocompleted suggestions, and run Power Search to draw alternative routes on
 * the map. They then select a route to see the cheapest stops as map markers and as a list. Each
 * test builds the activity, fills the route with enterRoute or pickPlace, and waits on
 * asynchronous work with waitUntil or framesUntil. framesUntil steps a paused choreographer in 50
 * ms slices because the suggestion list changes only at frames. The suggestion rows are read back
 * through rows, and helpers such as map, current, menu and column are inherited.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.MapListSwitchableMasterFragment;
import com.peldalio.fuelbook.fragment.RouteSelectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A route typed on the Route screen, its routes on the map, and the cheapest stops along the one chosen. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest extends AppTest {

    @Test
    public void aRouteBetweenTwoAutocompletedPlacesIsDrawnAndItsTopTenStopsAreListedByPrice() {
        allowLocation();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // Each typed prefix is resolved by picking the full suggestion, so both fields hold
            // complete place names.
            enterRoute(activity, "Albu", "Albuquerque, NM, USA", "Memph", "Memphis, TN, USA");
            GoogleMap routes = searchRoute(activity);
            waitUntil("the routes", () -> routes.getPolylines().size() > 0);
            // the shortest way along the data's interstates and two others, each labelled with its travel time
            assertEquals(3, routes.getPolylines().size());
            assertEquals(3, routes.getMarkers().size());
            // the first route's label sits on the vertex nearest a quarter of its length
            assertEquals(vertexNearest(routes.getPolylines().get(0).getPoints(), 0.25), routes.getMarkers().get(0).getPosition());
            // Kept so that, after going back, the test can check the route screen reuses this same
            // map fragment rather than building a new one.
            Fragment routeMap = mapFragment(current(activity).getChildFragmentManager());

            activity.findViewById(R.id.select_route_button).performClick();
            waitUntil("the stops along the route", () -> current(activity) instanceof MapListSwitchableMasterFragment);
            GoogleMap results = map(activity);
            // Ten markers, matching the ten stops named in the test.
            assertEquals(10, results.getMarkers().size());
            // the results' line starts where the route does
            LatLng start = results.getPolylines().get(0).getPoints().get(0);
            // Compared as text, so the exact double values of the route's first point are checked
            // without a tolerance.
            assertEquals("35.0844,-106.6504", start.latitude + "," + start.longitude);
            menu(activity, R.id.mi_list);
            ListView list = activity.findViewById(R.id.list_view);
            // The adapter is filled asynchronously, so the wait needs both a non-null adapter and
            // all ten rows.
            waitUntil("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
            List<String> prices = column(list, R.id.top_price_label);
            assertEquals("$3.369", prices.get(0));
            assertEquals("Prairie Star Oklahoma City", column(list, R.id.chain_name).get(0));
            // Sorting a copy by natural String order and comparing it with the original checks the
            // prices are ascending. For strings like "$3.369", this matches numeric order while
            // every price has the same digit layout.
            List<String> sorted = new ArrayList<>(prices);
            sorted.sort(null);
            assertEquals(sorted, prices);

            // back on the route screen: the same map, with the routes drawn again
            activity.onBackPressed();
            // One second of main-looper time lets the back-stack pop finish before the current
            // fragment is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(current(activity) instanceof RouteSelectFragment);
            assertSame(routeMap, mapFragment(current(activity).getChildFragmentManager()));
            waitUntil("the routes again", () -> map(activity).getPolylines().size() == 3);
        }
    }

    @Test
    public void aStopNearTwoBatchesOfTheRouteIsListedOnce() {
        allowLocation();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            enterRoute(activity, "Nash", "Nashville, TN, USA", "Amar", "Amarillo, TX, USA");
            GoogleMap routes = searchRoute(activity);
            // Waits for at least two routes, because the second one is clicked next.
            waitUntil("the routes", () -> routes.getPolylines().size() > 1);
            // Selects the second route instead of the default one before confirming.
            routes.clickPolyline(routes.getPolylines().get(1));
            activity.findViewById(R.id.select_route_button).performClick();
            waitUntil("the stops along the route", () -> current(activity) instanceof MapListSwitchableMasterFragment);
            menu(activity, R.id.mi_list);
            ListView list = activity.findViewById(R.id.list_view);
            waitUntil("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
            List<String> stops = column(list, R.id.chain_name);
            // Ten distinct chain names across ten rows shows no stop was listed twice.
            assertEquals(10, new HashSet<>(stops).size());
        }
    }

    @Test
    public void anUnknownPlaceFindsNoRoute() {
        allowLocation();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // A null place keeps the typed text, so the destination stays an unresolved string.
            enterRoute(activity, "Albu", "Albuquerque, NM, USA", "Gotham City", null);
            searchRoute(activity);
            // Waits until the latest dialog shown has a message view.
            waitUntil("the screen's answer", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
            Dialog answer = ShadowDialog.getLatestDialog();
            assertEquals("No route was found for the origin and destination entered.",
                    ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
            // No route was found, so there is nothing to select and the button stays disabled.
            assertFalse(activity.findViewById(R.id.select_route_button).isEnabled());
        }
    }

    @Test
    public void theRecentEntriesKeepTheLastRoute() {
        // Location is not allowed at first, so the recent list holds only the two places just
        // entered.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            enterRoute(activity, "Albu", "Albuquerque, NM, USA", "Memph", "Memphis, TN, USA");
            // Paused so frames arrive only as looper time is idled, which framesUntil relies on.
            ShadowChoreographer.setPaused(true);
            activity.findViewById(R.id.select_route_layout).performClick();
            framesUntil("the recent entries", () -> rows(activity, R.id.title).size() > 1);
            // The first row shows the RECENT header; the second row's header view is hidden, which
            // rows reports as an empty string.
            assertEquals(List.of("RECENT", ""), rows(activity, R.id.section_title));
            // Most recent first: the destination was picked after the origin.
            assertEquals(List.of("Memphis, TN, USA", "Albuquerque, NM, USA"), rows(activity, R.id.title));

            // with the location allowed, Current Location is offered above them, as neither field holds it
            activity.onBackPressed();
            // Lets the entry screen close before location is allowed and it is opened again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            allowLocation();
            activity.findViewById(R.id.select_route_layout).performClick();
            framesUntil("Current Location", () -> rows(activity, R.id.title).contains("Current Location"));
            assertEquals(List.of("Current Location", "Memphis, TN, USA", "Albuquerque, NM, USA"), rows(activity, R.id.title));
        }
    }

    @Test
    public void theSuggestionsAreThoseOfTheLastQuery() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // Clears any pending work before the entry screen opens, the same way enterRoute
            // starts.
            finishAsyncTasks();
            ShadowChoreographer.setPaused(true);
            activity.findViewById(R.id.select_route_layout).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Types TX without picking anything, leaving the suggestions open.
            pickPlace(activity, R.id.destination, "TX", null);
            EditText field = editText(activity.findViewById(R.id.destination));
            // More than two rows shows the query returned several places.
            framesUntil("the Texas places", () -> rows(activity, R.id.title).size() > 2);
            field.setText("Dallas");
            // The new query's results must replace the earlier list, not add to it.
            framesUntil("Dallas alone", () -> rows(activity, R.id.title).equals(List.of("Dallas, TX, USA")));
            // a cleared field lists no suggestion
            field.setText("");
            framesUntil("an empty list", () -> rows(activity, R.id.title).isEmpty());
        }
    }

    /**
     * On the Route screen, types into the origin and destination and picks the place suggested
     * (none: keeps what is typed), then taps Done. The screen asks for a new layout after each
     * layout, so frames come as time passes (a paused choreographer), not all at once.
     */
    private static void enterRoute(MainActivity activity, String from, String origin, String to, String destination) {
        finishAsyncTasks();
        ShadowChoreographer.setPaused(true);
        activity.findViewById(R.id.select_route_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        pickPlace(activity, R.id.origin, from, origin);
        pickPlace(activity, R.id.destination, to, destination);
        // Done closes the entry screen; a second of idle time lets it settle before the
        // choreographer is unpaused.
        activity.findViewById(R.id.mi_done).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Restored so the rest of the test runs with frames delivered normally.
        ShadowChoreographer.setPaused(false);
    }

    private static void pickPlace(MainActivity activity, int field, String typed, String place) {
        // Tapping the field first makes it the one the typed text goes into.
        activity.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        editText(activity.findViewById(field)).setText(typed);
        // the suggestions come a second after the typing stops, and show at a later frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no place to pick, the helper stops after typing and the field keeps the raw text.
        if (place == null) return;
        framesUntil("the suggestion " + place, () -> rows(activity, R.id.title).contains(place));
        RecyclerView suggestions = activity.findViewById(R.id.suggestions_listview);
        // rows reads the RecyclerView's children in order, so an index in rows is also a child
        // index; this holds only for rows currently laid out as children.
        suggestions.getChildAt(rows(activity, R.id.title).indexOf(place)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets time pass a frame at a time (the choreographer paused) until the condition holds. */
    private static void framesUntil(String what, BooleanSupplier condition) {
        // At most 40 steps of 50 ms, two seconds of looper time in all, before the assert names
        // the condition that never held.
        for (int frame = 0; frame < 40 && !condition.getAsBoolean(); frame++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue("no " + what, condition.getAsBoolean());
    }

    /** The texts of the Route screen's suggestion rows in the view with this id. */
    private static List<String> rows(MainActivity activity, int id) {
        RecyclerView suggestions = activity.findViewById(R.id.suggestions_listview);
        List<String> texts = new ArrayList<>();
        // A missing RecyclerView gives an empty list instead of an exception, so waits can poll
        // before the screen appears.
        for (int i = 0; suggestions != null && i < suggestions.getChildCount(); i++) {
            TextView text = suggestions.getChildAt(i).findViewById(id);
            // Hidden text views count as an empty string, which keeps each entry aligned with its
            // row.
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
        }
        return texts;
    }

    /** Power Search with the route entered: the route screen, its map, and the GPS's position. */
    private static GoogleMap searchRoute(MainActivity activity) {
        // Checks the button shows Power Search before tapping it.
        assertEquals("Power Search", text(activity, R.id.quick_search_button));
        activity.findViewById(R.id.quick_search_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        gpsFix();
        return map(activity);
    }

    /** The point of the line whose distance from the start, along the line, is nearest this share of its length. */
    private static LatLng vertexNearest(List<LatLng> points, double share) {
        // The target distance along the line: a 1000 km line with share 0.25 gives 250 km.
        double target = SphericalUtil.computeLength(points) * share;
        int nearest = 0;
        // For each vertex i, the length of the prefix up to and including i is compared with the
        // best so far. For vertices at 0, 200 and 300 km with a 250 km target, both later vertices
        // are 50 km off, and the strict comparison keeps the earlier one at 200 km.
        for (int i = 1; i < points.size(); i++)
            if (Math.abs(SphericalUtil.computeLength(points.subList(0, i + 1)) - target)
                    < Math.abs(SphericalUtil.computeLength(points.subList(0, nearest + 1)) - target)) nearest = i;
        return points.get(nearest);
    }
}
