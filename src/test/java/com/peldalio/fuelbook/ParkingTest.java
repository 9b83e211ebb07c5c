/*
 * Opens the parking search from the More popup and checks the result banner and the first two
 * lots, then reports the first lot full from its update screen and checks that a fresh search
 * shows the new status. The helper search taps the search button, runs the posted work, sends a
 * position and waits for the list adapter. The helper row joins three labels of one row into a
 * single string.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.ParkingListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The lots near the device with how full they are, and a driver's report of a lot. */
@RunWith(RobolectricTestRunner.class)
public class ParkingTest extends AppTest {

    @Test
    public void theLotsNearbyShowHowFullTheyAreAndAReportIsReadBack() {
        // Location is allowed before the activity is built, so the search can receive the position
        // that fixAt sends later.
        allowLocation();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            more(activity, "Parking");
            ListView lots = search(activity);
            assertEquals("5 Locations Found", ((TextView) activity.findViewById(R.id.results_banner)).getText().toString());
            assertEquals("Prairie Star Amarillo East 0.3 mi 3/4 Full", row(lots, 0));
            assertEquals("Big Rig Haven Groom 36.4 mi Half Full", row(lots, 1));

            // With a null convertView, getView inflates a new row for position 0, and its
            // update_parking button is clicked directly.
            lots.getAdapter().getView(0, null, lots).findViewById(R.id.update_parking).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TextView now = activity.findViewById(R.id.current_availability_text);
            // The details screen first shows the lot's status before the report, which matches row
            // 0 of the list.
            waitUntil("the lot's details", () -> now.getText().toString().endsWith("3/4 Full"));
            activity.findViewById(R.id.full_lot).performClick();
            activity.findViewById(R.id.update_parking_button).performClick();
            waitUntil("the list again", () -> current(activity) instanceof ParkingListFragment);
            assertEquals("Thank you for helping the Fuelbook Community!", ShadowToast.getTextOfLatestToast());

            // After going back, search runs again and builds row 0 anew; it now reads Full where
            // it read 3/4 Full before the report.
            activity.onBackPressed();
            assertEquals("Prairie Star Amarillo East 0.3 mi Full", row(search(activity), 0));
        }
    }

    /** Taps Find Parking; the device reports a fix near Amarillo; the list of lots. */
    private static ListView search(MainActivity activity) {
        activity.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fixAt(35.19, -101.75);
        ListView lots = activity.findViewById(R.id.parking_listview);
        waitUntil("the lots", () -> lots.getAdapter() != null);
        return lots;
    }

    private static String row(ListView lots, int position) {
        // Each call inflates a new view, so the text comes from the adapter's current data. The
        // labels are joined with single spaces, for example "Prairie Star Amarillo East" + "0.3
        // mi" + "3/4 Full".
        View row = lots.getAdapter().getView(position, null, lots);
        return ((TextView) row.findViewById(R.id.chain_name)).getText() + " " + ((TextView) row.findViewById(R.id.distanceToStop)).getText()
                + " " + ((TextView) row.findViewById(R.id.parking_fullness)).getText();
    }
}
