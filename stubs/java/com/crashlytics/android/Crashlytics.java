package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash-report service (not served, and a remote service): the keys
 * and exceptions it is handed go to the device log under the tag "Crashlytics".
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static class Builder {
        public Crashlytics build() {
            return new Crashlytics();
        }
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    /**
     * Logged only, unlike Crashlytics's non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
