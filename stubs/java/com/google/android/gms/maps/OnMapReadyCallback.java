package com.google.android.gms.maps;

/**
 * Stand-in for the Maps SDK's OnMapReadyCallback (the Maps SDK can't draw or call back on these
 * machines): SupportMapFragment.getMapAsync hands it the fragment's GoogleMap.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
