package com.peldalio.fuelbook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.AnnouncementHelper;
import com.peldalio.fuelbookshared.controller.AnnouncementController;

import net.midario.khtoolbox.view.KHMaterialViews.KHBottomNavigationBar;

import org.junit.Before;
import org.junit.ClassRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.midario.StandInServer;

import stubserver.StubServer;

/**
 * Base of the consumer app's tests: the stand-in server for the class, fresh data and a fresh
 * announcement timer (its controller keeps what it fetched for five minutes) for each test, and
 * the waits and look-ups they share.
 */
public abstract class AppTest {

    /**
     * One server for the whole class, started before its first test and stopped after its last.
     */
    @ClassRule
    public static final StandInServer SERVER = new StandInServer();

    @Before
    public void fresh() {
        // Server state first, so each test starts from the same counters and answers.
        StubServer.reset();
        // Clears controllers the app holds statically, which would otherwise carry state from one
        // test into the next.
        FuelbookApp.setSearchController(null);
        FuelbookApp.setRoutingController(null);
        AnnouncementHelper.Companion.setInstance(new AnnouncementHelper());
        // Clears the stored announcement, so the five-minute keep cannot skip this test's fetch.
        AnnouncementController.setStoredAnnouncement(null, null, null, null, 0, 0, null, null, null, null, false, null, null);
        FuelbookApp.setLiveMarketController(null);
        retrofitAnswersOnTheMainThread();
    }

    /**
     * Retrofit knows Android by the VM's name and only there hands its answers to the main thread,
     * as the app expects: it is set up (once per sandbox) under that name.
     */
    private static void retrofitAnswersOnTheMainThread() {
        // The real name is kept, so the finally block restores it even when loading fails.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // initialize=true runs Retrofit's static set-up now, while the name reads Dalvik; once
            // the class is loaded in this sandbox, later calls change nothing.
            Class.forName("retrofit2.Platform", true, AppTest.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Grants the location permission and turns the GPS on, with no fix yet. */
    static LocationManager allowLocation() {
        // The permission comes first, so the app's check passes when it asks for updates.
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
        // Goes through allowLocation, so a fix also works in a test that never called it.
        shadowOf(allowLocation()).simulateLocation(fix);
    }

    /** Taps More in the bottom bar and the popup's item with this title. */
    static void more(MainActivity activity, String item) {
        activity.findViewById(405).performClick(); // MainActivity's id of the More button
        ListView menu = lastPopupList();
        for (int i = 0; i < menu.getCount(); i++)
            if (item.equals(menu.getAdapter().getItem(i).toString())) menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
    }

    /** Where the GPS puts the device: Amarillo, Texas, on I-40. */
    static final double LAT = 35.2, LON = -101.8;

    /** The GPS reports the position to whatever listens for it now. */
    static void gpsFix() {
        fixAt(LAT, LON);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A tap on an item of the screen's action bar. */
    static void menu(Activity activity, int id) {
        // Idles first, so posted work such as building the menu has run before the look-up.
        shadowOf(Looper.getMainLooper()).idle();
        View item = activity.findViewById(id);
        // The message names the id's resource entry rather than its number.
        if (item == null) fail("no menu item " + activity.getResources().getResourceEntryName(id));
        item.performClick();
        // Idles after the tap, so its posted work has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        // 500 rounds of a 20 ms sleep make the ten seconds; time spent idling adds to it.
        for (int i = 0; i < 500; i++) {
            // Idles before each check, so main-thread callbacks such as Retrofit answers can
            // change the condition.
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
        // SERIAL_EXECUTOR runs tasks in order, so this marker runs only after every task queued
        // before it.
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
        // The fragment now in the holder, or null.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /** The bottom bar's labels, left to right. */
    static List<String> tabs(Activity activity) {
        KHBottomNavigationBar bar = activity.findViewById(R.id.nav_bar);
        List<String> labels = new ArrayList<>();
        // Takes the first TextView inside each item; an item without one throws.
        for (int i = 0; i < bar.getChildCount(); i++) labels.add(find(bar.getChildAt(i), TextView.class).getText().toString());
        return labels;
    }

    /** The list of the popup window shown last (a popup menu). */
    static ListView lastPopupList() {
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        // The last root name is taken to be the window added most recently.
        return find(WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]), ListView.class);
    }

    /** Taps Quick Nearby Search on the Diesel tab; the GPS gives the position; waits for the list. */
    static ListView nearbySearch(MainActivity activity) {
        // Queued background work finishes first, so start-up work is done before the tap.
        finishAsyncTasks();
        activity.findViewById(R.id.quick_search_button).performClick();
        // Idles so the tap's work runs and the screen is listening before the fix arrives.
        shadowOf(Looper.getMainLooper()).idle();
        gpsFix();
        ListView list = activity.findViewById(R.id.list_view);
        // The list must have rows; a search with no results times out here.
        waitUntil("the nearby stops", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The map shown by the screen in the fragment holder. */
    static GoogleMap map(MainActivity activity) {
        SupportMapFragment shown = mapFragment(current(activity).getChildFragmentManager());
        if (shown == null) fail("no map on the screen");
        // An array as a holder the lambda can write; it stays null if the callback has not run by
        // the end of the idle.
        GoogleMap[] map = new GoogleMap[1];
        shown.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The map fragment with a view among the fragments of this manager or their children. */
    static SupportMapFragment mapFragment(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            // Only a fragment whose view exists counts, so a map not yet on screen is skipped.
            if (f instanceof SupportMapFragment && f.getView() != null) return (SupportMapFragment) f;
            // Only added fragments are searched, since getChildFragmentManager throws for one that
            // is not attached.
            SupportMapFragment inner = f.isAdded() ? mapFragment(f.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The texts the list's rows show in the view with this id, top to bottom. */
    static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return texts;
    }

    /** Taps the first row of the list that shows the text, scrolled into view first. */
    static void tapRow(ListView list, String text) {
        // Waits, because the rows can arrive after this call.
        waitUntil("a row showing " + text, () -> row(list, text) >= 0);
        int position = row(list, text);
        // Selecting and idling lays the row out; getChildAt counts only the visible children.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // performItemClick goes through the list's listener; without one, the row's own click
        // handler gets the tap.
        if (list.getOnItemClickListener() != null) list.performItemClick(row, position, position);
        else row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int row(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (shows(list.getAdapter().getView(i, null, list), text)) return i;
        return -1;
    }

    private static boolean shows(View v, String text) {
        // contains, not equals, so part of a row's text is enough; the search is depth-first.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The text field inside a view (a form row, say). */
    static EditText editText(View v) {
        return find(v, EditText.class);
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first, starting with the view itself; null when nothing matches.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
