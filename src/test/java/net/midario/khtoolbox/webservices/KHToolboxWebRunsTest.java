/*
 * Runs each of the library's web jobs once under Robolectric against a local stub server and
 * checks what comes back. Before any test, system properties point the error logger, the
 * reachability check and the Twitter feed at the stub's port, and the stub's data is reset before
 * each test. Asynchronous jobs report through listeners that drop their success or error values
 * into one blocking queue. The test thread takes those values in the order they are delivered,
 * waiting up to twenty seconds for each. The application class is swapped through @Config so batch
 * sizes are fixed.
 */
package net.midario.khtoolbox.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import net.midario.StandInServer;
import net.midario.khtoolbox.application.KHApplicationBase;
import net.midario.khtoolbox.application.KHBaseActivity;
import net.midario.khtoolbox.media.KHYouTubeFeed;
import net.midario.khtoolbox.social.KHTwitterFeed;
import net.midario.khtoolbox.utility.KHErrorLogger;
import net.midario.khtoolbox.utility.KHReachability;
import net.midario.khtoolbox.webservices.khloud.KHBatchEntityPushTask;
import net.midario.khtoolbox.webservices.khloud.KHEntityRequestTask;
import net.midario.khtoolbox.webservices.khloud.KHEntityRequestTestTask;
import net.midario.khtoolbox.webservices.khloud.KHLoudBatchPushSyncController;
import net.midario.khtoolbox.webservices.khloud.KHLoudBatchedRequestController;
import net.midario.khtoolbox.webservices.khloud.KHLoudBatchedRequestTestController;
import net.midario.khtoolbox.webservices.khloud.KHLoudSingleEntityRequestController;
import net.midario.khtoolbox.webservices.khloud.KHLoudSingleEntityRequestTestController;
import net.midario.khtoolbox.webservices.khloud.KHLoudSyncableEntity;
import net.midario.khtoolbox.webservices.requests.KHInternetRequestCallback;
import net.midario.khtoolbox.webservices.requests.KHInternetRequestController;
import net.midario.khtoolbox.webservices.requests.KHRequestBuilder;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** One run of each khtoolbox web job against the stand-in server: KHLoud sync, requests, feeds, relay, reachability. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KHToolboxWebRunsTest.App.class)
public class KHToolboxWebRunsTest {

    /** An app on the library's base application that fetches in pages of two. */
    public static class App extends KHApplicationBase {
        /**
         * Returns 2 for every entity name, which is fewer than the five coupons the batched fetch
         * test expects in one result.
         */
        @Override
        public int getBatchSizeForEntity(String baseEntityName) {
            return 2;
        }
    }

    /** A coupon as a KHLoud entity; a null id makes it new. */
    static class Coupon implements KHLoudSyncableEntity {
        /**
         * A null id marks the coupon as new; the same value is returned as its sync key and id
         * string.
         */
        final String id;
        final JSONObject json;

        Coupon(String id, String name) {
            this.id = id;
            // Built from nested maps, so toJSON sends the name exactly as given together with a
            // location object holding an id.
            json = new JSONObject(Map.of("name", name, "location", Map.of("id", 105)));
        }

        public String getKHRemoteEntityName() { return "TMCoupon"; }
        public String getKHSyncKey() { return id; }
        public String getFullNameWithPackage() { return getClass().getName(); }
        /**
         * The setters and updateFromJSON do nothing, so a coupon keeps the id it was built with;
         * pushed results are checked through the listener values instead.
         */
        public void setKHSyncKey(long key) { }
        public void updateFromJSON(JSONObject json) { }
        public JSONObject toJSON() { return json; }
        public String toJSONString() { return json.toString(); }
        /**
         * The push test relies on this to send the null-id coupon as a new entity and the other as
         * an existing one.
         */
        public boolean isPersistent() { return id != null; }
        public String getIdString() { return id; }
        public void setTimeCreated(Date date) { }
        public void setTimeUpdated(Date date) { }
    }

    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Listeners run off the test thread, so a blocking queue lets the test wait for each answer in
     * delivery order.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    @ClassRule
    public static final StandInServer SERVER = new StandInServer();

    @BeforeClass
    public static void pointTheFixedServersAtTheStandIn() {
        // Later tests build URLs from StubServer.start().port() again, relying on it reporting
        // this same port.
        String api = "https://localhost:" + StubServer.start().port() + "/api/";
        // Set once before any test so each class reading these keys finds the stub's URLs.
        System.setProperty("kherrorlogger.url", api + "wa/relayThis");
        System.setProperty("khreachability.url", api + "1.txt");
        System.setProperty("khtwitter.url", api);
    }

    @Before
    public void freshData() {
        // Resets the stub so that coupons pushed in one test do not change what another test
        // fetches.
        StubServer.reset();
    }

    private Object next() throws InterruptedException {
        // A null from poll means nothing arrived in time; raising AssertionError fails the test
        // instead of letting it hang.
        Object answer = answers.poll(20, TimeUnit.SECONDS);
        if (answer == null) throw new AssertionError("no answer from the stand-in");
        return answer;
    }

    /**
     * Keeps the array's order, so the comparison checks both which ids arrived and their order.
     */
    private static List<Long> ids(JSONArray array) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) ids.add(array.getJSONObject(i).getLong("id"));
        return ids;
    }

    @Test
    public void batchedFetchesSinceTheLastSyncPageThroughTheChangedCoupons() throws Exception {
        // Sets the last sync time for TMCoupon so the fetch asks only for coupons changed after
        // it.
        app.setLastUpdatedForKHSyncableEntityWithName("TMCoupon", Instant.parse("2025-05-21T00:00:00Z").toEpochMilli());
        // Success and failure both go to the queue; an error string in place of results fails the
        // JSONArray cast below.
        new KHEntityRequestTask(app, "TMCoupon", new KHLoudBatchedRequestController.KHLoudBatchFetchEntityPostProcessListener() {
            public void khBatchFetchSuccessWithResults(JSONArray results) { answers.add(results); }
            public void khBatchFetchFailedWithError(String errorString) { answers.add(errorString); }
        }).execute();
        assertEquals(List.of(702L, 703L, 704L, 706L, 708L), ids((JSONArray) next()));

        // The test variant hands back results as a JSON string, which is parsed so the same id
        // list can be compared.
        new KHEntityRequestTestTask(app, "TMCoupon", new KHLoudBatchedRequestTestController.KHLoudBatchFetchEntityPostProcessTestListener() {
            public void khBatchFetchSuccessWithResults(String results) { answers.add(results); }
            public void khBatchFetchFailedWithError(String errorString) { answers.add(errorString); }
        }).execute();
        assertEquals(List.of(702L, 703L, 704L, 706L, 708L), ids(new JSONArray((String) next())));
    }

    @Test
    public void pushedCouponsKeepTheirTextAndComeBackStored() throws Exception {
        // Non-ASCII letters, a colon and a currency sign check that the text survives the push and
        // comes back unchanged.
        String name = "Café crème: €1 off";
        KHLoudSingleEntityRequestController.KHLoudSingleEntityRequestListener each = new KHLoudSingleEntityRequestController.KHLoudSingleEntityRequestListener() {
            public void requestFailedWithError(String error) { answers.add(error); }
            public void requestDidSucceed(Object obj) { answers.add(obj); }
        };
        List<KHLoudSyncableEntity> coupons = List.of(new Coupon(null, name), new Coupon("701", "Free tea with fill-up"));
        // Per-entity answers reach the queue through each, and the sync listener adds "done" last,
        // so three answers are read in turn.
        new KHBatchEntityPushTask(app, coupons, each, new KHLoudBatchPushSyncController.KHLoudBatchPushSyncListener() {
            public void didCompleteSync() { answers.add("done"); }
            public void didFailPushSyncForObject(KHLoudSyncableEntity entity, String errorString) { answers.add(errorString); }
        }).execute();
        JSONObject created = (JSONObject) next();
        assertEquals(name, created.getString("name"));
        assertTrue(created.getLong("id") >= 10_000);
        assertEquals("Free tea with fill-up", ((JSONObject) next()).getString("name"));
        assertEquals("done", next());

        // The next() at 161 waits for this PUT to finish, so the GET that follows reads the stored
        // name.
        app.makePushRequestForSyncableEntityWithRequestProtocolAndCallback(new Coupon("702", "Shower credit x2"),
                KHRequestBuilder.RequestProtocol.PUT, each);
        assertEquals("Shower credit x2", ((JSONObject) next()).getString("name"));
        // The coupon is sent with an empty name, so the non-empty name in the answer can only come
        // from what was stored.
        new KHLoudSingleEntityRequestTestController(app, new Coupon("702", ""), KHRequestBuilder.RequestProtocol.GET,
                new KHLoudSingleEntityRequestTestController.KHLoudSingleEntityRequestListener() {
                    public void requestFailedWithError(String error) { answers.add(error); }
                    public void requestDidSucceed(String jsonString, KHLoudSyncableEntity syncingEntity) { answers.add(jsonString); }
                }).makeRequest(null, true);
        assertEquals("Shower credit x2", new JSONObject((String) next()).getString("name"));
    }

    @Test
    public void builtRequestsCarryABitmapAndFormValues() throws Exception {
        // setup() creates, starts and resumes the activity before the controller is given it.
        KHBaseActivity screen = Robolectric.buildActivity(KHBaseActivity.class).setup().get();
        KHWebControllerBase controller = new KHWebControllerBase(screen);
        KHInternetRequestCallback callback = new KHInternetRequestCallback() {
            public void handleResponse(HttpResponse response) {
                controller.debugResponse(response);
                // Each answer is the status code, a space and the body, so a single string check
                // covers both.
                answers.add(response.getStatusLine().getStatusCode() + " " + KHInternetRequestController.getStringFromHttpEntity(response.getEntity()));
            }
            public void handleError(String errorString) { answers.add(errorString); }
        };
        String site = "https://localhost:" + StubServer.start().port() + "/";
        KHRequestBuilder upload = new KHRequestBuilder(site + "KHLink4API.woa/ra/File/File/create.json", callback, KHRequestBuilder.RequestProtocol.POST);
        upload.setHeaders(new HashMap<>(Map.of("kh-link4-apikey", "key", "kh-link4-filename", "dot.png")));
        // A 4 by 4 ARGB bitmap is compressed to PNG at quality 100 as the upload body.
        Bitmap dot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        KHInternetRequestController.getInstance().addRequest(upload.buildBinaryRequestWithBitmapPayload(dot, Bitmap.CompressFormat.PNG, 100));
        String uploaded = (String) next();
        // The pattern requires status 200 and a src field ending in the file name sent in the
        // kh-link4-filename header.
        assertTrue(uploaded, uploaded.matches("200 .*\"src\":\"[^\"]*/dot\\.png\".*"));

        // a form body where the card-form endpoint takes JSON: it arrives, and is refused as such
        KHRequestBuilder form = new KHRequestBuilder(site + "api/TMCardForm.json", callback, KHRequestBuilder.RequestProtocol.POST, screen, null);
        // Form values go to an endpoint that reads JSON, so a 400 here shows the request reached
        // it.
        KHInternetRequestController.getInstance().addRequest(form.buildFormValuesRequestWithPayloadHash(new HashMap<>(Map.of("firstName", "Pat"))));
        String refused = (String) next();
        assertTrue(refused, refused.startsWith("400 "));
    }

    @Test
    public void theTimelineAndTheVideoFeedParseFromTheStandIn() throws Exception {
        // The stub's timeline yields three posts; the second carries the link, user, source and
        // time checked below.
        List<KHTwitterFeed.KHTwitterFeedItem> posts = new KHTwitterFeed("fuelstops").items();
        assertEquals(3, posts.size());
        KHTwitterFeed.KHTwitterFeedItem news = posts.get(1);
        assertEquals("Welcome to the new price list https://127.0.0.1:" + StubServer.start().port() + "/img/news.png", news.message());
        assertEquals("fuelstops", news.getUserScreenName());
        assertEquals("Fuelbook", news.getSourceOfPost());
        // Dividing and multiplying by 1000 drops the milliseconds, so 1500 becomes 1000 and only
        // whole seconds are compared.
        assertEquals(Instant.parse("2025-05-30T12:00:00Z").toEpochMilli(), news.createdAtInGMT().getTimeInMillis() / 1000 * 1000);
        // The same account with a second argument yields a single post.
        assertEquals(1, new KHTwitterFeed("fuelstops", 802).items().size());

        KHYouTubeFeed.KHVideoForYouTube video = new KHYouTubeFeed((
                "https://localhost:" + StubServer.start().port() + "/api/feeds/api/videos?q=pre-trip")).videos().get(0);
        assertEquals("Pre-trip walkaround", video.title());
        assertEquals("https://127.0.0.1:" + StubServer.start().port() + "/video/pretrip.mp4", video.urlForVideo().toString());
    }

    @Test
    public void theErrorLoggerRelaysOneMessagePerAddress() throws Exception {
        // With server callbacks logged, each relay response is written to the log under the tag
        // polled below.
        new KHErrorLogger().setIsLoggingServerCallbacks(true)
                .log(List.of("ops@fuelstops.example", "dev@fuelstops.example"), "Crash on Market", Map.of("screen", "Market"));
        long end = System.currentTimeMillis() + 20_000;
        while (ShadowLog.getLogsForTag("Server status 200").size() < 2 && System.currentTimeMillis() < end) Thread.sleep(50);
        List<String> relayed = new ArrayList<>();
        // Each logged response is JSON naming its recipient, and sorting removes dependence on
        // which relay finished first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Server status 200")) relayed.add(new JSONObject(item.msg.trim()).getString("mailto"));
        relayed.sort(null);
        assertEquals(List.of("dev@fuelstops.example", "ops@fuelstops.example"), relayed);
    }

    @Test
    public void reachabilityAsksTheConfiguredServer() throws Exception {
        // Without arguments the check uses the reachability URL set before the class, which the
        // stub serves.
        assertTrue(KHReachability.isReachable());
        assertFalse(KHReachability.isReachable("https://localhost:" + StubServer.start().port() + "/api/none.txt", 3));
        // The non-blocking form passes its Boolean result to the queue, where next() waits for it.
        KHReachability.isReachableNonblock(answers::add);
        assertEquals(true, next());
    }

    @Test
    public void theApplicationIsInTheForegroundWhileAnActivityIsResumed() {
        // setup() drives the activity through resume, so the application counts as being in the
        // foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(app.isApplicationInForeground());
        // a dialog activity over it comes and goes: paused and resumed again, not stopped
        activity.pause().resume();
        // Only a stop leaves no visible activity, so after it the application reports that it is
        // in the background.
        activity.pause().stop();
        assertFalse(app.isApplicationInForeground());
        // Builds the analytics header map from the application and reads its platform entry.
        assertEquals("android", KHAnalyticsHandler.createKHAnalyticsHeader(app).get("kha-platform"));
    }
}
