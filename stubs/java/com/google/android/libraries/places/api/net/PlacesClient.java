/*
 * Matches come from a fixed table of fourteen places, not from the Places service: names holding
 * the trimmed, lower-cased query, so a null or empty query gives none.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Places SDK's client (the SDK and its server can't be had here): autocomplete
 * over a dozen US truck hubs, those whose name holds the typed text, the ones inside the location
 * bias first.
 */
public class PlacesClient {

    private static final Object[][] PLACES = {
            {"Albuquerque, NM, USA", 35.0844, -106.6504},
            {"Amarillo, TX, USA", 35.2220, -101.8313},
            {"Oklahoma City, OK, USA", 35.4676, -97.5164},
            {"Little Rock, AR, USA", 34.7465, -92.2896},
            {"Memphis, TN, USA", 35.1495, -90.0490},
            {"Nashville, TN, USA", 36.1627, -86.7816},
            {"Dallas, TX, USA", 32.7767, -96.7970},
            {"San Antonio, TX, USA", 29.4241, -98.4936},
            {"Laredo, TX, USA", 27.5306, -99.4803},
            {"El Paso, TX, USA", 31.7619, -106.4850},
            {"Houston, TX, USA", 29.7604, -95.3698},
            {"North Platte, NE, USA", 41.1239, -100.7654},
            {"Omaha, NE, USA", 41.2565, -95.9345},
            {"Des Moines, IA, USA", 41.5868, -93.6250},
    };

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.US);
        RectangularBounds bias = request.getLocationBias();
        List<AutocompletePrediction> inside = new ArrayList<>();
        List<AutocompletePrediction> outside = new ArrayList<>();
        for (Object[] place : PLACES) {
            String name = (String) place[0];
            if (query.isEmpty() || !name.toLowerCase(Locale.US).contains(query)) continue;
            boolean near = bias == null || bias.contains((Double) place[1], (Double) place[2]);
            (near ? inside : outside).add(new AutocompletePrediction(name));
        }
        inside.addAll(outside);
        // Returns a task that is already complete, while the real client's task completes later.
        return Tasks.forResult(new FindAutocompletePredictionsResponse(inside));
    }
}
