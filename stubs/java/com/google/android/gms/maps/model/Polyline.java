package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps SDK's Polyline (the Maps SDK can't draw or call back on these machines): a
 * line that GoogleMap.addPolyline made. GoogleMap drops it from its polylines once remove() is
 * called. isRemoved() is the stand-in's own reader, for tests; a line is clicked through
 * GoogleMap.clickPolyline.
 */
public final class Polyline {

    private final List<LatLng> points;
    private int color;
    private float zIndex;
    /**
     * Fixed here, and points have no setter either, while the SDK's Polyline has setClickable and
     * setPoints.
     */
    private final boolean clickable;
    private boolean removed;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
        this.zIndex = options.getZIndex();
        this.clickable = options.isClickable();
    }

    /** A copy, as the real one returns. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
