package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Maps SDK's CameraUpdate (the Maps SDK can't draw or call back on these
 * machines): a camera position to go to, or a LatLngBounds to fit. A bounds is fitted as the real
 * map does: centred in Mercator and at the largest zoom (at most 21) at which it fits inside the
 * map less the padding, with the world 256 dp wide at zoom 0.
 */
public final class CameraUpdate {

    private static final float MAX_ZOOM = 21f;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** Where the camera goes on a map of widthPx x heightPx pixels. */
    CameraPosition apply(int widthPx, int heightPx, float density) {
        if (position != null) {
            return position;
        }
        double west = bounds.southwest.longitude;
        double lngSpan = bounds.northeast.longitude - west;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double southY = mercatorY(bounds.southwest.latitude);
        double northY = mercatorY(bounds.northeast.latitude);

        double worldPx = 256 * density;
        double width = Math.max(1, widthPx - 2 * padding);
        double height = Math.max(1, heightPx - 2 * padding);
        double zoom = MAX_ZOOM;
        if (lngSpan > 0) {
            zoom = Math.min(zoom, log2(width * 360 / (lngSpan * worldPx)));
        }
        if (northY > southY) {
            zoom = Math.min(zoom, log2(height * 2 * Math.PI / ((northY - southY) * worldPx)));
        }
        zoom = Math.max(0, zoom);

        double centerLng = west + lngSpan / 2;
        if (centerLng >= 180) {
            centerLng -= 360;
        }
        double centerLat = Math.toDegrees(2 * Math.atan(Math.exp((southY + northY) / 2)) - Math.PI / 2);
        return CameraPosition.builder().target(new LatLng(centerLat, centerLng)).zoom((float) zoom).build();
    }

    private static double mercatorY(double latitude) {
        // The map ends at about 85.05 degrees north and south.
        double clamped = Math.max(-85.05113, Math.min(85.05113, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
