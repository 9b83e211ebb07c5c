/*
 * Robolectric tests of the Check-in and Info screens reached through the More popup. The check-in
 * test turns location on without a fix and starts a check-in, which must show a waiting dialog. A
 * fix then closes the dialog, opens a share chooser whose text holds a map link with the fix's
 * coordinates, and makes StubServer count one visit. The Info test checks the server's quick-dial
 * directory and its order, then the intents started by its rows and by the feedback, privacy and
 * share links. The helper sent unwraps each chooser to reach the intent inside it.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Check-in and info, from the More popup. */
@RunWith(RobolectricTestRunner.class)
public class CheckInInfoTest extends AppTest {

    @Test
    public void aCheckInBeforeTheFirstFixMailsAMapLinkOnceTheFixComesAndCountsTheVisit() {
        // Permission is granted and the GPS is on but has no fix, so the check-in has to wait for
        // one.
        allowLocation();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            more(activity, "Check-in");
            activity.findViewById(R.id.checkin_button).performClick();
            // The latest dialog is cast to ProgressDialog, so the cast fails if the screen showed
            // some other kind of dialog last.
            ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(waiting.isShowing());

            // fixAt also reports the fix to the listeners registered now, and this completes the
            // pending check-in.
            fixAt(35.1939, -101.7462); // at Prairie Star Amarillo East
            // Running the queued main-thread work makes the dialog close and the chooser start
            // before the assertions below.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(waiting.isShowing());
            Intent mail = sent(activity);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            // The coordinates in the link are exactly those passed to fixAt above.
            assertEquals("I have arrived. My location:\n\nhttp://maps.google.com/?q=35.1939,-101.7462\n\nSent from Fuelbook",
                    mail.getStringExtra(Intent.EXTRA_TEXT));
            // The test waits until StubServer's counter for this key reaches exactly one, so a
            // repeated report would fail it.
            waitUntil("the check-in hit", () -> StubServer.counted("checkin-at:105") == 1);
        }
    }

    @Test
    public void infoOffersFeedbackPrivacyShareAndTheServersQuickDialDirectory() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // The directory comes from settings fetched in a queued AsyncTask, so those tasks must
            // finish before Info reads them.
            finishAsyncTasks(); // the app's settings from the server
            more(activity, "Info");
            ListView directory = activity.findViewById(R.id.list_view);
            // Only the adapter being set is waited for; its rows are read right away.
            waitUntil("the directory", () -> directory.getAdapter() != null);
            assertEquals("Helpful numbers", ((TextView) activity.findViewById(R.id.quick_dial_header)).getText().toString());
            List<String> names = new ArrayList<>();
            // Each row is built fresh through getView with no view to reuse, and its title view is
            // read.
            for (int i = 0; i < directory.getCount(); i++)
                names.add(((TextView) directory.getAdapter().getView(i, null, directory).findViewById(R.id.title)).getText().toString());
            assertEquals(List.of("Fuel card help desk", "Roadside assistance", "Permit desk"), names);

            // The row is clicked with a null view and an id equal to its position. Row 0 should
            // open a mail chooser, and row 2 a web page.
            directory.performItemClick(null, 0, 0);
            // Only the first recipient is checked.
            assertEquals("cards@fuelstops.example", sent(activity).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            directory.performItemClick(null, 2, 2);
            assertEquals("/permits", shadowOf(activity).getNextStartedActivity().getData().getPath());

            activity.findViewById(R.id.feedback_link).performClick();
            Intent feedback = sent(activity);
            assertEquals("support@fuelstops.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals("Fuelbook support [Android]", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
            activity.findViewById(R.id.privacy_policy).performClick();
            // getNextStartedActivity takes intents in the order they were started, so each check
            // must come right after its own click.
            assertEquals(Uri.parse("https://app-vendor.example/privacypolicy"), shadowOf(activity).getNextStartedActivity().getData());
            activity.findViewById(R.id.share_fuelbook).performClick();
            assertTrue(sent(activity).getStringExtra(Intent.EXTRA_TEXT).endsWith("https://app-vendor.example/download-app"));
        }
    }

    /** The intent in the chooser the screen started last. */
    private static Intent sent(MainActivity activity) {
        // This takes the oldest started intent that has not been read yet, so each call consumes
        // one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent must be a chooser before the wrapped intent is taken from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
