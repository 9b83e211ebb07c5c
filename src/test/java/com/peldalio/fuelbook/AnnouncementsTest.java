/*
 * Robolectric tests of the announcement banner, using the MainActivity screen and the announcement
 * hit counters that StubServer records. The first test waits for the banner's title and an
 * impression. It then taps the banner, checks a single click hit and the popup's title, taps the
 * picture to open its web page, and checks a single website hit. The second test stops and
 * restarts the screen and expects a further impression. AppTest resets the server data and the
 * announcement state before each test.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The server's announcements in the banner and their popups, with their hits. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest extends AppTest {

    // the one announcement the server has for a device with no position and no fuel code
    private static final long NEWS = 801;
    /**
     * This must equal the title the server gives announcement NEWS, because both the banner text
     * and the popup title are compared with it.
     */
    private static final String NEWS_NAME = "Welcome to the new price list";

    /**
     * Reads one counter from StubServer's JSON for the announcement. A counter the server has not
     * written yet reads as 0, so a wait for > 0 works before the first hit.
     */
    private static int hits(String counter) {
        com.google.gson.JsonObject a = StubServer.announcement(NEWS);
        return a.has(counter) ? a.get(counter).getAsInt() : 0;
    }

    @Test
    public void theBannerShowsTheAnnouncementAndATapSendsItsHitsAndOpensItsPage() {
        // The try-with-resources block closes the controller at the end of the test, which ends
        // the activity.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            TextView banner = activity.findViewById(R.id.ad_textview);
            waitUntil("the banner", () -> NEWS_NAME.contentEquals(banner.getText()));
            // Hits are sent in the background, so they are polled with waitUntil instead of
            // asserted right away.
            waitUntil("the impression hit", () -> hits("impressions") > 0);

            activity.findViewById(R.id.adview).performClick();
            // Waiting for exactly 1, not > 0, checks that the tap is counted only once.
            waitUntil("the click hit", () -> hits("clicks") == 1);
            // get(0) takes the first shown dialog holding the promo image, and throws if no such
            // dialog was shown.
            Dialog popup = dialogsWith(R.id.promo_image).get(0);
            assertEquals(NEWS_NAME, ((TextView) popup.findViewById(R.id.title_bar)).getText().toString());
            assertFalse(popup.findViewById(R.id.gotoweb).isClickable()); // the picture's sign: a tap reaches the picture

            popup.findViewById(R.id.promo_image).performClick();
            // getNextStartedActivity returns the intent the picture tap started. Only the path is
            // checked, not the host.
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("/prices", page.getData().getPath());
            waitUntil("the website hit", () -> hits("clicks_url") == 1);
        }
    }

    @Test
    public void theBannerComesBackAfterTheAppReturnsToTheFront() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            TextView banner = controller.get().findViewById(R.id.ad_textview);
            waitUntil("the banner", () -> NEWS_NAME.contentEquals(banner.getText()));
            controller.pause().stop();
            // The count is read while the screen is stopped, so the wait below passes only on an
            // impression that comes after resume.
            int impressions = hits("impressions");
            // the announcement timer starts again with the screen
            controller.restart().resume();
            waitUntil("a new impression", () -> hits("impressions") > impressions);
        }
    }
}
