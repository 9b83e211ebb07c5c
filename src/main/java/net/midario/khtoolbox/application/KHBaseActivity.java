package net.midario.khtoolbox.application;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import net.midario.khtoolbox.R;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The toolbox's activity base: the lightning activity base, plus the device and app values that
 * KHRequestBuilder sends as headers, given as KHApplicationBase gives them.
 */
public class KHBaseActivity extends net.midario.thunderkhloud.lightning.KHBaseActivity {

    public String getAppPrefix() {
        return getString(R.string.app_prefix);
    }

    /**
     * None by default; an activity that tracks the position overrides it.
     */
    public Location getLastKnownLocation() {
        return null;
    }

    public String getLanguages() {
        // Only the language code in parentheses, e.g. "(en)"; the country is left out.
        return "(" + Locale.getDefault().getLanguage() + ")";
    }

    public String getPackageIdentifier() {
        return getPackageName();
    }

    public String getAndroidVersion() {
        // The API level number as text, not the release name.
        return "" + Build.VERSION.SDK_INT;
    }

    public String getAppVersionString() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version name, then the version code in parentheses, e.g. "2.1(45)".
            return pInfo.versionName + "(" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // "na" when the lookup fails, so this header value never throws.
            return "na";
        }
    }

    public String getDeviceIdentifier() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getCurrentTimeZoneString() {
        TimeZone tz = TimeZone.getDefault();
        // The short standard-time name, even during daylight time, then the zone id, e.g.
        // "CST-America/Chicago".
        return tz.getDisplayName(false, TimeZone.SHORT) + "-" + tz.getID();
    }
}
