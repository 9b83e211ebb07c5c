/*
 * Holds process-wide state for the consumer app and answers the WebRequestableContext questions
 * that every activity forwards here. The constructor publishes the instance, and onCreate starts a
 * background task that loads the server's app record through TMAppConfiguration. Controllers, the
 * selected location and an animation flag sit in static fields that screens set and read. They
 * last until the process ends and start out null or false in a new process. Build settings come
 * from resources, while the first-time flag, discount code and token come from shared preferences.
 */
package com.peldalio.fuelbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.formasytems.fuelbook.WebRequestableContext;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FBRoutingController;
import com.peldalio.fuelbook.data.FuelbookInternalConstants;
import com.peldalio.fuelbook.data.TMAppConfiguration;
import com.peldalio.fuelbook.data.TMServiceSearchController;
import com.peldalio.fuelbookshared.controller.FuelPriceSearchController;
import com.peldalio.fuelbookshared.controller.LiveMarketController;
import com.peldalio.fuelbookshared.model.TMPrice;

import net.midario.khtoolbox.application.KHApplicationBase;

/**
 * The consumer app: the settings every web request sends, and the controllers and choices the
 * screens hand each other, kept for the life of the process.
 */
public class FuelbookApp extends KHApplicationBase implements WebRequestableContext {

    /**
     * Card numbers of the savings card start with this.
     */
    private static final String FLEET_ONE_PREFIX = "708304";
    /**
     * Preference key whose absence means a first-time user.
     */
    private static final String FIRST_TIME_USER = "FirstTimeUser";

    /**
     * Assigned in the constructor, so it is set as soon as the application object exists, before
     * onCreate.
     */
    public static FuelbookApp instance;

    private static FuelPriceSearchController searchController;
    private static TMServiceSearchController serviceSearchController;
    private static FBRoutingController routingController;
    private static LiveMarketController liveMarketController;
    private static TMPrice selectedLocation;
    private static boolean disableFragmentTransitionAnimations;

    public FuelbookApp() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The app's own settings from the server (welcome image, support e-mail), off the main thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Runs on a background thread because load makes a blocking web call; until it
                // finishes, TMAppConfiguration's getters return null.
                TMAppConfiguration.load(FuelbookApp.this);
                return null;
            }
        }.execute();
    }

    /**
     * Null until a screen calls the matching setter; the same holds for every controller getter
     * below.
     */
    public static FuelPriceSearchController getSearchController() {
        return searchController;
    }

    public static void setSearchController(FuelPriceSearchController controller) {
        searchController = controller;
    }

    public static TMServiceSearchController getServiceSearchController() {
        return serviceSearchController;
    }

    public static void setServiceSearchController(TMServiceSearchController controller) {
        serviceSearchController = controller;
    }

    public static FBRoutingController getRoutingController() {
        return routingController;
    }

    public static void setRoutingController(FBRoutingController controller) {
        routingController = controller;
    }

    public static LiveMarketController getLiveMarketController() {
        return liveMarketController;
    }

    public static void setLiveMarketController(LiveMarketController controller) {
        liveMarketController = controller;
    }

    public static void setSelectedLocation(TMPrice location) {
        selectedLocation = location;
    }

    public static boolean isDisableFragmentTransitionAnimations() {
        return disableFragmentTransitionAnimations;
    }

    public static void setDisableFragmentTransitionAnimations(boolean disable) {
        disableFragmentTransitionAnimations = disable;
    }

    public static String getFleetOnePrefix() {
        return FLEET_ONE_PREFIX;
    }

    /**
     * True until setFirstTimeUser has been called on this device.
     */
    public static boolean isFirstTimeUser(Context context) {
        // Defaults to true, so a fresh install or cleared app data counts as a first-time user.
        return prefs(context).getBoolean(FIRST_TIME_USER, true);
    }

    public static void setFirstTimeUser(Context context) {
        // Only ever stores false; this class has no call that sets the flag back to true.
        prefs(context).edit().putBoolean(FIRST_TIME_USER, false).apply();
    }

    public static void showUnreachableDialog(Context context, int titleResource, int messageResource) {
        // The context has to be able to host a dialog, such as an activity; OK only dismisses it.
        new AlertDialog.Builder(context)
                .setTitle(titleResource)
                .setMessage(messageResource)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FuelbookInternalConstants.FUELBOOK_SHARED_PREFERENCES, MODE_PRIVATE);
    }

    // WebRequestableContext: the build's settings and the stored discount code

    @Override
    public boolean isWhiteLabel() {
        // Read from resources rather than decided at runtime, so each resource set can give a
        // different answer with the same code.
        return getResources().getBoolean(R.bool.is_white_label);
    }

    @Override
    public boolean shouldDisplayAllTabs() {
        return getResources().getBoolean(R.bool.should_display_all_tabs);
    }

    @Override
    public String apiKey() {
        // Sent with every request; appAPIKey below is the extra key a white-label build also
        // sends.
        return getString(R.string.api_key);
    }

    @Override
    public String baseURL() {
        return getString(R.string.url_base);
    }

    @Override
    public String appAPIKey() {
        return getString(R.string.app_api_key);
    }

    @Override
    public String getDiscountFuelCode() {
        // Gives an empty string when no code is stored, whereas getDiscountToken gives null when
        // no token is stored.
        return prefs(this).getString(FuelbookInternalConstants.DISCOUNT_PROGRAM, "");
    }

    @Override
    public String getDiscountToken() {
        return prefs(this).getString(FuelbookInternalConstants.DISCOUNT_TOKEN, null);
    }
}
