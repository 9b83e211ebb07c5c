/*
 * Timber tree that sends warnings, errors and asserts to Crashlytics as non-fatal reports, with
 * priority, tag and message attached as custom keys. Verbose, debug and info entries are dropped.
 */
package net.midario.thunderkhloud.lightning.crashlytics;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

public class CrashlyticsTimberTree extends Timber.Tree {

    private static final String CRASHLYTICS_KEY_PRIORITY = "priority";
    private static final String CRASHLYTICS_KEY_TAG = "tag";
    private static final String CRASHLYTICS_KEY_MESSAGE = "message";

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
        } else {

            // The keys are overwritten on each call, so they hold the values of the most recent
            // logged entry.
            Crashlytics.setInt(CRASHLYTICS_KEY_PRIORITY, priority);
            Crashlytics.setString(CRASHLYTICS_KEY_TAG, tag);
            Crashlytics.setString(CRASHLYTICS_KEY_MESSAGE, message);

            if (t == null) {
                // Without a throwable, the message is wrapped in a new Exception so it is still
                // reported, with a stack trace that starts here.
                Crashlytics.logException(new Exception(message));
            } else {
                Crashlytics.logException(t);
            }
        }
    }
}
