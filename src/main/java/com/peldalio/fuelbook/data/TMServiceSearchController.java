/*
 * Holds the state of a service dealer search and runs it against the server. Building the object
 * blocks while it loads the state list and the offered services from the server. After that, the
 * getters and setters keep the chosen state, city and services. The two find methods turn either a
 * position or a state/city/zip into a query URL, which search completes with the chosen services
 * and fetches on a background task. A successful result is stored in serviceLocations together
 * with the position it was searched from, so getServiceLocationsSortedByDistance can order it.
 * Each outcome reaches the delegate passed to the find call on the main thread.
 */
package com.peldalio.fuelbook.data;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.formasytems.fuelbook.WebRequestableContext;
import com.google.gson.Gson;
import com.peldalio.fuelbookshared.controller.StateController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMServiceLocation;
import com.peldalio.fuelbookshared.model.TMState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.midario.khtoolbox.webservices.KHHttpHandler;

/**
 * Service dealer search: the states and services to pick from (loaded from the server when built),
 * the picked state, city and services, and the dealers the server finds near a position or in a
 * city. Results, failures (no dealer found among them) and refreshed services go to the delegate
 * on the main thread.
 */
public class TMServiceSearchController {

    /**
     * Callbacks for a search screen. From this class, didFindServiceLocation only ever receives a
     * non-empty list, and searchRequestDidFailWithError receives one of the two messages below.
     */
    public interface TMServiceSearchControllerDelegate {
        void didFindServiceLocation(List<TMServiceLocation> serviceLocations);

        void searchRequestDidFailWithError(String error);

        void didRefreshServices(List<String> serviceList);
    }

    /**
     * Used when the request or its parsing yields nothing usable; NO_DEALER is used instead when
     * the server answers with an empty array.
     */
    private static final String SEARCH_FAILED = "The dealer search is not available right now. Please try again later.";
    private static final String NO_DEALER = "No dealer was found for this search.";

    private final Gson gson = new Gson();
    private final String baseURL;
    private StateController stateController;
    /**
     * This class replaces the list on each successful refresh rather than editing it in place.
     */
    private List<String> availableServices = new ArrayList<>();
    private TMState selectedState;
    private String city;
    private List<String> selectedServices = new ArrayList<>();
    /**
     * Holds the last successful result; a failed or empty search leaves both this and
     * searchLocation as they were.
     */
    private List<TMServiceLocation> serviceLocations = new ArrayList<>();
    /**
     * The position the last successful search was made from; null after a city search without a
     * location, which turns distance ordering off.
     */
    private Location searchLocation;
    private TMServiceSearchControllerDelegate delegate;

    /**
     * Makes blocking web calls, so it is built off the main thread.
     */
    public TMServiceSearchController(Context context) {
        // The context must implement WebRequestableContext, or this cast throws
        // ClassCastException.
        baseURL = ((WebRequestableContext) context).baseURL();
        // Runs before setDelegate can be called, so the first services refresh reaches no
        // delegate.
        refreshControllersFromWebService(context);
    }

    /**
     * Reloads the states and the services (blocking).
     */
    public void refreshControllersFromWebService(Context context) {
        stateController = TMWebService.getStateController(context, FuelbookApplicationType.NORMAL);
        // parse gives null for malformed JSON, and Gson gives null for a null or empty body;
        // either way the previous services stay and no callback fires.
        String[] services = parse(KHHttpHandler.getJson(baseURL + "TMServiceLocation/services.json"), String[].class);
        if (services != null) {
            availableServices = new ArrayList<>(Arrays.asList(services));
            if (delegate != null) {
                // Posted to the main looper because this method runs off it. The Runnable reads
                // availableServices when it runs, not when it is posted.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.didRefreshServices(availableServices);
                    }
                });
            }
        }
    }

    /**
     * Turns any Gson runtime failure, such as a syntax error, into null, so callers treat a bad
     * body the same as no body.
     */
    private <T> T parse(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Relies on the state controller loaded by the constructor or by the last refresh.
     */
    public ArrayList<TMState> getStates(StateController.StateType type) {
        return stateController.getStates(type);
    }

    public TMState getSelectedState() {
        return selectedState;
    }

    public void setSelectedState(TMState state) {
        selectedState = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public List<String> getAvailableServices() {
        return availableServices;
    }

    public List<String> getSelectedServices() {
        return selectedServices;
    }

    public void setSelectedServices(List<String> services) {
        selectedServices = services;
    }

    /**
     * For display: services A and B give "A, B". The query parameter in search joins them with a
     * bare comma instead.
     */
    public String selectedServicesAsString() {
        return TextUtils.join(", ", selectedServices);
    }

    /**
     * Assigns a fresh list instead of clearing, so a list passed earlier to setSelectedServices is
     * not emptied.
     */
    public void resetSearchParameters() {
        selectedState = null;
        city = null;
        selectedServices = new ArrayList<>();
    }

    public void setDelegate(TMServiceSearchControllerDelegate delegate) {
        this.delegate = delegate;
    }

    public List<TMServiceLocation> getServiceLocations() {
        return serviceLocations;
    }

    /**
     * Nearest first, measured from the position of the last search; in the server's order when it
     * had none.
     */
    public List<TMServiceLocation> getServiceLocationsSortedByDistance() {
        // Sorts a copy, so getServiceLocations keeps the server's order.
        List<TMServiceLocation> sorted = new ArrayList<>(serviceLocations);
        if (searchLocation != null) {
            Collections.sort(sorted, new Comparator<TMServiceLocation>() {
                @Override
                public int compare(TMServiceLocation a, TMServiceLocation b) {
                    // Compares distances in meters from searchLocation; dealers 1200 m and 850 m
                    // away are ordered with the 850 m one first.
                    return Float.compare(distanceTo(a), distanceTo(b));
                }
            });
        }
        return sorted;
    }

    private float distanceTo(TMServiceLocation location) {
        float[] meters = new float[1];
        // Writes the great-circle distance into meters[0]. Only reached while searchLocation is
        // non-null.
        Location.distanceBetween(searchLocation.getLatitude(), searchLocation.getLongitude(),
                location.getGeoLocation().getLatitude(), location.getGeoLocation().getLongitude(), meters);
        return meters[0];
    }

    public void findDealerLocationsNearLocation(Location location, TMServiceSearchControllerDelegate delegate) {
        // The coordinates become lat and lon query parameters, and the same location becomes the
        // sort origin if the search succeeds.
        search(location, Uri.parse(baseURL + "TMServiceLocation/index.json").buildUpon()
                .appendQueryParameter("lat", Double.toString(location.getLatitude()))
                .appendQueryParameter("lon", Double.toString(location.getLongitude())), delegate);
    }

    /**
     * The location, when there is one, only orders the results; city and zip may be null.
     */
    public void findDealerLocationsNearCityStateZip(Location location, String state, String city, String zip, TMServiceSearchControllerDelegate delegate) {
        Uri.Builder url = Uri.parse(baseURL + "TMServiceLocation/index.json").buildUpon().appendQueryParameter("state", state);
        if (city != null) url.appendQueryParameter("city", city);
        if (zip != null) url.appendQueryParameter("zip", zip);
        search(location, url, delegate);
    }

    private void search(final Location location, final Uri.Builder url, final TMServiceSearchControllerDelegate delegate) {
        // Appended here so both find methods carry the services. An empty selection sends no
        // parameter at all; two services A and B give services=A,B, encoded by the builder.
        if (!selectedServices.isEmpty()) {
            url.appendQueryParameter("services", TextUtils.join(",", selectedServices));
        }
        // The request and parsing run in doInBackground off the main thread; onPostExecute runs on
        // the main thread, where the fields are written.
        new AsyncTask<Void, Void, TMServiceLocation[]>() {
            @Override
            protected TMServiceLocation[] doInBackground(Void... voids) {
                return parse(KHHttpHandler.getJson(url.build().toString()), TMServiceLocation[].class);
            }

            @Override
            protected void onPostExecute(TMServiceLocation[] found) {
                if (found == null) {
                    delegate.searchRequestDidFailWithError(SEARCH_FAILED);
                } else if (found.length == 0) {
                    delegate.searchRequestDidFailWithError(NO_DEALER);
                } else {
                    // The fields change only on success, and the location is stored together with
                    // the results so that sorting matches them.
                    searchLocation = location;
                    serviceLocations = new ArrayList<>(Arrays.asList(found));
                    delegate.didFindServiceLocation(serviceLocations);
                }
            }
        }.execute();
    }
}
