package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Maps SDK's BitmapDescriptor (the Maps SDK can't draw or call back on these
 * machines): a marker image, kept as the bitmap it was made from or as the hue of a default
 * marker. getBitmap() and getHue() are the stand-in's own readers, for tests.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The bitmap given to fromBitmap, or null for a default marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The hue given to defaultMarker, or NaN for a bitmap. */
    public float getHue() {
        return hue;
    }
}
