package com.peldalio.fuelbook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.AnnouncementHelper;
import com.peldalio.fuelbookshared.controller.AnnouncementController;

import net.midario.khtoolbox.view.KHMaterialViews.KHBottomNavigationBar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the consumer app's tests: the stand-in server for the class, fresh data and a fresh
 * announcement timer (its controller keeps what it fetched for five minutes) for each test, and
 * the waits and look-ups they share.
 */
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void fresh() {
        StubServer.reset();
        AnnouncementHelper.Companion.setInstance(new AnnouncementHelper());
        AnnouncementController.setStoredAnnouncement(null, null, null, null, 0, 0, null, null, null, null, false, null, null);
        FuelbookApp.setLiveMarketController(null);
        retrofitAnswersOnTheMainThread();
    }

    /**
     * Retrofit knows Android by the VM's name and only there hands its answers to the main thread,
     * as the app expects: it is set up (once per sandbox) under that name.
     */
    private static void retrofitAnswersOnTheMainThread() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppTest.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Grants the location permission and turns the GPS on, with no fix yet. */
    static LocationManager allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    /** The GPS reports a fix here (to the screens listening now, and as the last known position). */
    static void fixAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(allowLocation()).simulateLocation(fix);
    }

    /** Taps More in the bottom bar and the popup's item with this title. */
    static void more(MainActivity activity, String item) {
        activity.findViewById(405).performClick(); // MainActivity's id of the More button
        ListView menu = lastPopupList();
        for (int i = 0; i < menu.getCount(); i++)
            if (item.equals(menu.getAdapter().getItem(i).toString())) menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the AsyncTasks queued so far (they run one after another) have finished. */
    static void finishAsyncTasks() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil("the background tasks", done::get);
    }

    /** The dialogs shown so far that hold a view with this id. */
    static List<Dialog> dialogsWith(int id) {
        List<Dialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(id) != null) found.add(d);
        return found;
    }

    static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /** The bottom bar's labels, left to right. */
    static List<String> tabs(Activity activity) {
        KHBottomNavigationBar bar = activity.findViewById(R.id.nav_bar);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) labels.add(find(bar.getChildAt(i), TextView.class).getText().toString());
        return labels;
    }

    /** The list of the popup window shown last (a popup menu). */
    static ListView lastPopupList() {
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        return find(WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]), ListView.class);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
