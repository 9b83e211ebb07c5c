package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's Marker (the Maps SDK can't draw or call back on these machines): a
 * pin that GoogleMap.addMarker made. GoogleMap drops it from its markers once remove() is called.
 * isRemoved() and getIcon() are the stand-in's own readers, for tests; a marker is clicked or
 * dragged through GoogleMap.clickMarker and GoogleMap.dragMarker.
 */
public final class Marker {

    private LatLng position;
    /**
     * Title, snippet, icon, z-index and draggable are fixed here, while the SDK's Marker has a
     * setter for each.
     */
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final float zIndex;
    private final boolean draggable;
    private boolean removed;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.zIndex = options.getZIndex();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latlng;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        removed = true;
    }

    /** Null means the default marker image. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + "}";
    }
}
