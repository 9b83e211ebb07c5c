package im.delight.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Stand-in for the SimpleLocation library (not served): position updates from the platform's
 * LocationManager, the GPS provider when fine accuracy is asked for, else the network provider.
 * The caller must hold the location permission before beginUpdates.
 */
public class SimpleLocation {

    public interface Listener {
        void onPositionChanged();
    }

    private static final long INTERVAL_MS = 10000;

    private final LocationManager locationManager;
    private final String provider;
    private Listener listener;
    private Location position;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            position = location;
            if (listener != null) {
                listener.onPositionChanged();
            }
        }
    };

    public SimpleLocation(Context context) {
        this(context, true);
    }

    public SimpleLocation(Context context, boolean requireFine) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        provider = requireFine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts listening; until the first fix the position is the provider's last known one. */
    public void beginUpdates() {
        locationManager.removeUpdates(updates);
        if (position == null) {
            position = locationManager.getLastKnownLocation(provider);
        }
        locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0, updates, Looper.getMainLooper());
    }

    public void endUpdates() {
        locationManager.removeUpdates(updates);
    }

    public double getLatitude() {
        return position == null ? 0 : position.getLatitude();
    }

    public double getLongitude() {
        return position == null ? 0 : position.getLongitude();
    }
}
