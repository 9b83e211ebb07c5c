package com.peldalio.fuelbookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** A manager's hands on the real screens: typing, taps, and waiting for the stand-in server's answers. */
final class Ui {
    private Ui() {}

    /** Runs the main looper until the condition holds; the screens' AsyncTasks answer within 10 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        // The condition is checked after each idle, so it still gets one look after the 10 s
        // deadline passes.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // A short sleep gives background threads time to answer between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets comeBackTo find the controller of a screen started by start() or next().
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** The user comes back to the screen (from the one it opened): it pauses and resumes. */
    static void comeBackTo(Activity screen) {
        // Only screens started through start() or next() are in the map; any other screen has no
        // controller here.
        CONTROLLERS.get(screen).pause().resume();
    }

    /** Waits for the screen opened from another one to close itself, then comes back to the other. */
    static void closesBackTo(Activity closing, Activity under) {
        waitUntil(closing.getClass().getSimpleName() + " to close", closing::isFinishing);
        comeBackTo(under);
    }

    /** Waits until the text view shows the text. */
    static void shows(Activity screen, int id, String text) {
        waitUntil(screen.getResources().getResourceEntryName(id) + " to show " + text, () -> text(screen, id).equals(text));
    }

    /** Waits for the app to start a screen, checks it is the one expected, and starts it. */
    static <T extends Activity> T next(Class<T> type) {
        // Peeks first so the wait does not take the intent off the queue, then takes it once it is
        // there.
        waitUntil(type.getSimpleName() + " to start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The started intent is only recorded, so the test builds the activity itself.
        return start(type, intent);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A tap on a view, which a user can only make while it is enabled. */
    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        // performClick alone would fire on a disabled view too, so this keeps the test to taps a
        // user could make.
        assertTrue(screen.getResources().getResourceEntryName(id) + " is disabled", view.isEnabled());
        view.performClick();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The message of the alert on screen, once one other than a progress dialog shows. */
    static String alertMessage() {
        // A ProgressDialog is an AlertDialog too, so it is skipped; isShowing skips an older alert
        // already dismissed.
        waitUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissed so the next call waits for a new alert instead of reading this one again.
        alert.dismiss();
        return shadowOf(alert).getMessage().toString();
    }

    /** Taps the list row whose view shows the text. */
    static void tapRow(ListView list, String text) {
        // Matches a row that contains the text, so a longer row name containing it may be the one
        // found.
        waitUntil("a row showing " + text, () -> shadowOf(list).findIndexOfItemContainingText(text) >= 0);
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(text));
    }

    /** Taps the child view (a grid cell, say) that shows the text somewhere inside it. */
    static void tapChild(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Exact text match, searched depth-first; the first matching child is tapped.
            if (shows(child, text)) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** From the sign-in screen to the list of the user's locations. */
    static LocationList signIn(String user, String password) {
        MainActivity main = start(MainActivity.class, null);
        type(main, R.id.login_username, user);
        type(main, R.id.login_password, password);
        click(main, R.id.login_button);
        return next(LocationList.class);
    }

    /** Signs in as the Amarillo manager and opens the home grid of one of the locations. */
    static LocationHomeActivity home(String locationName) {
        // The account that manages the three locations in the reset data.
        LocationList list = signIn("mgr.amarillo", "Plains#Fuel24");
        tapRow((ListView) list.findViewById(R.id.location_list_view), locationName);
        return next(LocationHomeActivity.class);
    }

    /** Taps an icon of the home grid and returns the screen it opens. */
    static <T extends Activity> T open(LocationHomeActivity home, String icon, Class<T> type) {
        tapChild((ViewGroup) home.findViewById(R.id.home_grid), icon);
        return next(type);
    }
}
