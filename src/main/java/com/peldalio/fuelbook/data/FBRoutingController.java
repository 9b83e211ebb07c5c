/*
 * Extends the directions client with a saved history of up to five origin and destination strings,
 * and puts the device's coordinates in place of the "Current Location" placeholder. Setting an
 * origin or destination records it in the history. The history is written as a JSON array to a
 * private preferences file and read back on construction. requestDirections turns null ends into
 * empty strings, swaps the placeholder for "lat,lon" text and then calls the inherited request.
 */
package com.peldalio.fuelbook.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.peldalio.fuelbook.activity.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.midario.khtoolbox.googlemaps.directions.DirectionsController;

public class FBRoutingController extends DirectionsController {
    public static final String CURRENT_LOCATION = "Current Location";

    private static final String PREFS_NAME = "RoutingController";

    private static final String PREVIOUS_ENTRIES = "previousEntries";
    private ArrayList<String> previousEntries;

    private Context context;

    public FBRoutingController(Context context) {
        super(context.getString(R.string.google_directions_api_key));
        setShouldRetrieveAlternateRoutes(true);
        // The context has to be stored before loadPreviousEntries runs, because reading
        // preferences goes through it.
        this.context = context;
        loadPreviousEntries();
    }

    // MARK: Previous entries

    public void addAddressToHistory(String addr) {
        if (previousEntries == null) {
            previousEntries = new ArrayList<String>();
        }

        // An address already in the list is not moved, so adding it again neither reorders the
        // list nor saves it; the placeholder is never stored.
        if (!previousEntries.contains(addr) && !addr.equals(CURRENT_LOCATION)) {
            previousEntries.add(0, addr);
            // Newest entries sit at index 0 and the oldest drop off the end: with [A,B,C,D,E],
            // adding F gives [F,A,B,C,D].
            while (previousEntries.size() > 5) {
                previousEntries.remove(previousEntries.size() -1);
            }

            savePreviousEntries();
        }
    }

    private void savePreviousEntries() {
        // Serialises with the gson instance inherited from the superclass.
        String history = gson.toJson(previousEntries.toArray());

        getPreferences().edit().putString(PREVIOUS_ENTRIES, history).apply();
    }

    private void loadPreviousEntries() {
        SharedPreferences prefs = getPreferences();
        String history = prefs.getString(PREVIOUS_ENTRIES, null);

        // When nothing is stored, the list stays null until something is added or the getter
        // creates it.
        if (history != null) {
            previousEntries = new ArrayList<String>();
            String[] entries = gson.fromJson(history, String[].class);
            previousEntries.addAll(Arrays.asList(entries));
        }
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes are what the next save
     * writes.
     */
    public List<String> getPreviousEntries() {
        if (previousEntries == null) {
            previousEntries = new ArrayList<String>();
        }
        return previousEntries;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // MARK: Route info methods

    @Override
    public void setDestination(String dest) {
        super.setDestination(dest);
        addAddressToHistory(dest);
    }

    @Override
    public void setOrigin(String origin) {
        super.setOrigin(origin);
        addAddressToHistory(origin);
    }

    public boolean hasRouteInfo() {
        return origin != null && origin.length() > 0 && destination != null && destination.length() > 0;
    }

    public void resetRouteInfo() {
        origin = null;
        destination = null;
    }

    public void requestDirections(Location currentLocation, DirectionsControllerDelegate delegate) {
        String from = origin;
        if (from == null) from = "";
        String to = destination;
        if (to == null) to = "";

        String currentLoc = "";
        if (currentLocation != null) {
            // Locale.ENGLISH keeps the decimal separator a period, and %f prints six decimals,
            // e.g. 40.712800,-74.006000. Without a location the placeholder becomes an empty
            // string.
            currentLoc = String.format(Locale.ENGLISH, "%f,%f", currentLocation.getLatitude(), currentLocation.getLongitude());
        }
        // The origin is checked first, so if both ends are the placeholder only the origin is
        // replaced.
        if (from.equalsIgnoreCase(CURRENT_LOCATION)) {
            from = currentLoc;
        } else if (to.equalsIgnoreCase(CURRENT_LOCATION)) {
            to = currentLoc;
        }

        super.requestDirections(from, to, delegate);

    }

}
