/*
 * Provides a bindable Android service base that builds the portal's request URL and reports
 * device, app and locale facts to the subclasses that send requests. onCreate must run first: it
 * reads the portal directory from resources and creates the binder that onBind hands to clients.
 * The binder's getService gives a client in the same process this same instance. The request
 * methods for each verb do nothing here and are meant to be overridden. The info getters query the
 * system afresh on every call and keep no state.
 */
package net.midario.khtoolbox.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;
import java.util.TimeZone;

import net.midario.khtoolbox.R;
import net.midario.khtoolbox.webservices.KHInternetResponseListener;

public abstract class KHBaseInternetService extends Service {

    /**
     * Static and taken from this class, so log lines from subclasses also carry this class's
     * simple name.
     */
    protected static String TAG = KHBaseInternetService.class.getSimpleName();

    /**
     * Kinds of response a request can ask for, each paired with the file suffix that getExtension
     * returns.
     */
    public static enum KHInternetRequestType {
        JSON(".json"),
        XML(".xml"),
        STRING(""),
        HTML(".html");

        private String extension;
        KHInternetRequestType(String anExtension) { extension = anExtension; }
        public String getExtension() { return extension; }
    }

    /**
     * PORTAL_DIRECTORY is read from resources in onCreate, once the service has its context.
     */
    protected String BASE_URL = "https://www.portal-host.example/khloud", PORTAL_DIRECTORY, ACTION_SUFFIX = "/ra";


    /**
     * Joins the base URL, portal directory and action suffix, then a trailing slash, so an entity
     * name can be appended directly. Before onCreate has run the directory is null, and string
     * concatenation puts the text null in its place.
     */
    public String getFullBaseURL() { return this.BASE_URL + this.PORTAL_DIRECTORY + this.ACTION_SUFFIX + "/"; }

    @Override
    public void onCreate() {

        Log.d(TAG, "onCreate");
        PORTAL_DIRECTORY = getString(R.string.portal_directory);

        // onBind returns this field as it stands, so the binder must exist before any client
        // binds; Android calls onCreate before onBind.
        binder = new KHBaseInternetServiceBinder();

    }

    public IBinder binder;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

        return binder;
    }

    public class KHBaseInternetServiceBinder extends Binder {

        /**
         * Returns the enclosing service instance, so a bound client in the same process can call
         * its methods directly.
         */
        public KHBaseInternetService getService() {
            return KHBaseInternetService.this;
        }

    }

    public String getDeviceIdentifier() {
        return getAndroidDeviceID();
    }

    public String getWiFiMacAddress() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String mac = wm.getConnectionInfo().getMacAddress();

        return mac;
    }

    public Point screenDimensionsInPixels() {

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point p = new Point();
        // getSize fills the point with the default display's width in x and height in y, in
        // pixels.
        display.getSize(p);
        return p;

    }

    protected String getBuildNumber() {

        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            // The int versionCode is returned as its decimal text, so 34 becomes "34"; a failed
            // package lookup returns a placeholder instead.
            return pi.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "N/A?";
        }

    }

    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;

        // SDK level N and release name R give N(R).
        return sdkVersion + "(" + release + ")";

    }

    public String getLanguages() {
        // Only the default locale's language code is reported, wrapped in parentheses, e.g. (en).
        return "(" + Locale.getDefault().getLanguage() + ")";
    }


    public String getPackageIdentifier() {

        return this.getApplication().getPackageName();

    }

    public String getAppVersionString() {

        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
            int buildNumber = info.versionCode;
            String version = info.versionName;

            // Version name followed by the build number in parentheses, so name V and code 34 give
            // V(34); a failed lookup gives a different placeholder than getBuildNumber does.
            return version + "(" + buildNumber + ")";

        } catch (PackageManager.NameNotFoundException e) {
            return "na";
        }


    }

    public String getAndroidDeviceID() {

        String androidID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return androidID;
    }

    public int getScreenWidthInPixels() {
        // Each of the width and height getters queries the display again rather than caching, so
        // two separate calls can disagree if the display changes between them.
        Point screenDim = screenDimensionsInPixels();
        return screenDim.x;
    }

    public int getScreenHeightinPixels() {
        Point screenDim = screenDimensionsInPixels();
        return screenDim.y;

    }

    public String getCurrentTimeZoneString() {

        TimeZone timeZone = TimeZone.getDefault();
        // The short, non-daylight display name, a dash, then the zone ID, e.g.
        // PST-America/Los_Angeles for a Pacific default zone in an English locale.
        String currentTimeZone = timeZone.getDisplayName(false, // isDaylight
                TimeZone.SHORT) // style
                + "-" + timeZone.getID();

        return currentTimeZone;

    }


    /**
     * Does nothing in this class; a subclass supplies the GET request and reports through the
     * listener. The post, put, delete, show and batch methods below follow the same pattern.
     */
    public void getRequestOfTypeForEntity(KHInternetRequestType requestType, String entityName, KHInternetResponseListener responseListener, Location currentLocation) {
        // OVERRIDE ME


    }

    public void postRequestOfTypeForEntityWithDataAndCallback(KHInternetRequestType requestType, String entityName, Object data, KHInternetResponseListener responseListener, Location currentLocation) {
        // OVERRIDE ME


    }

    public void putRequestOfTypeForEntityWithData(KHInternetRequestType requestType, String entityName, Object data, KHInternetResponseListener responseListener, Location currentLocation) {
        // OVERRIDE ME


    }

    public void deleteRequestOfTypeForEntityWithId(KHInternetRequestType requestType, String entityName, int entityID, Location currentLocation) {
        // OVERRIDE ME

    }

    public void showRequestOfTypeForEntityWithId(KHInternetRequestType requestType, String entityName, int entityID, Location currentLocation) {
        // OVERRIDE ME

    }

    public void batchRequestOfTypeForEntityWithIndex(KHInternetRequestType requestType, String entityName, int pageIndex) {
        // OVERRIDE ME

    }

    public String getAppPrefix() {

        // Subclasses return their own prefix; this text only reminds them that the method must be
        // overridden.
        return "OVER RIDE ME IN KHBaseInternetService subclass for project";

    }

}
