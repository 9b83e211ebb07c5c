/*
 * Checks the white-label home PFJMainActivity. The launcher query must list MainActivity first and
 * also contain PFJMainActivity, and the home must show five tabs. Clicking tabs by view id changes
 * the current fragment: News and Offers both show NewLiveMarketFragment but differ in the action
 * bar and the specials list. The second test uses FuelCodeTest's static helpers to open the fuel
 * code form from this home. It checks that a four-character code leaves submit disabled and that a
 * five-character code is accepted and stored under DiscountProgram.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.AboutFragment;
import com.peldalio.fuelbook.fragment.FuelbookSearchFragment;
import com.peldalio.fuelbook.fragment.NewLiveMarketFragment;
import com.peldalio.fuelbook.fragment.SearchServiceLocationsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The PFJ white label's build (mvn -Ppfj test): its home, started from its own launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class PfjHomeTest extends AppTest {

    @Test
    public void theHomeHasItsOwnLauncherAndFiveTabsThatEachOpenTheirScreen() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> launchers = new ArrayList<>();
        // setPackage limits the query to this app's own launcher activities, and flag 0 adds no
        // extra match options.
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0))
            launchers.add(r.activityInfo.name);
        // MainActivity must be first in the resolved order, while PFJMainActivity only has to
        // appear somewhere in the list.
        assertEquals(MainActivity.class.getName(), launchers.get(0));
        assertTrue(launchers.contains(PFJMainActivity.class.getName()));

        try (ActivityController<PFJMainActivity> controller = Robolectric.buildActivity(PFJMainActivity.class).setup()) {
            PFJMainActivity activity = controller.get();
            assertEquals(List.of("Diesel", "News", "Truck Care", "Offers", "Info"), tabs(activity));
            assertTrue(current(activity) instanceof FuelbookSearchFragment);

            activity.findViewById(401).performClick(); // News: the market's feed, without the specials
            assertTrue(current(activity) instanceof NewLiveMarketFragment);
            assertFalse(activity.getSupportActionBar().isShowing());
            RecyclerView feed = activity.findViewById(R.id.recycler_feed);
            // Both conditions are polled together, so the wait keeps going while the adapter
            // exists but holds fewer than three items.
            waitUntil("the feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 3);
            assertEquals(View.GONE, activity.findViewById(R.id.recycler_specials).getVisibility());

            activity.findViewById(402).performClick(); // Truck Care: the service dealer search
            assertTrue(current(activity) instanceof SearchServiceLocationsFragment);
            activity.findViewById(404).performClick(); // Offers: the market's specials, which News hides
            assertTrue(current(activity) instanceof NewLiveMarketFragment);
            // The title and the specials visibility are read only after the main looper is idled,
            // so the work posted by the Offers click has run.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Offers", activity.getSupportActionBar().getTitle());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler_specials).getVisibility());

            activity.findViewById(406).performClick(); // Info, with the FAQ
            assertTrue(current(activity) instanceof AboutFragment);
            activity.findViewById(R.id.pfj_faq_cell).performClick();
            // Robolectric does not launch the FAQ screen; it records the intent, and
            // getNextStartedActivity reads that intent's target class.
            assertEquals(PFJFAQActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theFuelCodeTakesFiveCharacters() {
        // Try-with-resources closes the resources in reverse order: the form's controller first,
        // then the home's.
        try (ActivityController<PFJMainActivity> controller = Robolectric.buildActivity(PFJMainActivity.class).setup();
             ActivityController<EnterCodeActivity> form = FuelCodeTest.codeForm(controller.get())) {
            FuelCodeTest.fill(form.get(), "Dana", "Reyes", "dana@example.com", "4242");
            // The only difference from the next fill is the code's length, four characters here
            // against five below.
            assertFalse(form.get().findViewById(R.id.mi_submit).isEnabled());
            FuelCodeTest.fill(form.get(), "Dana", "Reyes", "dana@example.com", "42424");
            menu(form.get(), R.id.mi_submit);
            FuelCodeTest.alert("Success!");
            // The accepted code is read back from the shared preferences under the DiscountProgram
            // key.
            assertEquals("42424", FuelCodeTest.prefs().getString("DiscountProgram", ""));
        }
    }
}
