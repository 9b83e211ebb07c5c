package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Places SDK's rectangular area (the SDK can't be had here): its south-west and
 * north-east corners.
 */
public final class RectangularBounds {

    private final LatLng southwest;
    private final LatLng northeast;

    private RectangularBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static RectangularBounds newInstance(LatLng southwest, LatLng northeast) {
        return new RectangularBounds(southwest, northeast);
    }

    public boolean contains(double latitude, double longitude) {
        return latitude >= southwest.latitude && latitude <= northeast.latitude
                && longitude >= southwest.longitude && longitude <= northeast.longitude;
    }
}
