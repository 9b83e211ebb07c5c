/*
 * Tests the fuel code form, EnterCodeActivity, which is opened from the Diesel tab's menu.
 * codeForm catches the intent the menu starts and builds the form from it. fill types all four
 * fields and idles, and alert waits for the form's answer dialog. A refused code leaves the
 * DiscountProgram preference empty, while an accepted one is stored there and changes the prices
 * of the next nearby search. The helpers are package-private and static, so other tests can reuse
 * them.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.peldalio.fuelbook.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The fuel code form, opened from the Diesel tab's menu. */
@RunWith(RobolectricTestRunner.class)
public class FuelCodeTest extends AppTest {

    /**
     * The form is closed by its nested try before the home is paused and resumed. The nearby
     * search that follows then shows the program's prices.
     */
    @Test
    public void aBadCodeIsRefusedAndAGoodOneIsStoredAndDiscountsTheNextSearch() {
        allowLocation();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            try (ActivityController<EnterCodeActivity> form = codeForm(activity)) {
                fill(form.get(), "Dana", "Reyes", "dana@example.com", "9999");
                menu(form.get(), R.id.mi_submit);
                AlertDialog refused = alert("Invalid Code");
                assertEquals("The code you entered, 9999 is not valid", shadowOf(refused).getMessage().toString());
                refused.dismiss();
                // After the refusal nothing is stored, so the "" default comes back.
                assertEquals("", prefs().getString("DiscountProgram", ""));

                fill(form.get(), "Dana", "Reyes", "dana@example.com", "4242");
                menu(form.get(), R.id.mi_submit);
                // Confirming the success alert makes the form finish and leaves the code stored
                // under DiscountProgram.
                alert("Success!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(form.get().isFinishing());
                assertEquals("4242", prefs().getString("DiscountProgram", ""));
            }
            controller.pause().resume();
            ListView list = nearbySearch(activity);
            // the program's prices in its network (Groom first, saving 35 cents), retail elsewhere
            assertEquals(List.of("$3.149", "$3.179", "$3.219", "$3.419", "$3.869"), column(list, R.id.top_price_label));
            // The first row's lower right label shows the saving for Groom, 35 cents.
            assertEquals("$0.350", column(list, R.id.bottomPriceLabelRight).get(0));
        }
    }

    /**
     * Leaving the last name empty disables the submit item. Filling it in enables the item again.
     */
    @Test
    public void theFormCannotBeSentWithAnEmptyField() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
             ActivityController<EnterCodeActivity> form = codeForm(controller.get())) {
            fill(form.get(), "Dana", "", "dana@example.com", "4242");
            assertFalse(form.get().findViewById(R.id.mi_submit).isEnabled());
            fill(form.get(), "Dana", "Reyes", "dana@example.com", "4242");
            assertTrue(form.get().findViewById(R.id.mi_submit).isEnabled());
        }
    }

    /** The form, opened from the Diesel tab's menu of this home. */
    static ActivityController<EnterCodeActivity> codeForm(FBBaseActivity activity) {
        // Async tasks are finished before the menu is used. The started intent must target
        // EnterCodeActivity, and the form is built from that same intent so it gets whatever the
        // menu put into it.
        finishAsyncTasks();
        menu(activity, R.id.mi_code);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnterCodeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EnterCodeActivity.class, intent).setup();
    }

    /**
     * The four fields are typed in a fixed order. The idle afterwards runs any UI work posted in
     * response to the typing, such as the submit item's state.
     */
    static void fill(EnterCodeActivity form, String first, String last, String email, String code) {
        type(form, R.id.row_first_name, first);
        type(form, R.id.row_last_name, last);
        type(form, R.id.row_email, email);
        type(form, R.id.row_code, code);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(EnterCodeActivity form, int row, String text) {
        ViewGroup field = form.findViewById(row);
        editText(field).setText(text);
    }

    /** The form's answer: the alert with this title, once shown. */
    static AlertDialog alert(String title) {
        waitUntil("the alert " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The same preferences file that the DiscountProgram checks read.
     */
    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
    }
}
