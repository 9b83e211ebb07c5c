/*
 * Android Application base that gives the KHLoud sync layer device, app and locale details,
 * per-entity last-sync times and a device token, and counts activity starts and stops to tell
 * whether the app is in the foreground. The constructor publishes the instance in a static field.
 * onCreate registers this object for activity lifecycle callbacks and caches the screen size in
 * density-independent units. Sync times and the token are read from the private SharedPreferences
 * file named after the package. Push requests go to a KHSingleEntityPushTask built with this
 * object as its context.
 */
package net.midario.khtoolbox.application;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.midario.khtoolbox.R;
import net.midario.khtoolbox.webservices.khloud.KHLoudSingleEntityRequestController;
import net.midario.khtoolbox.webservices.khloud.KHLoudSyncableContext;
import net.midario.khtoolbox.webservices.khloud.KHLoudSyncableEntity;
import net.midario.khtoolbox.webservices.khloud.KHSingleEntityPushTask;
import net.midario.khtoolbox.webservices.requests.KHRequestBuilder;

public class KHApplicationBase extends Application implements KHLoudSyncableContext, Application.ActivityLifecycleCallbacks {

    /**
     * Set by the constructor, so it stays null until the Application object is built, and any
     * later instance overwrites it.
     */
    public static KHApplicationBase sharedInstance;

    private float density;
    private float displayWidth;
    private float displayHeight;

    public static String LAST_SYNCED_KEY = "last_synced";
    public static String TOKEN_KEY = "device_token";
    /**
     * Default that getLastUpdatedForKHSyncableEntityWithName returns when no time has been stored
     * for an entity, so a caller can tell "never synced" from a stored value.
     */
    protected static long NO_EXISTING_PREF_VALUE_KEY = -42;
    /**
     * Running totals kept by the lifecycle callbacks; neither is ever reset, and only their
     * difference matters to isApplicationInForeground.
     */
    private int started = 0;
    private int stopped = 0;

    public KHApplicationBase() {
        sharedInstance = this;
    }

    public static KHApplicationBase getSharedApplication() {
        return sharedInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering before any activity starts lets the counters see every start and stop;
        // activities started before registration would be missed.
        registerActivityLifecycleCallbacks(this);
        // get screen display characteristics
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        this.density = metrics.density;
        // Pixels divided by density gives dp, e.g. 1080 px at density 3.0 gives 360 dp; both sizes
        // stay 0 until onCreate runs.
        this.displayWidth = metrics.widthPixels / this.density;
        this.displayHeight = metrics.heightPixels / this.density;
    }

    public float dislayWidthDP() {
        return this.displayWidth;
    }
    public float getDisplayHeightDP() {
        return this.displayHeight;
    }
    public float density() {
        return this.density;
    }

    /**
     * Reads the same string resource as getAppPrefix.
     */
    public String getPrefixString() {
        return this.getString(R.string.app_prefix);
    }

    @Override
    public String getAppPrefixForKHRequestHeaderKeys() {
        return this.getAppPrefix();
    }

    @Override
    public String getBaseModelPackage() {
        return this.getString(R.string.base_model_package_name);
    }

    @Override
    public long getLastUpdatedForKHSyncableEntityWithName(String entityName) {
        // Uses the same preferences file and key that setLastUpdatedForKHSyncableEntityWithName
        // writes, so the two methods round-trip a value per entity.
        long lastSynced =  this.getSharedPreferences(getPackageName(), MODE_PRIVATE).getLong(this.getLastSyncedKeyForEntityWitName(entityName), NO_EXISTING_PREF_VALUE_KEY);
        return lastSynced;
    }

    /**
     * Create the key used to save and retrieve the last time a given model was synced.
     * @param entityName The name of the model we are getting the lstSyncTime for.
     * @return A key to save and retrieve from Shared Prefs.
     */
    protected String getLastSyncedKeyForEntityWitName(String entityName) {
        // For example, base package "a.model" and entity "Post" give "a.model.Post.last_synced".
        return this.getBaseModelPackage() + "." + entityName + "." + LAST_SYNCED_KEY;
    }

    @Override
    public void setLastUpdatedForKHSyncableEntityWithName(String entityName, long lastUpdated) {
        // commit() writes synchronously, so a read made right after this call returns the new
        // value.
        this.getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putLong(this.getLastSyncedKeyForEntityWitName(entityName), lastUpdated).commit();
    }

    @Override
    public String getBaseKHLoudRequestURL() {
        return this.getString(R.string.base_khloud_request_url);
    }

    @Override
    public String getLanguages() {
        // Only the language code is sent, in parentheses, e.g. "(en)".
        return "(" + Locale.getDefault().getLanguage() + ")" ;
    }

    @Override
    public String getPackageIdentifier() {
        return this.getPackageName();
    }

    @Override
    public String getAndroidVersion() {
        return "" + Build.VERSION.SDK_INT;
    }

    @Override
    public String getAppVersionString() {
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // versionName "1.2" with versionCode 7 gives "1.2(7)"; if the package cannot be found,
            // "na" is returned.
            return pInfo.versionName + "(" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "na";
        }
    }

    @Override
    public String getDeviceIdentifier() {
        return this.getAndroidDeviceID();
    }

    @Override
    public String getCurrentTimeZoneString() {
        TimeZone tz = TimeZone.getDefault();
        String tzFull = tz.getDisplayName(false, TimeZone.SHORT);
        String tzAbbrev =tz.getID();
        // Joins the short display name and the zone ID with a hyphen, e.g. "CET-Europe/Paris".
        return tzFull + "-" + tzAbbrev;
    }

    @Override
    public String getDeviceKHRequestToken() {
        String token = "";
        // The key is the package name followed by ".device_token"; an empty string comes back when
        // no token is stored.
        String key = this.getPackageName() + "." + TOKEN_KEY;
        token = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE).getString(key, "");
        return token;
    }

    public String getAndroidDeviceID() {
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAppPrefix() {
        return this.getString(R.string.app_prefix);
    }

    @Override
    public void makePushRequestForSyncableEntityWithRequestProtocolAndCallback(KHLoudSyncableEntity entity, KHRequestBuilder.RequestProtocol requestProtocol, KHLoudSingleEntityRequestController.KHLoudSingleEntityRequestListener requestListener) {
        KHSingleEntityPushTask task = new KHSingleEntityPushTask(this, entity, requestProtocol, requestListener);
        // The task gets this object as its context plus the entity, protocol and listener, and
        // runs with no execute arguments.
        task.execute((Void[]) null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("KHBaseApp", "onActivityResumed callback");
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d("KHBaseApp", "onActivityStopped callback");
        // With one activity open the counts are 1 and 0, so the app reads as foreground; after
        // that activity stops they are 1 and 1, which reads as background.
        this.stopped++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public boolean isApplicationInForeground() {
        // Reports foreground only while more starts than stops have been counted by the lifecycle
        // callbacks.
        return this.started > this.stopped;
    }

    @Override
    public int getBatchSizeForEntity(String baseEntityName) {
        // Gives the same batch size of 15 for every entity name; a subclass can override this.
        return 15;
    }

    @Override
    public Location getLastKnownLocation() {
        // No location is provided here.
        return null;
    }

    @Override
    public HashMap<String, String> getOptionalDefaultKHRequestHeaders() {
        // Returns null rather than an empty map.
        return null;
    }
}
