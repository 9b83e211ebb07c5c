/*
 * Gives every screen shared helpers: fine-location permission and location-services checks with
 * their prompts, a stored flag for whether the welcome image has been seen, phone checks and
 * alerts, and the WebRequestableContext methods. The request settings are not held here. Each of
 * those methods casts getApplication() to WebRequestableContext and forwards to it, so every
 * activity answers with the application's values. The welcome state lives in the same shared
 * preferences file that TMAppConfiguration.load writes when the welcome URL changes.
 */
package com.peldalio.fuelbook;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.formasytems.fuelbook.WebRequestableContext;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FuelbookInternalConstants;
import com.peldalio.fuelbook.data.TMAppConfiguration;

import net.midario.thunderkhloud.lightning.KHBaseActivity;

/**
 * Base of the app's screens: location permission and settings prompts, the welcome image state,
 * phone checks, and the request settings of the app (FuelbookApp).
 */
public class FBBaseActivity extends KHBaseActivity implements WebRequestableContext {

    public static final String TAG = "Fuelbook";

    /**
     * requestLocationPermissions asks with this code; LocationAwareActivity answers it.
     */
    protected static final int LOCATION_PERMISSION_REQUEST = 42;

    protected LocationManager mLocationManager;

    // Location permission and services

    public boolean hasLocationPermissions() {
        // Only fine location counts, so a grant of coarse location alone returns false.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean locationServicesAreEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is enabled, so a device with just one
        // of them on still counts as enabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Offers the location settings while location services are off.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Location services are off")
                .setMessage("Turn on location services to find fuel stops near you.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location source settings screen; nothing here checks
                        // what the user does there.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public boolean shouldShowLocationPermissionsRationale() {
        // Android answers true after an earlier denial that did not choose "don't ask again",
        // which is when a rationale is meant to be shown.
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Tells why the location is needed, then asks for it again.
     */
    public void alertRequireLocationPermissions() {
        new AlertDialog.Builder(this)
                .setTitle("Location needed")
                .setMessage("Fuel prices, parking and dealers near you need your location.")
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks again only on OK; Cancel just closes the dialog and leaves the
                        // permission ungranted.
                        requestLocationPermissions();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void requestLocationPermissions() {
        // The answer comes back through onRequestPermissionsResult carrying
        // LOCATION_PERMISSION_REQUEST as its request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
    }

    // Welcome image (its URL is stored by TMAppConfiguration)

    public boolean userHasSeenWelcomeImage() {
        // Defaults to false, so a user with no stored flag is treated as not having seen the
        // image.
        return prefs().getBoolean(FuelbookInternalConstants.DID_SEE_WELCOME, false);
    }

    public String welcomeImageURL() {
        // Returns an empty string, not null, when no URL has been stored yet.
        return prefs().getString(FuelbookInternalConstants.WELCOME_URL, "");
    }

    public void updateUserHasSeenWelcomeImage(boolean seen) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a following userHasSeenWelcomeImage already sees the new value.
        prefs().edit().putBoolean(FuelbookInternalConstants.DID_SEE_WELCOME, seen).apply();
    }

    private SharedPreferences prefs() {
        // The same private file FuelbookApp and TMAppConfiguration use, so welcome, first-time and
        // discount values are shared across them.
        return getSharedPreferences(FuelbookInternalConstants.FUELBOOK_SHARED_PREFERENCES, MODE_PRIVATE);
    }

    // Phone

    public boolean hasPhoneAbility() {
        // Lets callers choose between dialing and alertNoPhone on devices without telephony.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public void alertNoPhone() {
        alertWithTitleAndMessage("No phone", "This device can't make phone calls.");
    }

    public void alertWithTitleAndMessage(String title, String message) {
        // Reuses the base class's error alert, so plain messages appear in the same dialog as
        // errors.
        displayErrorAlertWithTitleAndMessage(title, message);
    }

    public String quickDialDirectoryTitle() {
        // Null until TMAppConfiguration.load has stored the server's app record.
        return TMAppConfiguration.directoryTitle();
    }

    /**
     * The PFJ white label's build (mvn -Ppfj).
     */
    public boolean isPFJWhiteLabel() {
        return getResources().getBoolean(R.bool.is_pfj_white_label);
    }

    // WebRequestableContext: the application's settings

    private WebRequestableContext app() {
        // The cast throws ClassCastException if the application class does not implement
        // WebRequestableContext.
        return (WebRequestableContext) getApplication();
    }

    @Override
    public boolean isWhiteLabel() {
        return app().isWhiteLabel();
    }

    @Override
    public boolean shouldDisplayAllTabs() {
        return app().shouldDisplayAllTabs();
    }

    @Override
    public String apiKey() {
        return app().apiKey();
    }

    @Override
    public String baseURL() {
        return app().baseURL();
    }

    @Override
    public String appAPIKey() {
        return app().appAPIKey();
    }

    @Override
    public String getDiscountFuelCode() {
        return app().getDiscountFuelCode();
    }

    @Override
    public String getDiscountToken() {
        return app().getDiscountToken();
    }
}
