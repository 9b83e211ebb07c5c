/*
 * Tests a build whose home screen schedules an announcement service. The first test stores an
 * outdated cached position and waits for the home banner. It then detaches the activity from
 * AnnouncementHelper and clears the stored announcement. Next it runs the pending job through
 * RunApp.runJob, waits for the banner again and counts the service's ANNOUNCEMENT_INTENT
 * broadcasts across one repeat. The second test checks the fuel-type radio filters on the nearby
 * search list. A @Before hook empties JobIntentService's static enqueuer map, so each test starts
 * without a cached enqueuer.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.activity.RunApp;
import com.peldalio.fuelbook.data.AnnouncementHelper;
import com.peldalio.fuelbookshared.controller.AnnouncementController;
import com.peldalio.quickfuel.service.QFAnnouncementService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The QuickFuel build (mvn -Pquickfuel test): the announcement service, started by the home
 * screen, and its broadcasts; the search list's fuel-type radios.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickFuelServiceTest extends AppTest {

    private static final String NEWS = "Welcome to the new price list"; // the one announcement for no position

    /** What the service told the job scheduler (dequeueWork, completeWork ...). */
    private final List<String> jobCalls = Collections.synchronizedList(new ArrayList<>());

    /** A new process has no work enqueuer: JobIntentService keeps the first it makes, with that test's job scheduler. */
    @Before
    public void noWorkEnqueuerYet() throws Exception {
        // The field is a private static on JobIntentService, so reflection and setAccessible are
        // needed. get(null) reads the static value, and clearing the map means the next enqueue
        // builds a new enqueuer.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    @Test
    public void theHomeScreenStartsTheServiceAndItsBroadcastsReachTheBanner() throws Exception {
        // a position cached six hours ago, near Amarillo's local announcement, is too old to use
        RuntimeEnvironment.getApplication().getSharedPreferences("location_cache", 0).edit()
                .putLong("last_cache", System.currentTimeMillis() - 6 * 3600_000L).putFloat("latitude", 35.2f).putFloat("longitude", -101.4f).apply();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            TextView banner = activity.findViewById(R.id.ad_textview);
            waitUntil("the helper's banner", () -> NEWS.contentEquals(banner.getText()));
            // from here on only the service's broadcasts reach the banner
            AnnouncementHelper.Companion.getInstance().removeOnAnnouncementRetrievedListener(activity);
            // Every argument is null, zero or false, which overwrites what the helper stored
            // before the banner is emptied on the next line.
            AnnouncementController.setStoredAnnouncement(null, null, null, null, 0, 0, null, null, null, null, false, null, null);
            banner.setText("");

            // getPendingJob returns null if the home screen has not scheduled the job, and the
            // next line would then throw.
            JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(1000);
            assertEquals(QFAnnouncementService.class.getName(), job.getService().getClassName());
            ServiceController<? extends Service> service = RunApp.runJob(job, jobCalls);
            try {
                waitUntil("the service's banner", () -> NEWS.contentEquals(banner.getText()));
                waitUntil("the work done", () -> jobCalls.contains("completeWork"));
                Thread.sleep(10_000); // the service asks again every ten seconds
                // The sleep alone does not prove that the repeat has been sent, so the count of
                // two is still polled: the first broadcast plus the repeat.
                waitUntil("a second broadcast", () -> broadcasts().size() == 2);
                assertEquals(List.of(NEWS, NEWS), broadcasts());
            } finally {
                // The service is destroyed in finally, so this runs even when a wait or assertion
                // fails.
                service.destroy();
            }
        }
    }

    @Test
    public void theSearchListShowsThePricesOfTheChosenFuelType() {
        allowLocation();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            ListView list = nearbySearch(activity);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_group).getVisibility());
            assertEquals(5, list.getAdapter().getCount()); // diesel, nearest first
            activity.findViewById(R.id.filter_gas).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After the gas radio is picked, two stations remain, and their top price labels are
            // listed in the same row order.
            assertEquals(List.of("Prairie Star Amarillo East", "Big Rig Haven Shamrock"), column(list, R.id.chain_name));
            assertEquals(List.of("$2.999", "$2.949"), column(list, R.id.top_price_label));
            activity.findViewById(R.id.filter_cng).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // With CNG chosen, the list gives way to a no-results message that names the fuel
            // type.
            assertEquals("No CNG Available", text(activity, R.id.search_no_results));
        }
    }

    /** The names in the service's announcement broadcasts so far. */
    private static List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        // getBroadcastIntents holds every broadcast that the application sent during the test.
        // Other actions are skipped, and each matching intent's name extra is kept in send order.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (QFAnnouncementService.ANNOUNCEMENT_INTENT.equals(i.getAction()))
                names.add(i.getStringExtra("com.peldalio.fuelbook.model.TMAnnouncement.name"));
        return names;
    }
}
