/*
 * Tests the Market tab and the coupon screens it opens. market waits until both recycler views
 * hold their expected counts. A tap on a special or on a feed item must start the right inspect
 * activity, record a hit, which hits reads back from StubServer, and lead on to the shop or to the
 * video. A VIEW link with a numeric coupon id opens CouponVideoInspectActivity for that id, while
 * a non-numeric one starts nothing. Each inspect screen is then built from the intent that was
 * caught, and its views, transition or player are checked.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.transition.Transition;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.view.CenterCropVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import stubserver.StubServer;

/** The Market tab's specials and feed, the coupon screens they open, and coupon links. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest extends AppTest {

    /**
     * Reads the hit count from StubServer's copy of the coupon, so that the app's report of the
     * tap can be seen. A coupon without a "hits" field counts as 0.
     */
    private static int hits(long coupon) {
        JsonObject c = StubServer.coupon(coupon);
        return c.has("hits") ? c.get("hits").getAsInt() : 0;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The Market tab once its lists are in (four specials: 705 has expired; three feed items). */
    private static MainActivity market(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        // View id clicked to show the market lists. The wait that follows needs exactly 3 feed
        // items and 4 specials.
        activity.findViewById(401).performClick();
        RecyclerView specials = activity.findViewById(R.id.recycler_specials), feed = activity.findViewById(R.id.recycler_feed);
        waitUntil("the market", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 3
                && specials.getAdapter().getItemCount() == 4);
        return activity;
    }

    /**
     * The "coupon" extra holds the coupon as JSON, and its "id" field is read as a long.
     */
    private static long couponId(Intent intent) {
        return new Gson().fromJson(intent.getStringExtra("coupon"), JsonObject.class).get("id").getAsLong();
    }

    @Test
    public void theSpecialsComeNearestFirstAndATapOpensTheCouponWithItsHit() {
        // a fix from a few minutes ago, at Amarillo, is in the app's location cache
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The timestamp is now, so the cached fix is fresh. The coordinates are written as floats,
        // and all of it is in place before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("location_cache", 0).edit()
                .putLong("last_cache", System.currentTimeMillis()).putFloat("latitude", 35.2f).putFloat("longitude", -101.8f).apply();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = market(controller);
            RecyclerView specials = activity.findViewById(R.id.recycler_specials);
            // The first laid-out child is the nearest special, 3.1 mi from the cached fix.
            View first = specials.getChildAt(0);
            assertEquals("Free coffee with fill-up", text(first, R.id.title));
            assertEquals("Prairie Star Amarillo East", text(first, R.id.location));
            assertEquals("3.1 mi", text(first, R.id.distance));
            assertEquals("Shower credit", text(specials.getChildAt(1), R.id.title));

            // The tap starts CouponInspectActivity and also reports a hit for coupon 701. The hit
            // lands on the server later, so it is awaited.
            first.performClick();
            Intent inspect = shadowOf(activity).getNextStartedActivity();
            assertEquals(CouponInspectActivity.class.getName(), inspect.getComponent().getClassName());
            waitUntil("the coupon's hit", () -> hits(701) == 1);
            try (ActivityController<CouponInspectActivity> coupon = Robolectric.buildActivity(CouponInspectActivity.class, inspect).setup()) {
                View screen = coupon.get().findViewById(android.R.id.content);
                assertEquals("Free coffee with fill-up", text(screen, R.id.title));
                assertEquals("Any size coffee free with 100+ gallons of diesel.", text(screen, R.id.coupon_description));
                assertEquals("Expires: Dec 31, 2045", text(screen, R.id.coupon_expires));
                // the picture and title come over from the list, so the screen's slide leaves them out
                Transition slide = (Transition) coupon.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getEnterTransition();
                // isValidTarget is called by reflection. A false result for the title view means
                // the enter slide leaves it out.
                assertFalse(ReflectionHelpers.callInstanceMethod(Transition.class, slide, "isValidTarget",
                        ClassParameter.from(View.class, screen.findViewById(R.id.title))));
            }
        }
    }

    @Test
    public void aFeedItemOpensItsBuyScreenWhoseButtonGoesToTheShop() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = market(controller);
            View first = ((RecyclerView) activity.findViewById(R.id.recycler_feed)).getChildAt(0); // the newest
            assertEquals("Quiet dual cab fan", text(first, R.id.buy_title));
            assertEquals("$39", text(first, R.id.price));
            assertEquals("NEW", text(first, R.id.tag));

            first.performClick();
            // The feed click is handled after a short delay, so the looper is advanced 100 ms
            // before the started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent inspect = shadowOf(activity).getNextStartedActivity();
            assertEquals(CouponBuyInspectActivity.class.getName(), inspect.getComponent().getClassName());
            waitUntil("the item's hit", () -> hits(706) == 1);
            try (ActivityController<CouponBuyInspectActivity> item = Robolectric.buildActivity(CouponBuyInspectActivity.class, inspect).setup()) {
                // The screen's title and the card's title are different texts, and each is checked
                // on its own.
                assertEquals("Cab fan, 12 V", item.get().getTitle().toString());
                assertEquals("Quiet dual cab fan", text(item.get().findViewById(R.id.coupon_card), R.id.buy_title));
                TextView buy = item.get().findViewById(R.id.coupon_button);
                assertEquals("Buy now", buy.getText().toString());
                buy.performClick();
                // The Buy now button opens a link whose path is /shop/fan.
                assertEquals("/shop/fan", shadowOf(item.get()).getNextStartedActivity().getData().getPath());
            }
        }
    }

    @Test
    public void aCouponLinkOpensThatCoupon() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // a link whose coupon id is not a number opens nothing
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/coupons?c=fan")));
            // peekNextStartedActivity reads without consuming, so the later check still sees the
            // first activity the link starts.
            assertEquals(null, shadowOf(controller.get()).peekNextStartedActivity());
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/coupons?c=707")));
            // The coupon is looked up before its screen opens, so the test waits for the start.
            waitUntil("the coupon screen", () -> shadowOf(controller.get()).peekNextStartedActivity() != null);
            Intent inspect = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(CouponVideoInspectActivity.class.getName(), inspect.getComponent().getClassName());
            // The coupon carried in the extra has the id taken from the link.
            assertEquals(707, couponId(inspect));
            try (ActivityController<CouponVideoInspectActivity> video = Robolectric.buildActivity(CouponVideoInspectActivity.class, inspect).setup()) {
                assertEquals("Video: pre-trip walkaround", text(video.get().findViewById(R.id.coupon_card), R.id.video_title));
                CenterCropVideoView player = video.get().findViewById(R.id.coupon_video);
                assertEquals("https://127.0.0.1:8443/video/pretrip.mp4", ((ShadowVideoView) shadowOf(player)).getVideoURIString());
                // a portrait video, as its player would report it, is cropped to fill the frame, not squeezed
                ReflectionHelpers.setField(player, "mVideoWidth", 1080);
                // The player's video size fields are set directly, which gives a 1080 × 1920
                // portrait video.
                ReflectionHelpers.setField(player, "mVideoHeight", 1920);
                player.requestLayout();
                // The layout request is processed once the main looper has run for 100 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // The laid-out height is at least the measured height, so the portrait video fills
                // the frame's height instead of being shrunk to fit.
                assertTrue(player.getHeight() >= player.getMeasuredHeight());
            }
        }
    }
}
