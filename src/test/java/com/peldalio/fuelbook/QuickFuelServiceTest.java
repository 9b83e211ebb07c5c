package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.AnnouncementHelper;
import com.peldalio.fuelbookshared.controller.AnnouncementController;
import com.peldalio.quickfuel.service.QFAnnouncementService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/** F15: the QuickFuel build's announcement service, started by the home screen, and its broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QuickFuelServiceTest.QuickFuel.class)
public class QuickFuelServiceTest extends AppTest {

    /** The QuickFuel build: the app with its white-label flag on. */
    public static class QuickFuel extends FuelbookApp {
        @Override
        public boolean isWhiteLabel() {
            return true;
        }
    }

    private static final String NEWS = "Welcome to the new price list"; // the one announcement for no position

    /** What the service told the job scheduler (dequeueWork, completeWork ...). */
    private final List<String> jobCalls = Collections.synchronizedList(new ArrayList<>());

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
            AnnouncementController.setStoredAnnouncement(null, null, null, null, 0, 0, null, null, null, null, false, null, null);
            banner.setText("");

            JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(1000);
            assertEquals(QFAnnouncementService.class.getName(), job.getService().getClassName());
            ServiceController<QFAnnouncementService> service = runJob(new Intent());
            try {
                waitUntil("the service's banner", () -> NEWS.contentEquals(banner.getText()));
                waitUntil("the work done", () -> jobCalls.contains("completeWork"));
                Thread.sleep(10_000); // the service asks again every ten seconds
                waitUntil("a second broadcast", () -> broadcasts().size() == 2);
                assertEquals(List.of(NEWS, NEWS), broadcasts());
            } finally {
                service.destroy();
            }
        }
    }

    /** Runs the enqueued work as the system's job scheduler does: binds the service and starts its job. */
    private ServiceController<QFAnnouncementService> runJob(Intent work) throws Exception {
        Queue<JobWorkItem> queue = new ArrayDeque<>(List.of(new JobWorkItem(work)));
        Binder callback = new Binder();
        callback.attachInterface((IInterface) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(), new Class<?>[]{IJobCallback.class},
                (proxy, method, args) -> jobCalls.add(method.getName()) && method.getName().equals("dequeueWork") ? queue.poll()
                        : method.getName().equals("asBinder") ? callback : method.getReturnType() == boolean.class ? Boolean.TRUE : null),
                IJobCallback.Stub.DESCRIPTOR);
        ServiceController<QFAnnouncementService> service = Robolectric.buildService(QFAnnouncementService.class).create();
        IJobService.Stub.asInterface(service.get().onBind(work))
                .startJob(new JobParameters(callback, null, 1000, null, null, null, 0, false, false, false, null, null, null));
        return service;
    }

    /** The names in the service's announcement broadcasts so far. */
    private static List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (QFAnnouncementService.ANNOUNCEMENT_INTENT.equals(i.getAction()))
                names.add(i.getStringExtra("com.peldalio.fuelbook.model.TMAnnouncement.name"));
        return names;
    }
}
