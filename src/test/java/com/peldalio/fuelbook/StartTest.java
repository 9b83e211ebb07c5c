/*
 * Starts MainActivity and checks the home screen's tabs, the first-time dialog, the More popup and
 * the welcome image dialog. The first-time dialog must appear once across two launches in the same
 * test. The welcome image comes back on resume after it is cancelled, but not after its layout is
 * tapped. A stored DiscountProgram hides the Market tab until the check finishes and the activity
 * resumes. Dialogs are counted over ShadowDialog.getShownDialogs, which keeps every dialog shown
 * in the test, so the counts add up rather than reset between resumes.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.ListView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.AboutFragment;
import com.peldalio.fuelbook.fragment.FuelbookSearchFragment;
import com.peldalio.fuelbook.fragment.NewLiveMarketFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The app's start, from its launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void theHomeScreenShowsItsTabsAndTheFirstTimeDialogOnce() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertEquals(List.of("Diesel", "Market", "Service", "More"), tabs(activity));
            assertTrue(current(activity) instanceof FuelbookSearchFragment);
            waitUntil("the first-time dialog", () -> firstTimeDialogs() == 1);

            activity.findViewById(401).performClick(); // the bar's buttons have MainActivity's ids: 401 Market
            assertTrue(current(activity) instanceof NewLiveMarketFragment);
            assertFalse(activity.getSupportActionBar().isShowing());

            activity.findViewById(405).performClick(); // More
            ListView more = lastPopupList();
            // The popup holds four entries with Info at position 2, and performItemClick passes
            // that position and its adapter id to the item listener.
            assertEquals(4, more.getCount());
            assertEquals("Info", more.getAdapter().getItem(2).toString());
            more.performItemClick(null, 2, more.getAdapter().getItemId(2));
            assertTrue(current(activity) instanceof AboutFragment);
        }
        // A second launch in the same test runs finishAsyncTasks first, so any pending work has
        // had its chance to show the dialog; the count must still be 1 from the first launch.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            finishAsyncTasks();
            assertEquals(1, firstTimeDialogs());
        }
    }

    private static int firstTimeDialogs() {
        String title = RuntimeEnvironment.getApplication().getString(R.string.first_time_title);
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) d).getTitle())) n++;
        return n;
    }

    @Test
    public void theWelcomeImageComesBackUntilItIsTapped() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            waitUntil("the welcome image", () -> dialogsWith(R.id.welcome_image_view).size() == 1);
            Dialog welcome = dialogsWith(R.id.welcome_image_view).get(0);
            assertNotNull(((ImageView) welcome.findViewById(R.id.welcome_image_view)).getDrawable());
            // a touch outside closes it without counting it as seen
            welcome.cancel();
            // A pause and resume brings the image back; because shown dialogs accumulate, the
            // count goes from 1 to 2.
            controller.pause().resume();
            waitUntil("the welcome image again", () -> dialogsWith(R.id.welcome_image_view).size() == 2);

            dialogsWith(R.id.welcome_image_view).get(1).findViewById(R.id.welcome_image_layout).performClick();
            // Tapping the layout dismisses the second dialog, and the next resume must not add a
            // third, so the count stays at 2.
            assertFalse(dialogsWith(R.id.welcome_image_view).get(1).isShowing());
            controller.pause().resume();
            finishAsyncTasks();
            assertEquals(2, dialogsWith(R.id.welcome_image_view).size());
        }
    }

    @Test
    public void theDiscountProgramCheckBringsTheMarketTabBackOnTheNextResume() {
        // apply updates the in-memory preferences at once, so the first tab list already reflects
        // the stored code with showLiveMarket off: Parking appears where Market would be.
        RuntimeEnvironment.getApplication().getSharedPreferences("fuelbook", Context.MODE_PRIVATE).edit()
                .putString("DiscountProgram", "4242").putBoolean("showLiveMarket", false).apply();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertEquals(List.of("Diesel", "Service", "Parking", "More"), tabs(controller.get()));
            finishAsyncTasks();
            // Finishing the async check is not enough on its own; Market returns only after a
            // pause and resume.
            controller.pause().resume();
            assertEquals(List.of("Diesel", "Market", "Service", "More"), tabs(controller.get()));
        }
    }
}
