/*
 * Fetches directions from the Google Directions web service asynchronously and parses the JSON
 * reply with Gson into a DirectionsResponse kept on the controller. requestDirections creates an
 * OkHttpClient once, builds the URL through makeDirectionsURL, and enqueues the call. Results
 * arrive through a DirectionsControllerDelegate, after which getDirectionsResponse returns the
 * parsed object. The origin and destination fields with their accessors are separate from the
 * arguments that requestDirections actually sends.
 */
package net.midario.khtoolbox.googlemaps.directions;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.midario.khtoolbox.googlemaps.directions.model.DirectionsResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DirectionsController {
    /**
     * The four placeholders take the service address, the encoded origin, the encoded destination
     * and the key, in that order. The alternatives parameter is appended after formatting.
     */
    private static String DIRECTIONS_URL = "%s?origin=%s&destination=%s&key=%s";
    /** The web service's address; the system property directions.url puts another in its place. */
    private static final String DIRECTIONS_SERVICE = "https://maps.googleapis.com/maps/api/directions/json";
    private OkHttpClient client;
    private String apiKey;
    /**
     * Each successful parse replaces this. After a failed request it still holds the previous
     * result, or null if none has succeeded yet.
     */
    private DirectionsResponse directionsResponse;
    protected String origin;
    protected String destination;

    protected Gson gson = new GsonBuilder().create();
    private boolean shouldRetrieveAlternateRoutes = false;

    public DirectionsController(String apiKey) {
        this.apiKey = apiKey;
    }

    public DirectionsController(String origin,
                                String destination,
                                String apiKey) {
        this.origin = origin;
        this.destination = destination;
        this.apiKey = apiKey;
    }
    /**
     * For each request, onFailure and onResponse together call exactly one of these methods. The
     * exception is an exception thrown inside onDirectionsResponseReceived: it is caught and
     * reported to onDirectionsResponseError as well.
     */
    public interface DirectionsControllerDelegate {
        public void onDirectionsResponseReceived();
        public void onDirectionsResponseError(String error);
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(final String destination) {
        this.destination = destination;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public DirectionsResponse getDirectionsResponse() {
        return directionsResponse;
    }

    public void requestDirections(final String origin,
                                  final String destination,
                                  final DirectionsControllerDelegate delegate) {
        // The client is built on the first request and reused after that, so later calls share its
        // connection pool.
        if(client == null) {
            client = new OkHttpClient.Builder().build();
        }

        Request request = new Request.Builder().url(makeDirectionsURL(origin,
                destination,
                apiKey)).build();
        // enqueue returns at once, and OkHttp runs the callbacks on a background thread. Delegate
        // methods must therefore hand off to the main thread before touching views.
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                delegate.onDirectionsResponseError(e.getMessage());
            }

            @Override public void onResponse(Call call, Response response)
                    throws IOException {
                // For a non-2xx status, the error passed on is the HTTP reason phrase rather than
                // the response body.
                if (!response.isSuccessful()) {
                    delegate.onDirectionsResponseError(response.message());
                } else {
                    try {
                        // A malformed or unexpected body throws here and is reported through the
                        // catch below, which leaves directionsResponse unchanged.
                        directionsResponse = gson.fromJson(
                                response.body().charStream(),
                                DirectionsResponse.class);
                        delegate.onDirectionsResponseReceived();
                    } catch(Exception e) {
                        delegate.onDirectionsResponseError(e.getMessage());
                    }

                }
                // Closing releases the connection. It runs after both branches, because every path
                // above either catches its exception or throws none.
                response.close();
            }
        });
    }

    private String makeDirectionsURL(final String origin,
                                     final String destination,
                                     final String ApiKey) {
        String destinationEncoded = "";
        String originEncoded = "";
        try {
            // URLEncoder uses form encoding, so "a b" becomes "a+b". If encoding fails, both
            // values stay empty strings.
            originEncoded = URLEncoder.encode(origin, "utf-8");
            destinationEncoded = URLEncoder.encode(destination, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The property is read on every call, so setting it changes the address used by the next
        // request.
        String service = System.getProperty("directions.url", DIRECTIONS_SERVICE);
        // the API key is masked in the log output
        Log.d(getClass().getSimpleName(),
                String.format(DIRECTIONS_URL,service,originEncoded,destinationEncoded,"***") +
                        "&alternatives=" +
                        Boolean.toString(shouldRetrieveAlternateRoutes));
        // With the flag false, the URL ends with "&key=<apiKey>&alternatives=false".
        return String.format(DIRECTIONS_URL,
                service,
                originEncoded,
                destinationEncoded,
                ApiKey) +
                "&alternatives=" +
                Boolean.toString(shouldRetrieveAlternateRoutes);
    }

    public boolean shouldRetrieveAlternateRoutes() {
        return shouldRetrieveAlternateRoutes;
    }

    /**
     * The flag is read only when the URL is built, so a change applies to the next
     * requestDirections call and not to one already queued.
     */
    public void setShouldRetrieveAlternateRoutes(
            boolean shouldRetrieveAlternateRoutes) {
        this.shouldRetrieveAlternateRoutes = shouldRetrieveAlternateRoutes;
    }
}
