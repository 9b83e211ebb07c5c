package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps SDK's GoogleMap (the Maps SDK can't draw or call back on these machines):
 * it draws nothing and only keeps what it is given, the markers, polylines, camera, map type, UI
 * settings and listeners. Camera updates, animated or not, apply at once.
 *
 * <p>The my-location layer, while enabled, follows the device's location as the real one does:
 * each fix of the LocationManager's GPS and network providers goes to the OnMyLocationChangeListener.
 *
 * <p>Test hooks, standing for what a user does on a real map: clickMarker, clickInfoWindow,
 * dragMarker, clickMap and clickPolyline run the listeners the code set. They throw
 * IllegalStateException where the user could not do that (a removed marker, a marker that isn't
 * draggable, an info window that isn't shown, a line that isn't clickable). getMarkers,
 * getPolylines, getInfoWindowMarker and getInfoWindowView read what the map holds;
 * getCameraPosition reads the camera.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /**
     * No method here checks for the main thread; the real GoogleMap throws IllegalStateException
     * when called off it.
     */
    private final Context context;
    private View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    private final LocationListener myLocationListener = location -> {
        if (onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    };

    GoogleMap(Context context, CameraPosition camera) {
        this.context = context;
        this.cameraPosition = camera != null ? camera
                : CameraPosition.builder().target(new LatLng(0, 0)).zoom(0).build();
    }

    /** The view whose size camera updates fit bounds to; SupportMapFragment sets it. */
    void setView(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Position must be specified.");
        }
        prune();
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        prune();
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Without a laid-out view the screen size is used; the real map throws
        // IllegalStateException when fitting bounds before layout.
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        cameraPosition = update.apply(width, height, metrics.density);
    }

    /** No animation here: the camera is where the update puts it as soon as this returns. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * As the real one, throws SecurityException when enabling without a location permission. On,
     * the layer takes the GPS and network fixes; off, it stops.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled && !myLocationEnabled) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, 0, 0, myLocationListener, Looper.getMainLooper());
                }
            }
        } else if (!enabled) {
            manager.removeUpdates(myLocationListener);
        }
        this.myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        this.onPolylineClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        this.onMarkerDragListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        this.onMyLocationChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    // ---- test hooks: what a user does on the map ----

    /**
     * A tap on the marker: runs the marker-click listener and, when there is none or it returns
     * false, does what the real map does by default: moves the camera to the marker and shows its
     * info window (when it has a title or an InfoWindowAdapter is set). Returns what the listener
     * returned (false without one).
     */
    public boolean clickMarker(Marker marker) {
        checkOnMap(marker);
        boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!handled) {
            cameraPosition = CameraPosition.builder().target(marker.getPosition()).zoom(cameraPosition.zoom).build();
            hideInfoWindow();
            if (marker.getTitle() != null || infoWindowAdapter != null) {
                infoWindowMarker = marker;
                if (infoWindowAdapter != null) {
                    infoWindowView = infoWindowAdapter.getInfoWindow(marker);
                    if (infoWindowView == null) {
                        infoWindowView = infoWindowAdapter.getInfoContents(marker);
                    }
                }
            }
        }
        return handled;
    }

    /** A tap on the info window shown for the marker (clickMarker shows it). */
    public void clickInfoWindow(Marker marker) {
        checkOnMap(marker);
        if (getInfoWindowMarker() != marker) {
            throw new IllegalStateException("the info window of " + marker + " is not shown");
        }
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * A long press and drag of a draggable marker to the given point: onMarkerDragStart, then the
     * marker moves, then onMarkerDrag and onMarkerDragEnd.
     */
    public void dragMarker(Marker marker, LatLng to) {
        checkOnMap(marker);
        if (!marker.isDraggable()) {
            throw new IllegalStateException(marker + " is not draggable");
        }
        if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (onMarkerDragListener != null) {
            // One onMarkerDrag for the whole move, where the real map calls it repeatedly during
            // the drag.
            onMarkerDragListener.onMarkerDrag(marker);
            onMarkerDragListener.onMarkerDragEnd(marker);
        }
    }

    /** A tap on the map away from markers and lines: hides the info window, runs the listener. */
    public void clickMap(LatLng point) {
        hideInfoWindow();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** A tap on a clickable polyline. */
    public void clickPolyline(Polyline polyline) {
        if (polyline.isRemoved() || !polylines.contains(polyline)) {
            throw new IllegalStateException("the polyline is not on this map");
        }
        if (!polyline.isClickable()) {
            throw new IllegalStateException("the polyline is not clickable");
        }
        if (onPolylineClickListener != null) {
            onPolylineClickListener.onPolylineClick(polyline);
        }
    }

    // ---- test hooks: what the map holds ----

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        prune();
        return new ArrayList<>(markers);
    }

    /** The polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        prune();
        return new ArrayList<>(polylines);
    }

    /** The marker whose info window is shown, or null. */
    public Marker getInfoWindowMarker() {
        if (infoWindowMarker != null && infoWindowMarker.isRemoved()) {
            hideInfoWindow();
        }
        return infoWindowMarker;
    }

    /**
     * The view the InfoWindowAdapter gave for the shown info window (getInfoWindow, else
     * getInfoContents), or null when none is shown or the default window is.
     */
    public View getInfoWindowView() {
        return getInfoWindowMarker() != null ? infoWindowView : null;
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
    }

    private void checkOnMap(Marker marker) {
        if (marker.isRemoved() || !markers.contains(marker)) {
            throw new IllegalStateException(marker + " is not on this map");
        }
    }

    private void prune() {
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markers.get(i).isRemoved()) {
                markers.remove(i);
            }
        }
        for (int i = polylines.size() - 1; i >= 0; i--) {
            if (polylines.get(i).isRemoved()) {
                polylines.remove(i);
            }
        }
    }
}
