/*
 * Talks to a REST web service. Each public static method builds a URL from the configured base URL
 * and a model class name, assembles the common request headers, and calls KHHttpHandler for a GET,
 * POST, PUT or DELETE. It then turns the JSON reply into model objects. Request settings such as
 * API keys, base URL, white-label flag, stored discount code and token come from a Context that
 * implements WebRequestableContext. List searches add filter headers for chains, states, highways,
 * services and route to the common headers before the request. JSON errors are caught rather than
 * thrown: lists come back empty with bad elements skipped, single objects come back as null or as
 * a model built from null JSON, and announcement and coupon hits send their request on a new
 * thread after headers are built on the caller's thread.
 */
package com.peldalio.fuelbookshared.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.peldalio.fuelbookshared.R;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMAnnouncement;
import com.peldalio.fuelbookshared.model.TMApp;
import com.peldalio.fuelbookshared.model.TMCardForm;
import com.peldalio.fuelbookshared.model.TMChain;
import com.peldalio.fuelbookshared.model.TMCoupon;
import com.peldalio.fuelbookshared.model.TMDirectoryEntry;
import com.peldalio.fuelbookshared.model.TMDiscountProgram;
import com.peldalio.fuelbookshared.model.TMFuelCodeUserForm;
import com.peldalio.fuelbookshared.model.TMFuelPrice;
import com.peldalio.fuelbookshared.model.TMHighway;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMMarketCategory;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.peldalio.fuelbookshared.model.TMService;
import com.peldalio.fuelbookshared.model.TMState;
import com.peldalio.fuelbookshared.model.TMTrucker;
import com.formasytems.fuelbook.WebRequestableContext;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.midario.khtoolbox.webservices.KHHttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Instances are short-lived: every static entry point constructs one from its Context, uses it for
 * a single request and then drops it, so no state carries over from one call to the next.
 */
public class TMWebService {
	private static final String TAG = "TMWebService";
    private static final String ANDROID = "android";

    @Deprecated
    private static final String SERVICES_LIST = "/services.json";
    /**
     * Path suffixes that start with a slash are appended to a model class's simple name to form a
     * resource, so this one after TMLocation gives TMLocation/stateProvinces, which the URL
     * builder then ends with .json.
     */
    private static final String STATE_PROVINCE_LIST = "/stateProvinces";
    private static final String HIGHWAYS_LIST = "/highways";
    private static final String PARKING = "/parking";
    private static final String SERVICE_LIST_OBJECTS = "/serviceObjects";
    private static final String INDEX = "/index";
    /**
     * Used as a whole resource name rather than as a suffix, so the directory request goes to
     * TMDirectoryEntry.json with no index segment.
     */
    private static final String TMDIRECTORY_ENTRY_INDEX = "TMDirectoryEntry";
    private static final String POWER_SEARCH = "/powerSearch";
    private static final String PASSWORD_RESET = "/passwordReset.json";
    private static final String LOGIN_TRUCKER = "/login.json";
    private static final String CREATE_TRUCKER = "/savingsSetup.json";
    private static final String LOCATIONS_TO_MANAGE = "/locationsToManage.json";
    private static final String CREATE_COUPON = "/create.json";
    private static final String TMCARD_FORM = "TMCardForm";
    /**
     * Starts with a slash and is passed as the resource itself, so when the base URL already
     * contains a slash the show request becomes the base, then /TMApp/me, then .json.
     */
    private static final String TMAPP_SHOW = "/TMApp/me";

    /**
     * Default format suffix, appended by the URL builder after the resource and the optional item
     * ID; most callers also pass it explicitly.
     */
    private static final String JSON_OBJECT = ".json";
    private static final String ROAD_SQUAD = "roadSquad";
    /**
     * Sent as the udid header whenever no identifier is stored under STORED_UUID in the
     * preferences named UUID_PREFS, and also when no Context is available.
     */
    private static final String DEFAULT_UUID = "default uuid";
    private static final String STORED_UUID = "tmwebservice.uuid";
    private static final String UUID_PREFS = "com.peldalio.fuelbookshared.controller.tmwebservice.uuid";


    // for check-in hit
    private static final String CHECK_IN = "TMTrucker/checkin2";

    /**
     * Copied from the WebRequestableContext once, in the constructor; because each static entry
     * point builds a new instance, every request reads the context's current values.
     */
    private String apiKey;
    private String baseURL;
    /**
     * When true, getHeaderWithApiKey also sends appApiKey under the app-apikey header.
     */
    private boolean isWhiteLabel;
    private String appApiKey;
    /**
     * Stored discount fuel code, sent as the code header on every request unless it is the empty
     * string; callers that put their own code into the headers afterwards replace it.
     */
    private String fuelCode;
    /**
     * Sent under the token header only when it is non-null; unlike the fuel code, an empty string
     * is still sent.
     */
    private String discountToken;

    // unused legacy
    private String waURL;

    public TMWebService(HashMap<String, String> headers) {
    }

    /**
     * Reads all request settings from the context, which must implement WebRequestableContext; any
     * other Context type makes the cast throw ClassCastException.
     */
    public TMWebService(Context context) {
        setPropertiesFromContext(context);
    }

    /**
     * A null context passes the cast, and the null check then skips the copy, leaving every string
     * field null and isWhiteLabel false.
     */
    private void setPropertiesFromContext(Context context) {
        final WebRequestableContext webRequestableContext = (WebRequestableContext) context;
        if (webRequestableContext != null) {
            apiKey = webRequestableContext.apiKey();
            baseURL = webRequestableContext.baseURL();
            isWhiteLabel = webRequestableContext.isWhiteLabel();
            appApiKey = webRequestableContext.appAPIKey();
            fuelCode = webRequestableContext.getDiscountFuelCode();
            discountToken = webRequestableContext.getDiscountToken();
        }
    }

    private String getApiKey() {
        return apiKey;
    }

    private String getBaseURL() {
        return baseURL;
    }

    private boolean isWhiteLabel() {
        return isWhiteLabel;
    }

    private String getAppApiKey() {
        return appApiKey;
    }

    private String getDiscountFuelCode() {
        return fuelCode;
    }

    /**
     * Builds base + resource, then "/" + itemID when an ID is given, then the format. A slash goes
     * before the resource only when the base URL has no slash anywhere; otherwise the resource is
     * appended directly. For example, base B/, resource TMLocation, ID 42 and format .json give
     * B/TMLocation/42.json. Base B gives the same result through the inserted slash. A null format
     * falls back to .json, and a null itemID adds no segment. The base URL must already be set,
     * which only the Context constructor does.
     */
    private String getURLForResourceWithFormatAndIDAsRest(String resource, String format, String itemID) {

        String baseURL = getBaseURL();
        String urlString = null;

        if (baseURL.contains("/"))
            urlString = baseURL + resource;
        else
            urlString = baseURL + "/" + resource;

        if (itemID != null) {
            urlString += "/" + itemID;
        }

        if (format == null) {
            urlString += JSON_OBJECT;
        } else {
            urlString += format;
        }

        return urlString;
    }

    /**
     * Nearby fuel prices: sends the given point as lat and lon plus nearBy=true and requests
     * TMFuelPrice/index.json. Each parsed item is then built with the same coordinates.
     */
    public static ArrayList<TMPrice> getFuelPrices(Context context, double latitude, double longitude,
                                                   String webServicePath, FuelbookApplicationType applicationType) {
        TMWebService tmwService = new TMWebService(context);

        // The explicit coordinates passed here stop the header builder from looking up the
        // device's last known location.
        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, applicationType, latitude, longitude);
        headers.put(HeaderKey.NEARBY.keyValue(context.getString(R.string.app_prefix)), "true");

        return tmwService.parseFuelPricesWithCoordinates(headers, latitude, longitude, INDEX);
    }

    /**
     * Power search with filters but no explicit point. The header builder therefore falls back to
     * the device's last known location, if one exists, and the results from
     * TMFuelPrice/powerSearch.json are built without reference coordinates.
     */
    public static ArrayList<TMPrice> getFuelPrices(Context context, ArrayList<TMChain> chains,
                                                   ArrayList<TMState> states,
                                                   ArrayList<TMHighway> highways,
                                                   ArrayList<TMService> services,
                                                   List<LatLng> route,
                                                   String webServicePath,
                                                   FuelbookApplicationType applicationType) {
        TMWebService tmwService = new TMWebService(context);

        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, applicationType);

        String appPrefix = context.getString(R.string.app_prefix);
        // Each list filter helper adds its header only for a non-null, non-empty list, and the
        // route helper only for a non-null route, so a missing filter simply leaves its header out
        // of the request.
        tmwService.addChainsToHeader(appPrefix, chains, headers);
        tmwService.addStatesToHeader(appPrefix, states, headers);
        tmwService.addHighwaysToHeader(appPrefix, highways, headers);
        tmwService.addServicesToHeader(appPrefix, services, headers);
        tmwService.addRouteToHeader(context.getString(R.string.app_prefix), route, headers);

        return tmwService.parseFuelPrices(headers, POWER_SEARCH);

    }

    /**
     * Same power search as the filter-only overload, except the given point is sent as lat and lon
     * instead of the last known location and is also handed to each parsed item.
     */
    public static ArrayList<TMPrice> getFuelPrices(Context context, ArrayList<TMChain> chains,
												   ArrayList<TMState> states,
												   ArrayList<TMHighway> highways,
												   ArrayList<TMService> services,
												   List<LatLng> route,
												   String webServicePath,
												   double latitude,
                                                   double longitude, FuelbookApplicationType applicationType) {
        TMWebService tmwService = new TMWebService(context);

        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, applicationType, latitude, longitude);

        String appPrefix = context.getString(R.string.app_prefix);
        tmwService.addChainsToHeader(appPrefix, chains, headers);
        tmwService.addStatesToHeader(appPrefix, states, headers);
        tmwService.addHighwaysToHeader(appPrefix, highways, headers);
        tmwService.addServicesToHeader(appPrefix, services, headers);
        tmwService.addRouteToHeader(context.getString(R.string.app_prefix), route, headers);


        return tmwService.parseFuelPricesWithCoordinates(headers, latitude, longitude, POWER_SEARCH);

    }

    /**
     * Fetches TMFuelPrice plus the path suffix as JSON and turns the array into prices. The first
     * element's type field picks the class for every element: TMFuelPrice when it equals
     * TMFuelPrice ignoring case, otherwise TMLocation. An array with a TMFuelPrice first is
     * therefore parsed entirely as fuel prices. An element that fails to parse is logged and
     * skipped, and the rest are kept.
     */
    private ArrayList<TMPrice> parseFuelPricesWithCoordinates(HashMap<String, String> headers, double latitude, double longitude, String webServicePath) {
        ArrayList<TMPrice> fuelPrices = new ArrayList<TMPrice>();
        String jsonString;

        String pathWithIdentifier = TMFuelPrice.class.getSimpleName() + webServicePath;

        String urlStringFuelPrices = getURLForResourceWithFormatAndIDAsRest(pathWithIdentifier, JSON_OBJECT, null);
        Log.d(TAG, "the url string for parseFuelPricesWithCoordinates: " + urlStringFuelPrices);

        // Logs only the header names, not their values.
        Log.d(TAG, "headers: " + headers.keySet().toString());

        jsonString = KHHttpHandler.getJson(urlStringFuelPrices,headers);

        Log.d(TAG, "the response text from parse...Prices...With: " + jsonString);

        String type;

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int jsonArrayLength = jsonArray.length();
            // An empty array returns the empty list before any type is read, so element 0 is known
            // to exist below.
            if (jsonArrayLength <= 0){
                return fuelPrices;
            }else {
                // A first element without a type key throws JSONException here, which the outer
                // catch logs, so the caller gets an empty list even when later elements are valid.
                type = (String) jsonArray.getJSONObject(0).get("type");
            }

            for (int i = 0; i < jsonArrayLength; i++) {
                try {

                    // type was fixed from element 0, so this branch picks the same class at every
                    // index.
                    if (type.equalsIgnoreCase("TMFuelPrice")) {
                        fuelPrices.add(new TMFuelPrice(jsonArray.getJSONObject(i), latitude, longitude));
                    } else {
                        fuelPrices.add(new TMLocation(jsonArray.getJSONObject(i), latitude, longitude));
                    }

                } catch (JSONException e) {
                    Log.e("TMWebService.getFuelPrices()", "Error parsing a specific TMFuelPrice.");
                }
            }
        } catch (JSONException e) {
            Log.e("TMWebService.getFuelPrices()", "Error parsing json array for TMFuelPrice.");
            e.printStackTrace();
        }

        return fuelPrices;
    }

    /**
     * Same flow as parseFuelPricesWithCoordinates, but items are built without reference
     * coordinates and nothing is logged on success.
     */
    private ArrayList<TMPrice> parseFuelPrices(HashMap<String, String> headers, String webServicePath) {
        ArrayList<TMPrice> fuelPrices = new ArrayList<TMPrice>();
        String jsonString;

        String pathWithIdentifier = TMFuelPrice.class.getSimpleName() + webServicePath;

        String urlStringFuelPrices = getURLForResourceWithFormatAndIDAsRest(pathWithIdentifier, JSON_OBJECT, null);
        jsonString = KHHttpHandler.getJson(urlStringFuelPrices,headers);

        String type;

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int jsonArrayLength = jsonArray.length();
            if (jsonArrayLength <=0){
                return fuelPrices;
            }else {
                // getString also throws JSONException for a missing key, so a first element
                // without type again ends in the outer catch and an empty result.
                type = jsonArray.getJSONObject(0).getString("type");
            }

            for (int i = 0; i < jsonArrayLength; i++) {
                try {

                    if (type.equalsIgnoreCase("TMFuelPrice")) {
                        fuelPrices.add(new TMFuelPrice(jsonArray.getJSONObject(i)));
                    } else {
                        fuelPrices.add(new TMLocation(jsonArray.getJSONObject(i)));
                    }

                } catch (JSONException e) {
                    Log.e("TMWebService.getFuelPrices()", "Error parsing a specific TMFuelPrice.");
                }
            }
        } catch (JSONException e) {
            Log.e("TMWebService.getFuelPrices()", "Error parsing json array for TMFuelPrice.");
            e.printStackTrace();
        }

        return fuelPrices;
    }

    /**
     * Locations near a point, sent as lat and lon and handed to each parsed location. With hasAMPS
     * the request goes to TMLocation/index.json with nearBy=true. Without it the request goes to
     * TMLocation/parking.json and no nearBy header is added.
     */
    public static ArrayList<TMLocation> getLocations(Context context, double latitude, double longitude,
                                                     boolean hasAMPS, FuelbookApplicationType applicationType) {
        TMWebService tmwService = new TMWebService(context);

        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, applicationType, latitude, longitude);
        if (hasAMPS) {
            headers.put(HeaderKey.NEARBY.keyValue(context.getString(R.string.app_prefix)), "true");
        }

        return tmwService.parseLocationsWithCoordinates(headers, latitude, longitude, hasAMPS ? INDEX : PARKING);
    }

    /**
     * Filtered location search at TMLocation/powerSearch.json without explicit coordinates, so lat
     * and lon come from the device's last known location when one exists.
     */
    public static ArrayList<TMLocation> getLocations(Context context, ArrayList<TMChain> chains,
            ArrayList<TMState> states, ArrayList<TMHighway> highways,
            ArrayList<TMService> services, List<LatLng> route, FuelbookApplicationType applicationType) {
        TMWebService tmwService = new TMWebService(context);

        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, applicationType);

        String appPrefix = context.getString(R.string.app_prefix);
        tmwService.addChainsToHeader(appPrefix, chains, headers);
        tmwService.addStatesToHeader(appPrefix, states, headers);
        tmwService.addHighwaysToHeader(appPrefix, highways, headers);
        tmwService.addServicesToHeader(appPrefix, services, headers);
        tmwService.addRouteToHeader(context.getString(R.string.app_prefix), route, headers);


        return tmwService.parseLocations(headers, POWER_SEARCH);
    }

    /**
     * Filtered location search with an explicit point, which is sent in the headers and also given
     * to each parsed location.
     */
    public static ArrayList<TMLocation> getLocations(Context context, ArrayList<TMChain> chains,
            ArrayList<TMState> states, ArrayList<TMHighway> highways,
            ArrayList<TMService> services, List<LatLng> route, double latitude, double longitude,
                                                     FuelbookApplicationType applicationType) {
        TMWebService tmwService = new TMWebService(context);

        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, applicationType, latitude, longitude);

        String appPrefix = context.getString(R.string.app_prefix);
        tmwService.addChainsToHeader(appPrefix, chains, headers);
        tmwService.addStatesToHeader(appPrefix, states, headers);
        tmwService.addHighwaysToHeader(appPrefix, highways, headers);
        tmwService.addServicesToHeader(appPrefix, services, headers);
        tmwService.addRouteToHeader(appPrefix, route, headers);


        return tmwService.parseLocationsWithCoordinates(headers, latitude, longitude, POWER_SEARCH);
    }

    /**
     * Parses the JSON array from TMLocation plus the path suffix into locations built with the
     * reference point. Unlike the fuel price parsers there is no type check, so every element
     * becomes a TMLocation. A response that is not an array yields an empty list, and a bad
     * element is skipped.
     */
    private ArrayList<TMLocation> parseLocationsWithCoordinates(HashMap<String, String> headers, double latitude, double longitude, String webServicePath) {
        ArrayList<TMLocation> locations = new ArrayList<TMLocation>();
        String jsonString;

        String pathWithIdentifier = TMLocation.class.getSimpleName() + webServicePath;

        jsonString = KHHttpHandler.getJson(getURLForResourceWithFormatAndIDAsRest(pathWithIdentifier, JSON_OBJECT,null),headers);
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int jsonArrayLength = jsonArray.length();

            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    locations.add(new TMLocation(jsonArray.getJSONObject(i), latitude, longitude));
                } catch (JSONException e) {
                    Log.e("TMWebService.parseLocation()",
                            "Error parsing specific TMLocation object.");
                }
            }
        } catch (JSONException e) {
            Log.e("TMWebService.parseLocation()", "Error parsing JSONArray for TMLocations.");
            e.printStackTrace();
        }

        return locations;
    }

    /**
     * Coordinate-free counterpart of parseLocationsWithCoordinates, with the same skip-on-error
     * rules.
     */
    private ArrayList<TMLocation> parseLocations(HashMap<String, String> headers, String webServicePath) {
        ArrayList<TMLocation> locations = new ArrayList<TMLocation>();
        String jsonString;

        String pathWithIdentifier = TMLocation.class.getSimpleName() + webServicePath;

        jsonString = KHHttpHandler.getJson(getURLForResourceWithFormatAndIDAsRest(pathWithIdentifier, JSON_OBJECT,null),headers);
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int jsonArrayLength = jsonArray.length();

            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    locations.add(new TMLocation(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e("TMWebService.parseLocation()",
                            "Error parsing specific TMLocation object.");
                }
            }
        } catch (JSONException e) {
            Log.e("TMWebService.parseLocation()", "Error parsing JSONArray for TMLocations.");
            e.printStackTrace();
        }

        return locations;
    }

    /**
     * Only the empty string is skipped; a null code passes the check and is put as a null value.
     * Because HashMap.put replaces values, a later call with the same prefix overwrites the code
     * set earlier from the stored fuel code.
     */
    private void addDiscountCodeToHeader(String appPrefix, String code, HashMap<String, String> headers) {
        if (!"".equalsIgnoreCase(code)) {
            headers.put(HeaderKey.DISCOUNT_CODE.keyValue(appPrefix), code);
        }
    }

    /**
     * Joins chain IDs with single spaces and no trailing separator, because the space is added
     * after every element except the last; IDs 3 and 7 give 3 7.
     */
    private void addChainsToHeader(String appPrefix, ArrayList<TMChain> chains, HashMap<String, String> headers) {
        if (chains != null && chains.size() > 0) {
            String chainString = "";
            int chainsSize = chains.size();

            for (int i = 0; i < chainsSize; i++) {
                chainString += chains.get(i).getId();

                if (i != (chainsSize - 1)) {
                    chainString += " ";
                }
            }

            headers.put(HeaderKey.CHAINS.keyValue(appPrefix), chainString);
        }
    }

    /**
     * Encodes the route as space-separated lat,lon pairs, each number with six decimals from %f.
     * Locale.ENGLISH keeps a dot as the decimal mark on any device locale, so the comma stays the
     * only separator inside a pair. For example, points (35.5, -97.25) and (36, -96) give
     * 35.500000,-97.250000 36.000000,-96.000000. A null route adds nothing, while an empty route
     * still adds an empty route header and the routeIncrement header.
     */
    private void addRouteToHeader(String appPrefix, List<LatLng> route, HashMap<String, String> headers) {
        if (route == null) {
            return;
        }

        String pathString = "";
        for (LatLng geoPoint: route) {
            // pathString is empty only before the first point, since every formatted pair is
            // non-empty, so only the first pair has no leading space.
            if ("".equals(pathString)) {
                pathString += String.format(Locale.ENGLISH, "%f,%f", geoPoint.latitude, geoPoint.longitude);
            } else {
                pathString += String.format(Locale.ENGLISH, " %f,%f", geoPoint.latitude, geoPoint.longitude);
            }
        }

        headers.put(HeaderKey.ROUTE.keyValue(appPrefix), pathString);
        // add the header value for route increment
        headers.put(String.format("%s%s", appPrefix, "routeIncrement"), Double.toString(0.2));

    }

    /**
     * Space-joined state abbreviations in list order; TX and OK give TX OK.
     */
    private void addStatesToHeader(String appPrefix, ArrayList<TMState> states, HashMap<String, String> headers) {
        if (states != null && states.size() > 0) {
            String stateString = "";
            int stateSize = states.size();

            for (int i = 0; i < stateSize; i++) {
                stateString += states.get(i).getAbbrevitation();

                if (i != (stateSize - 1)) {
                    stateString += " ";
                }
            }

            headers.put(HeaderKey.STATES.keyValue(appPrefix), stateString);
        }
    }

    /**
     * Highway names are joined with + instead of a space; I-40 and I-35 give I-40+I-35.
     */
    private void addHighwaysToHeader(String appPrefix, ArrayList<TMHighway> highways, HashMap<String, String> headers) {
        if (highways != null && highways.size() > 0) {
            String highwayString = "";
            int highwaySize = highways.size();

            for (int i = 0; i < highwaySize; i++) {
                highwayString += highways.get(i).getName();

                if (i != (highwaySize - 1)) {
                    highwayString += "+";
                }
            }

            headers.put(HeaderKey.HIGHWAYS.keyValue(appPrefix), highwayString);
        }
    }

    /**
     * Space-joined service keys, with the same null and empty rules as the other filter helpers.
     */
    private void addServicesToHeader(String appPrefix, ArrayList<TMService> services, HashMap<String, String> headers) {
        if (services != null && services.size() > 0) {
            String serviceString = "";
            int serviceSize = services.size();

            for (int i = 0; i < serviceSize; i++) {
                serviceString = serviceString + services.get(i).getKey();

                if (i != (serviceSize - 1)) {
                    serviceString += " ";
                }
            }

            headers.put(HeaderKey.SERVICES.keyValue(appPrefix), serviceString);
        }
    }

    /**
     * Fetches TMApp/index.json and returns every element that parses as a TMApp; a response that
     * is not an array gives an empty list.
     */
    public static ArrayList<TMApp> getAllApps(Context context, FuelbookApplicationType appAppId) {
        TMWebService tmwService = new TMWebService(context);

        ArrayList<TMApp> allApps = new ArrayList<TMApp>();

        String jsonString = KHHttpHandler.getJson(tmwService.getURLForResourceWithFormatAndIDAsRest(
                TMApp.class.getSimpleName() + INDEX, JSON_OBJECT, null), tmwService.getHeaderWithApiKey(context, appAppId));

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int jsonArrayLength = jsonArray.length();

            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    allApps.add(new TMApp(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e("TMWebService.getAllApp()", "Error parsing specific TMApp");
                }
            }
        } catch (JSONException e) {
            Log.e("TMWebService.getAllApps()", "Error parsing json array for TMApps");
            e.printStackTrace();
        }

        return allApps;
    }


    /**
     * Reads a single app record from the TMApp/me resource and returns null when the response is
     * not a JSON object.
     */
    public static TMApp getShowTMAppRequest(Context context, FuelbookApplicationType appAppId) {
        TMWebService tmwService = new TMWebService(context);

        String jsonString = KHHttpHandler.getJson(tmwService.getURLForResourceWithFormatAndIDAsRest(TMAPP_SHOW, JSON_OBJECT, null), tmwService.getHeaderWithApiKey(context, appAppId));
        TMApp app = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            app = new TMApp(jsonObject);
        } catch (JSONException e) {
            Log.d("TMWS", "Exception getting TMApp show" + e.getLocalizedMessage());
        }

        return app;
    }

    /**
     * Directory entries from TMDirectoryEntry.json. Unlike most list fetches here, a null response
     * is caught before parsing and returns the empty list.
     */
    public static ArrayList<TMDirectoryEntry> getDirectoryEntries(Context context, FuelbookApplicationType appAppId) {
        TMWebService tmwService = new TMWebService(context);

        ArrayList<TMDirectoryEntry> allDirectoryEntries  = new ArrayList<>();

        String jsonString = KHHttpHandler.getJson(tmwService.getURLForResourceWithFormatAndIDAsRest(
                TMDIRECTORY_ENTRY_INDEX, JSON_OBJECT, null), tmwService.getHeaderWithApiKey(context, appAppId));

        if (jsonString == null)
            return allDirectoryEntries;

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int jsonArrayLength = jsonArray.length();

            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    allDirectoryEntries.add(new TMDirectoryEntry(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e("TMWS", "Error parsing specific TMDirectoryEntry: " + e.getLocalizedMessage());
                }
            }
        } catch (JSONException e) {
            Log.e("TMWS", "Error parsing json array for TMDirectoryEntries: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return allDirectoryEntries;
    }

    /**
     * Market categories from TMMarketCategory/index.json; elements that fail to parse are skipped.
     */
    public static ArrayList<TMMarketCategory> getAllMarketCategories(Context context, FuelbookApplicationType appAppId) {
        TMWebService tmwService = new TMWebService(context);

        ArrayList<TMMarketCategory> allMarketCategories = new ArrayList<TMMarketCategory>();

        String jsonString = KHHttpHandler.getJson(tmwService.getURLForResourceWithFormatAndIDAsRest(
                TMMarketCategory.class.getSimpleName() + INDEX, JSON_OBJECT, null),
                tmwService.getHeaderWithApiKey(context, appAppId));

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int jsonArrayLength = jsonArray.length();

            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    allMarketCategories.add(new TMMarketCategory(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e("TMWebService.getAllMarketCategories()", "Error parsing specific TMMarketCategory");
                }
            }
        } catch (JSONException e) {
            Log.e("TMWebService.getAllMarketCategories()", "Error parsing json array for TMMarketCategories");
            e.printStackTrace();
        }

        return allMarketCategories;
    }

    /**
     * Chains from TMChain/index.json. When the whole response fails to parse as an array, the raw
     * response and the exception go to Timber and the list comes back empty.
     */
    public static ArrayList<TMChain> getAllChains(Context context, FuelbookApplicationType appAppId) {
        TMWebService tmwService = new TMWebService(context);

        ArrayList<TMChain> allChains = new ArrayList<TMChain>();
        String jsonString = KHHttpHandler.getJson(tmwService.getURLForResourceWithFormatAndIDAsRest(TMChain.class
                .getSimpleName() + INDEX, JSON_OBJECT, null),
                tmwService.getHeaderWithApiKey(context, appAppId));
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int jsonArrayLength = jsonArray.length();

            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    allChains.add(new TMChain(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e("TMWebService.getAllChains()", "Error parsing a specific TMChain.");
                }
            }
        } catch (JSONException e) {
            Timber.e(jsonString);
            Timber.e(e);
        }

        return allChains;
    }

    /**
     * Sends a GET to TMGoodyearServiceRequest/{id}.json and discards the response. It runs on the
     * caller's thread, unlike the hit methods further down, which start their own thread.
     */
    public static void sendGoodyearAnalytics(Context context, String id,
											 FuelbookApplicationType appAppId) {
        TMWebService tmwService = new TMWebService(context);

        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, appAppId);

        KHHttpHandler.getJson(tmwService.getURLForResourceWithFormatAndIDAsRest("TMGoodyearServiceRequest/" + id, JSON_OBJECT, null),headers);
    }

    /**
     * Announcements for a point from TMAnnouncement/index.json, with the coordinates sent
     * explicitly. A null response returns the empty list before parsing; otherwise the full body
     * is logged at debug level.
     */
    public static ArrayList<TMAnnouncement> getAnnouncements(Context context, String appName,
            double curLatitude, double curLongitude, FuelbookApplicationType appAppId) {
        TMWebService tmwService = new TMWebService(context);

        ArrayList<TMAnnouncement> allAnnouncements = new ArrayList<TMAnnouncement>();
        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, appAppId, curLatitude, curLongitude);
        // the code asked for, where there is one, in place of the stored fuel code
        if (appName != null) tmwService.addDiscountCodeToHeader(context.getString(R.string.app_prefix), appName, headers);

        String jsonString = KHHttpHandler.getJson(tmwService.getURLForResourceWithFormatAndIDAsRest(TMAnnouncement.class
                .getSimpleName() + INDEX, JSON_OBJECT, null), headers);
        if (jsonString == null)
            return allAnnouncements;
        try {
            Log.d("TMWebService.getAnnouncements()", jsonString);
            JSONArray jsonArray = new JSONArray(jsonString);
            int jsonArrayLength = jsonArray.length();

            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    allAnnouncements.add(new TMAnnouncement(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e("TMWebService.getAnnouncements()", "Error parsing specific announcement.");
                }
            }
        } catch (JSONException e) {
            Log.e("TMWebService.getAnnouncements()", "Error parsing json array for TMAnnouncement.");
            e.printStackTrace();
        }
        return allAnnouncements;
    }

    /**
     * fetches the TMConfiguration for the app
     *
     * @param context
     *            the context
     * @param fuelbookApplicationType
     *            the application type
     *
     * @return the configuration json string or null
     */
    public static String getTMConfiguration(Context context, FuelbookApplicationType fuelbookApplicationType) {
        TMWebService tmwService = new TMWebService(context);

        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, fuelbookApplicationType);

        // Requests TMConfiguration.json with no index suffix and returns the raw body unparsed,
        // leaving parsing to the caller.
        String jsonString = KHHttpHandler.getJson(tmwService.getURLForResourceWithFormatAndIDAsRest("TMConfiguration", JSON_OBJECT, null),headers);
        return jsonString;
    }

    /**
     * POSTs the form JSON to TMCardForm.json. Success only means a body came back that is
     * non-null, non-empty and not exactly ERROR; the body itself is not parsed.
     */
    public static boolean postCardFormWithValues(Context context, JSONObject json, FuelbookApplicationType appAppId) {
        TMWebService tmwService = new TMWebService(context);

        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, appAppId);

        String jsonString = KHHttpHandler.postJson(tmwService.getURLForResourceWithFormatAndIDAsRest(TMCardForm.class
                .getSimpleName(), JSON_OBJECT, null),
                json, headers);
        return jsonString != null && !jsonString.equalsIgnoreCase("")
                && !jsonString.equals("ERROR");
    }

    /**
     * Reads TMDiscountProgram/me.json, where me is passed as the item ID. Any parse failure logs
     * the body and exception through Timber and returns null.
     */
    public static TMDiscountProgram getDiscountProgram(Context context, FuelbookApplicationType
            applicationType) {
        TMWebService service = new TMWebService(context);
        HashMap<String, String> headers = service.getHeaderWithApiKey(context, applicationType);
        String jsonString = KHHttpHandler.getJson(service.getURLForResourceWithFormatAndIDAsRest(
                "TMDiscountProgram", JSON_OBJECT, "me"), headers);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return new TMDiscountProgram(jsonObject);

        } catch (JSONException e) {
            Timber.e(jsonString);
            Timber.e(e);

            return null;
        }
    }

    /**
     * POSTs a fuel code form to TMFuelCodeUserForm.json with discountCode in the code header,
     * replacing the stored code that getHeaderWithApiKey set. The returned map holds TOKEN, and
     * possibly allowsServiceOption, on status 201. It holds ERROR set to Invalid Code on 409. For
     * any other status it holds the response map's own ERROR entry, copied as is.
     */
    public static HashMap<String, String> postFuelCodeFormWithValues(Context context, JSONObject form, FuelbookApplicationType applicationType, String discountCode) {
        TMWebService tmwService = new TMWebService(context);
        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, applicationType);
        headers.put(HeaderKey.DISCOUNT_CODE.keyValue(context.getString(R.string.app_prefix)), discountCode);

        HashMap<String, String> responseMap = KHHttpHandler.postJsonForFullResponse(
                tmwService.getURLForResourceWithFormatAndIDAsRest(
                        TMFuelCodeUserForm.class.getSimpleName(), JSON_OBJECT, null), form, headers);

		HashMap<String, String> results = new HashMap<String, String>();

        String responseCode = responseMap.get("STATUS");
        String responseJson = responseMap.get("JSON");

        String token = null;
        // Status 201 is parsed for the token and the discount program's allowsServiceOption. If
        // parsing fails part way, TOKEN is still put: null when the token itself was missing, or
        // the real token when only the discountProgram part failed.
        if (responseCode != null && responseCode.equalsIgnoreCase("201")) {
            try {
                JSONObject responseObject = new JSONObject(responseJson);
                token = responseObject.getString("token");
                JSONObject discountProgramObject = responseObject.getJSONObject("discountProgram");
                if (discountProgramObject != null) {
                    results.put("allowsServiceOption", discountProgramObject.getString("allowsServiceOption"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            results.put("TOKEN", token);
        } else if (responseCode != null && responseCode.equalsIgnoreCase("409")) {
            results.put("ERROR", "Invalid Code");
        } else {
            results.put("ERROR", responseMap.get("ERROR"));
        }

        return results;
    }

    /**
     * Converts the numeric ID to its decimal string and delegates to the String overload.
     */
    public static TMTrucker getTruckerById(Context context, long id,
										   FuelbookApplicationType appAppId) {
        return getTruckerById(context, "" + id, appAppId);
    }

    /**
     * Fetches base/TMTrucker/{id}.json, built by hand rather than through the URL builder, so a
     * slash always follows the base. A null ID and an unparsable response both give a TMTrucker
     * built from null JSON, never null.
     */
    public static TMTrucker getTruckerById(Context context, String id,
										   FuelbookApplicationType appAppId){
        TMWebService tmwService = new TMWebService(context);
        if (id == null) {
            return new TMTrucker((JSONObject) null);
        }

        String jsonString = KHHttpHandler.getJson(tmwService.getBaseURL()
                + "/" + TMTrucker.class.getSimpleName()
                + "/" + id + JSON_OBJECT, tmwService.getHeaderWithApiKey(context, appAppId));
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            TMTrucker trucker = new TMTrucker(jsonObject);
            return trucker;

        } catch (JSONException e) {
            return new TMTrucker((JSONObject) null);
        }
    }

    /**
     * Sets up a trucker from a card number: uniqueId travels in the cardNumber header on a GET to
     * base/TMTrucker/savingsSetup.json, always with the NORMAL app type. Returns null, not an
     * empty trucker, for a null or empty uniqueId, a null or empty response, or unparsable JSON.
     */
    public static TMTrucker createTrucker(Context context, String uniqueId) {
        TMWebService tmwService = new TMWebService(context);

        TMTrucker trucker = null;
        if (uniqueId != null) {
            if (!uniqueId.equals("")) {
                String url = tmwService.getBaseURL() + "/"
                        + TMTrucker.class.getSimpleName() + CREATE_TRUCKER;
                HashMap<String, String> headers = tmwService.getHeaderWithApiKey(
										context, FuelbookApplicationType.NORMAL);
                headers.put(HeaderKey.DISCOUNT_CARD.keyValue(context.getString(R.string.app_prefix)),uniqueId);
                String jsonString = KHHttpHandler.getJson(url,headers);
                if (jsonString != null && !jsonString.equals("")) {
                    try {
                        trucker = new TMTrucker(new JSONObject(jsonString));
                    } catch (JSONException e) {

                    }
                }
            }
        }

        return trucker;
    }

    /**
     * PUTs the password JSON to the base URL followed directly by
     * TMTrucker/{id}/passwordReset.json, with the MANAGER app type. Every failure path, null
     * arguments included, yields a TMTrucker built from null JSON, so callers never receive null.
     */
    public static TMTrucker updateTruckerPassword(Context context,
												  String truckerID, JSONObject json) {
        TMWebService tmwService = new TMWebService(context);

        TMTrucker trucker = null;
        if (truckerID != null) {
            if (json != null) {
                String webServicePath = tmwService.getBaseURL()
                        + TMTrucker.class.getSimpleName() + "/" + truckerID
                        + PASSWORD_RESET;
                String jsonString = KHHttpHandler.putJson(webServicePath, json, tmwService.getHeaderWithApiKey(context, FuelbookApplicationType.MANAGER));
                if (jsonString != null) {
                    try {
                        trucker = new TMTrucker(new JSONObject(jsonString));
                    } catch (JSONException e) {
                        trucker = new TMTrucker((JSONObject) null);
                    }
                } else {
                    trucker = new TMTrucker((JSONObject) null);
                }
            } else {
                trucker = new TMTrucker((JSONObject) null);
            }
        } else {
            trucker = new TMTrucker((JSONObject) null);
        }

        return trucker;
    }

    /**
     * Sends the credentials in the handle and password headers on a GET to the base URL followed
     * directly by TMTrucker/login.json, with the MANAGER app type.
     */
    public static TMTrucker loginTruckerForManagerApp(Context context,
													  String userName, String password) {

        TMWebService tmwService = new TMWebService(context);

        String webServicePath = tmwService.getBaseURL()
                + TMTrucker.class.getSimpleName() + LOGIN_TRUCKER;

        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, FuelbookApplicationType.MANAGER);

        headers.put(HeaderKey.HANDLE.keyValue(context.getString(R.string.app_prefix)), userName);
        headers.put(HeaderKey.PASSWORD.keyValue(context.getString(R.string.app_prefix)),password);

        String jsonString = KHHttpHandler.getJson(webServicePath,headers);

        TMTrucker trucker = null;
        if (jsonString != null) {
            if (!jsonString.equals("")) {
                // Trimming lets a plain-text error reply with surrounding whitespace or a trailing
                // newline still match an error string below.
                String finalJsonString = jsonString.trim();

                TMTrucker.TruckerManagerLoginError truckerManagerLoginError = TMTrucker.TruckerManagerLoginError.NO_ERROR;

                TMTrucker.TruckerManagerLoginError[] truckerManagerLoginErrors = TMTrucker.TruckerManagerLoginError.values();


                // check if we have an error message in string format
                for (TMTrucker.TruckerManagerLoginError error : truckerManagerLoginErrors) {
                    // Matching ignores case, and the first match in enum declaration order wins.
                    if (finalJsonString.equalsIgnoreCase(error.getErrorString())) {
                        truckerManagerLoginError = error;
                        break;
                    }
                }

                // we have an error message, send it back to the caller
                if (truckerManagerLoginError != TMTrucker.TruckerManagerLoginError.NO_ERROR) {
                    return new TMTrucker(truckerManagerLoginError);
                }

                // no known error string, so try to read the trucker from the response
                try {
                    trucker = new TMTrucker(new JSONObject(
                            finalJsonString));
                } catch (JSONException e) {
                }
            }
        }

        // Null means the response was missing or empty, or was neither a known error string nor
        // parsable JSON.
        return trucker;
    }

    /**
     * PUTs a new coupon to the base URL followed directly by TMCoupon/TMCoupon/create.json, so the
     * class name appears twice in the path. Returns null for null input, a null or empty response,
     * or unparsable JSON.
     */
    public static TMCoupon createCoupon(Context context, JSONObject json,
											FuelbookApplicationType appAppId) {
        TMWebService tmwService = new TMWebService(context);

        TMCoupon coupon = null;
        if (json != null) {
            String webServicePath = tmwService.getBaseURL()
                    + TMCoupon.class.getSimpleName() + "/"
                    + TMCoupon.class.getSimpleName() + CREATE_COUPON;
            String jsonString = KHHttpHandler.putJson(webServicePath,
											json,tmwService.getHeaderWithApiKey(context, appAppId));
            if (jsonString != null) {
                if (!jsonString.equals("")) {
                    try {
                        coupon = new TMCoupon(new JSONObject(jsonString));
                    } catch (JSONException e) {

                    }
                }
            }
        }

        return coupon;
    }

    /**
     * PUTs coupon changes to the base URL followed directly by TMCoupon/{id}.json and ignores the
     * response.
     */
    public static void putCoupon(Context context, String couponID, JSONObject json,
								 FuelbookApplicationType appAppId) {
        TMWebService tmwService = new TMWebService(context);

        String webServicePath = tmwService.getBaseURL()
                + TMCoupon.class.getSimpleName() + "/" + couponID
                + JSON_OBJECT;

        KHHttpHandler.putJson(webServicePath, json, tmwService.getHeaderWithApiKey(context, appAppId));
    }

    /**
     * Sends a DELETE to the same coupon URL, always with the MANAGER app type rather than one
     * chosen by the caller.
     */
    public static void deleteCoupon(Context context, String couponID) {
        TMWebService tmwService = new TMWebService(context);

        String webServicePath = tmwService.getBaseURL()
                + TMCoupon.class.getSimpleName() + "/" + couponID
                + JSON_OBJECT;

        KHHttpHandler.delete(webServicePath, tmwService.getHeaderWithApiKey(context, FuelbookApplicationType.MANAGER));
    }

    /**
     * Returns a coupon built from null JSON, never null, when the response does not parse as an
     * object.
     */
    public static TMCoupon getCouponById(Context context, String couponID,
										 FuelbookApplicationType appAppId) {
        TMWebService tmwService = new TMWebService(context);

        String webServicePath = tmwService.getBaseURL()
                + TMCoupon.class.getSimpleName() + "/" + couponID
                + JSON_OBJECT;

        String jsonString = KHHttpHandler.getJson(webServicePath,
								tmwService.getHeaderWithApiKey(context, appAppId));
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            return new TMCoupon(jsonObject);
        } catch (JSONException e) {
            return new TMCoupon(null);
        }
    }

    /**
     * Coupons near a point from TMCoupon/index.json; the point is sent in the headers and also
     * given to each parsed coupon.
     */
    public static ArrayList<TMCoupon> getCouponsByGpsCoordinates(Context context,
                 double latitude, double longitude, FuelbookApplicationType appAppId) {

        TMWebService tmwService = new TMWebService(context);

        ArrayList<TMCoupon> coupons = new ArrayList<TMCoupon>();
        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, appAppId, latitude, longitude);

        String jsonString = KHHttpHandler.getJson(tmwService.
                getURLForResourceWithFormatAndIDAsRest(TMCoupon.class
                .getSimpleName() + INDEX, ".json", null), headers);
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int jsonArrayLength = jsonArray.length();

            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    coupons.add(new TMCoupon(jsonArray.getJSONObject(i), latitude, longitude));
                } catch (JSONException e) {
                    Log.e("TMWebService.getCouponsByGpsCoordinates()", "Error parsing specific coupon");
                }
            }
        } catch (JSONException e) {
            Log.e("TMWebService.getCouponsByGpsCoordinates()", "Error parsing JSONArray");
            e.printStackTrace();
        }

        return coupons;
    }

    /**
     * Converts the trucker ID to a decimal string and delegates to the String overload.
     */
    public static ArrayList<TMLocation> getLocationsToManage(Context context, long truckerID) {
        return getLocationsToManage(context, "" + truckerID);
    }

    /**
     * Locations a trucker manages. A null or empty ID returns an empty list without making any
     * request. Otherwise this GETs the base followed directly by
     * TMTrucker/{id}/locationsToManage.json with the MANAGER app type and skips elements that fail
     * to parse.
     */
    public static ArrayList<TMLocation> getLocationsToManage(Context context,
															 String truckerID) {
        TMWebService tmwService = new TMWebService(context);
        ArrayList<TMLocation> locations = new ArrayList<TMLocation>();

        if (truckerID != null) {
            if (!truckerID.equals("")) {

                String jsonString = KHHttpHandler.getJson(tmwService.getBaseURL()
                        + TMTrucker.class.getSimpleName() + "/" + truckerID
                        + LOCATIONS_TO_MANAGE, tmwService.getHeaderWithApiKey(context, FuelbookApplicationType.MANAGER));
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    int jsonArrayLength = jsonArray.length();

                    for (int i = 0; i < jsonArrayLength; i++) {
                        try {
                            locations.add(new TMLocation(jsonArray.getJSONObject(i)));
                        } catch (JSONException e) {
                            Log.e("TMWebService.getLocationsToManage()",
                                    "Error parsing specific location");
                        }
                    }
                } catch (JSONException e) {
                    Log.e("TMWebService.getLocationsToManage()",
                            "Error parsing JSONArray");
                    e.printStackTrace();
                }
            }
        }

        return locations;
    }

    /**
     * Converts the ID to a decimal string and delegates; the boxed coordinates pass through
     * unchanged, nulls included.
     */
    public static TMLocation getLocationById(Context context, long locationID,
					 Double latitude, Double longitude, FuelbookApplicationType appAppId) {
        return getLocationById(context,""+ locationID, latitude, longitude, appAppId);
    }

    /**
     * Fetches TMLocation/{id}.json through the URL builder. Both coordinates must be non-null for
     * the location to be built with a reference point; if either is null, the plain constructor is
     * used. A null ID or an unparsable body returns a TMLocation built from null JSON.
     */
    public static TMLocation getLocationById(Context context, String locationID,
										 Double latitude, Double longitude, FuelbookApplicationType applicationType) {

        TMWebService tmwService = new TMWebService(context);

        if (locationID == null) {
            return new TMLocation(null);
        }

        String urlString = tmwService.getURLForResourceWithFormatAndIDAsRest(TMLocation.class.getSimpleName(), JSON_OBJECT, locationID);

        // The timed span also covers header building, because getHeaderWithApiKey runs inside the
        // getJson argument list.
        Long startTime = Calendar.getInstance().getTimeInMillis();
        String jsonString = KHHttpHandler.getJson(urlString, tmwService.getHeaderWithApiKey(context, applicationType));

        Log.d(TAG, String.format("web request time: %d", Calendar.getInstance().getTimeInMillis() - startTime));

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (latitude != null && longitude != null) {
                return new TMLocation(jsonObject, latitude, longitude);
            } else {
                return new TMLocation(jsonObject);
            }

        } catch (JSONException e) {
            return new TMLocation(null);
        }
    }

    /**
     * Builds a HighwayController from TMLocation/highways.json; the controller receives null when
     * the body is not a JSON object.
     */
    public static HighwayController getHighwayController(Context context, FuelbookApplicationType applicationType) {

        JSONObject highwaysJSONObject = getLocationObject(context, HIGHWAYS_LIST, applicationType);
        return new HighwayController(highwaysJSONObject);
    }

    /**
     * Builds a StateController from TMLocation/stateProvinces.json; the controller receives null
     * when the body is not a JSON object.
     */
    public static StateController getStateController(Context context, FuelbookApplicationType applicationType) {

        JSONObject stateJSONObject = getLocationObject(context, STATE_PROVINCE_LIST, applicationType);
        return new StateController(stateJSONObject);
    }

    /**
     * Service list from TMLocation/serviceObjects.json, read as an array; an unparsable body
     * leaves the array null, and the controller is built with null.
     */
    public static ServiceController getServiceController(Context context, FuelbookApplicationType appAppId) {
        TMWebService webService = new TMWebService(context);
        String urlString = TMLocation.class.getSimpleName() + SERVICE_LIST_OBJECTS;
        String jsonString = KHHttpHandler.getJson(webService.getURLForResourceWithFormatAndIDAsRest(
                urlString, JSON_OBJECT, null), webService.getHeaderWithApiKey(context, appAppId));

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {

        }

        return new ServiceController(jsonArray);
    }

    /**
     * Shared fetch for the highway and state lists: GETs TMLocation plus the path suffix as JSON
     * and returns the object, or null when parsing fails.
     */
    private static JSONObject getLocationObject(Context context, String locationPathComponent, FuelbookApplicationType fuelbookApplicationType) {
        TMWebService tmwService = new TMWebService(context);

        String jsonString = KHHttpHandler.getJson(tmwService.getURLForResourceWithFormatAndIDAsRest(TMLocation.class.getSimpleName() + locationPathComponent, JSON_OBJECT,null),tmwService.getHeaderWithApiKey(context, fuelbookApplicationType));

        JSONObject result = null;
        try {
            result = new JSONObject(jsonString);
        } catch (JSONException e) {

        }

        return result;
    }

    /**
     * PUTs location changes to base/TMLocation/{id}.json, adding the slash after the base itself,
     * and ignores the response.
     */
    public static void putLocation(Context context, String locationID,
								   JSONObject json, FuelbookApplicationType appAppId) {
        TMWebService tmwService = new TMWebService(context);

        String webServicePath = tmwService.getBaseURL() + "/"
                + TMLocation.class.getSimpleName() + "/" + locationID
                + JSON_OBJECT;

        KHHttpHandler.putJson(webServicePath, json, tmwService.getHeaderWithApiKey(context, appAppId));
    }

    /**
     * Check-in request on the caller's thread with the NORMAL app type; the response is discarded.
     */
    public static void performCheckinHit(final Context context) {
        TMWebService tmwService = new TMWebService(context);
        HashMap<String, String> headers = tmwService.getHeaderWithApiKey(context, FuelbookApplicationType.NORMAL);
        KHHttpHandler.getJson(tmwService.getBaseURL() + CHECK_IN, headers);
    }

    /**
     * Converts the announcement ID to a decimal string and delegates to the String overload.
     */
    public static void performAnnouncementHit(final Context context, long announcementID,
											  final FuelbookApplicationType appAppId) {
        performAnnouncementHit(context, "" + announcementID, appAppId);
    }

    /**
     * Records an announcement view by GETting base/TMAnnouncement/{id}.json on a new thread and
     * discarding the result. Headers are built before the thread starts because building them
     * reads resources, preferences and location from the Context on the caller's thread. A null
     * context returns before any header is built or thread started.
     */
    public static void performAnnouncementHit(final Context context, final String announcementID,
											  final FuelbookApplicationType appAppId) {
        final TMWebService tmws = new TMWebService(context);
        if (context == null) {
            return;
        }

        final HashMap<String,String> header = tmws.getHeaderWithApiKey(context, appAppId);

        // The anonymous thread captures only the final instance, ID and header map, since run uses
        // nothing else.
        Thread announcementHitThread = new Thread() {
            @Override
            public void run() {
                KHHttpHandler.getJson(tmws.getBaseURL() + "/"
                        + TMAnnouncement.class.getSimpleName() + "/" + announcementID + JSON_OBJECT, header);
            }
        };
        // The thread is started and never joined, so the method returns before the request
        // finishes and no outcome reaches the caller.
        announcementHitThread.start();
    }


    public static void performAnnouncementHitWithClickType(final Context context, final String announcementID,
                                                           final FuelbookApplicationType appAppId, final ClickType clickType) {
        final TMWebService tmws = new TMWebService(context);
        if (context == null) {
            return;
        }

        final HashMap<String, String> header = tmws.getHeaderWithApiKey(context, appAppId);
        // Adds the click type's web name, for example url, under the prefix plus analyticsLabel;
        // otherwise the request matches performAnnouncementHit.
        header.put(String.format("%s%s", context.getString(R.string.app_prefix), "analyticsLabel"), clickType.getWebName());

        Thread announcementHitThread = new Thread() {
            @Override
            public void run() {
                KHHttpHandler.getJson(tmws.getBaseURL() + "/"
                        + TMAnnouncement.class.getSimpleName() + "/" + announcementID + JSON_OBJECT, header);
            }
        };
        announcementHitThread.start();
    }

    /**
     * Same threaded pattern as performAnnouncementHit, but the request goes to
     * TMAnnouncement/{id}/impression.json.
     */
    public static void performAnnouncementImpressionHit(final Context context, final String announcementID,
                                                        final FuelbookApplicationType appAppId) {
        final TMWebService tmws = new TMWebService(context);
        if (context == null) {
            return;
        }

        final HashMap<String,String> header = tmws.getHeaderWithApiKey(context, appAppId);

        Thread announcementHitThread = new Thread() {
            @Override
            public void run() {
                KHHttpHandler.getJson(tmws.getBaseURL() + "/"
                        + TMAnnouncement.class.getSimpleName() + "/" + announcementID + "/impression.json", header);
            }
        };
        announcementHitThread.start();
    }

    /**
     * Converts the coupon ID to a decimal string and delegates to the String overload.
     */
    public static void performCouponHit(final Context context, long couponID) {
        performCouponHit(context, "" + couponID);
    }

    /**
     * Threaded coupon hit to the base URL followed directly by TMCoupon/{id}.json, with the NORMAL
     * app type; a null context returns before anything is sent.
     */
    public static void performCouponHit(final Context context, final String couponID) {
        final TMWebService tmws = new TMWebService(context);
        if (context == null) {
            return;
        }

        final HashMap<String, String> header = tmws.getHeaderWithApiKey(context, FuelbookApplicationType.NORMAL);
        Thread couponHitThread = new Thread() {
            @Override
            public void run() {
                KHHttpHandler.getJson(tmws.getBaseURL()
                        + TMCoupon.class.getSimpleName() + "/" + couponID + JSON_OBJECT,
                        header);
            }
        };
        couponHitThread.start();
    }

    /**
     * Headers without explicit coordinates, so lat and lon come from the device's last known
     * location when one is available.
     */
    private HashMap<String,String> getHeaderWithApiKey(Context context, FuelbookApplicationType appAppId) {
        return  getHeaderWithApiKey(context, appAppId, null, null);
    }


    /**
     * Builds the header map that every request starts from. Each key is the app prefix plus the
     * HeaderKey text, and the platform, udid, tmVersion, language and dev keys add kha- between
     * them. With prefix p, for example, the API key goes under papikey and the platform under
     * pkha-platform. The map is new on every call, so callers can add entries or overwrite ones
     * set here.
     */
    private HashMap<String, String> getHeaderWithApiKey(Context context, FuelbookApplicationType appAppId, Double latitude, Double longitude) {

        HashMap<String, String> headers  = new HashMap<>();
        String appPrefix = context.getString(R.string.app_prefix);

        headers.put(HeaderKey.API.keyValue(appPrefix), getApiKey());
        headers.put(HeaderKey.PLATFORM.keyValue(appPrefix +"kha-"), ANDROID);
        headers.put(HeaderKey.UDID.keyValue(appPrefix + "kha-"), getUniqueIdentifier(context));
        headers.put(HeaderKey.OS_VERSION.keyValue(appPrefix), getOsVersion());
        headers.put(HeaderKey.APPLICATION_VERSION.keyValue(appPrefix + "kha-"), getApplicationVersion(context));
        headers.put(HeaderKey.LANGUAGE.keyValue(appPrefix + "kha-"), getLanguage());
        // ignoreanalytics is always sent as YES, whatever the app type or debug state.
        headers.put(HeaderKey.IGNORE_ANALYTICS.keyValue(appPrefix), "YES");

        // This is added before any caller's own headers, so a code a caller puts afterwards
        // replaces this one.
        addDiscountCodeToHeader(appPrefix, getDiscountFuelCode(), headers);

        // Explicit coordinates are used only when both are given; otherwise lat and lon come from
        // the last known location, or are left out when there is none.
        if (latitude != null && longitude != null) {
            // String.valueOf on a Double gives forms such as 35.5, and scientific notation like
            // 1.0E-4 for magnitudes below 0.001.
            headers.put(HeaderKey.LATITUDE.keyValue(appPrefix), String.valueOf(latitude));
            headers.put(HeaderKey.LONGITUDE.keyValue(appPrefix), String.valueOf(longitude));
        } else {
            setLocationHeadersIfPresent(headers, context);
        }

        if (context != null) {
            String isOnDevelopmentCabalt = "N";
            // dev is Y when FLAG_DEBUGGABLE is set in the installed app's ApplicationInfo flags,
            // otherwise N.
            int flags = context.getApplicationInfo().flags;
            if ( (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                isOnDevelopmentCabalt = "Y";

            headers.put(HeaderKey.DEVMODE.keyValue(appPrefix + "kha-"), isOnDevelopmentCabalt);
        } else {
            headers.put(HeaderKey.DEVMODE.keyValue(appPrefix +"kha-"), "N");
        }


        // A null app type falls back to NORMAL's header value, so the tmappid header is always
        // present.
        if (appAppId != null)
            headers.put(HeaderKey.APPLICATION_TYPE.keyValue(appPrefix), appAppId.getHeaderValue());
        else
            headers.put(HeaderKey.APPLICATION_TYPE.keyValue(appPrefix), FuelbookApplicationType.NORMAL.getHeaderValue());

        if (isWhiteLabel() == true) {
            headers.put(HeaderKey.APP_API.keyValue(appPrefix), getAppApiKey());
        }
        setTokenHeaderIfPresent(appPrefix, headers);

        return headers;
    }

    /**
     * Returns the default locale's language code, for example en.
     */
    private String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private void setTokenHeaderIfPresent(String appPrefix, HashMap<String, String> headers) {
        if (discountToken != null) {
            headers.put(HeaderKey.DISCOUNT_TOKEN.keyValue(appPrefix), discountToken);
        }
    }

    /**
     * Adds lat and lon from the last known location of the best enabled provider for coarse
     * accuracy, medium power, cost allowed and no bearing. No new fix is requested, so the values
     * may be old. When no provider is enabled, or the chosen one has no last location, both
     * headers are left out. getLastKnownLocation needs a granted location permission on Android.
     */
    private void setLocationHeadersIfPresent(HashMap<String, String> headers, Context context) {
        if (context != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
            criteria.setCostAllowed(true);
            criteria.setBearingRequired(false);

            String locationProvider = locationManager.getBestProvider(criteria, true);

            Location location = null;

            if (locationProvider != null) {
                location = locationManager.getLastKnownLocation(locationProvider);
            }

            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                String appPrefix = context.getString(R.string.app_prefix);
                headers.put(HeaderKey.LATITUDE.keyValue(appPrefix), String.valueOf(lat));
                headers.put(HeaderKey.LONGITUDE.keyValue(appPrefix), String.valueOf(lng));
            }
        }
    }

    /**
     * Reads the identifier from private shared preferences (mode 0); nothing in this class writes
     * it, so DEFAULT_UUID is sent until a value has been stored.
     */
    private String getUniqueIdentifier(Context context) {
        return context != null ? context.getSharedPreferences(UUID_PREFS, 0).getString(STORED_UUID, DEFAULT_UUID) : DEFAULT_UUID;
    }

    /**
     * API level as a decimal string, for example 30.
     */
    private String getOsVersion() {
        return Build.VERSION.SDK_INT + "";
    }

    /**
     * versionName of this package as installed; 0.0 when the context is null or the package lookup
     * fails.
     */
    private String getApplicationVersion(Context context) {
        String version = "0.0";

        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TMWebService.getApplicationVersion()", e.getMessage());
            }
        }

        return version;
    }

    // http header keys for web service actions
    private enum HeaderKey {

        /**
         * Each constant holds only the suffix that keyValue joins to a prefix; the prefix passed
         * in carries the app-specific part and any kha- marker.
         */
        API("apikey"),
        CHAINS("chains"),
        STATES("states"),
        HIGHWAYS("highways"),
        SERVICES("services"),
        LONGITUDE("lon"),
        LATITUDE("lat"),
        NEARBY("nearBy"),
        HANDLE("handle"),
        PASSWORD("password"),
        PLATFORM("platform"),
        OS_VERSION("osVersion"),
        APPLICATION_VERSION("tmVersion"),
        UDID("udid"),
        APPLICATION_TYPE("tmappid"),
        HEIGHT("height"),
        WIDTH("width"),
        DISCOUNT_CARD("cardNumber"),
        APP_API("app-apikey"), // white-label apps
        DISCOUNT_CODE("code"),
        DISCOUNT_TOKEN("token"),
        LANGUAGE("language"),
        DEVMODE("dev"),
        IGNORE_ANALYTICS("ignoreanalytics"),
        ROUTE("routeGeoLocations");

        private final String _key;

        HeaderKey(String key) {
            _key = key;
        }

        /**
         * Plain concatenation with no separator: prefix p and key lat give plat.
         */
        public String keyValue(String appPrefix) {
            return String.format("%s%s", appPrefix, _key);
        }
    }

    /**
     * Click kinds for announcement hits; getWebName is what goes into the analyticsLabel header
     * value.
     */
    public enum ClickType {
        url ("url"),
        email ("email"),
        phone ("phone");

        ClickType(String name){
            webName = name;
        }

        private String webName;

        public String getWebName() {
            return webName;
        }

    }
}
