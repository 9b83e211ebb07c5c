/*
 * Enters a savings card through the More popup. A number that differs from the accepted one only
 * in its last digit is refused with an alert. The accepted number opens SavingsDetailFragment,
 * whose four values are checked. Deleting the card from the menu and confirming returns to the
 * savings home, and entering a card from there shows SavingsEnterCardFragment. The text helper
 * reads a TextView's text by its id.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.SavingsDetailFragment;
import com.peldalio.fuelbook.fragment.SavingsEnterCardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A savings card entered from the More popup, its savings, and removing it. */
@RunWith(RobolectricTestRunner.class)
public class SavingsTest extends AppTest {

    @Test
    public void aCardFailingItsCheckDigitIsRefusedAndAGoodCardShowsItsSavings() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            more(activity, "Card Savings");
            EditText card = activity.findViewById(R.id.card_entry_field);
            card.setText("7083040000012345676");
            activity.findViewById(R.id.accept_card_entry).performClick();
            // getLatestAlertDialog is null until a dialog has been shown, so the null check comes
            // before the message is read.
            waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "The provided card number is invalid.".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

            card.setText("7083040000012345675");
            activity.findViewById(R.id.accept_card_entry).performClick();
            // The savings value is also required to be non-empty, because the fragment being
            // current does not by itself show that its numbers are set.
            waitUntil("the savings", () -> current(activity) instanceof SavingsDetailFragment
                    && !text(activity, R.id.savingsValue).isEmpty());
            assertEquals("$3,712.80", text(activity, R.id.savingsValue));
            assertEquals("12481", text(activity, R.id.gallonsValue));
            assertEquals(".34", text(activity, R.id.avgSavingsValue));
            assertEquals("87", text(activity, R.id.inNetworkValue));

            // removing the card leads to the savings home, where a card can be entered again
            shadowOf(activity).clickMenuItem(R.id.delete_savings);
            // The positive button confirms the delete, and idling lets the navigation that follows
            // run before enter_existing_card is clicked.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.enter_existing_card).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(current(activity) instanceof SavingsEnterCardFragment);
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
