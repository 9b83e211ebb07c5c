/*
 * Finds a device location for subclasses by trying several sources in turn. These are the fused
 * provider's last location, a location cached in shared preferences that is at most 300 minutes
 * old, and live updates from the fused provider and from a SimpleLocation. On timeout it tries a
 * second SimpleLocation, then the platform LocationManager's last known fixes. Connecting the
 * GoogleApiClient in onStart leads to onConnected, which either asks for permissions or starts the
 * lookup; a permission grant starts it again along with a 10-second watchdog. Each successful path
 * ends in onLocationRetrieved, which stops both update sources and writes the fix and the time to
 * the cache.
 */
package com.peldalio.fuelbook;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import im.delight.android.location.SimpleLocation;

import java.util.Date;

/**
 * Base class for activities that need to request permissions
 */
public class LocationAwareActivity extends FBBaseActivity implements
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Set when live updates were wanted before the client connected; stop, suspension and failure
     * clear it.
     */
    private boolean shouldRetrieveCachedLocationOnConnect = false;
    private SimpleLocation simpleLocation;
    private SimpleLocation.Listener simpleLocationListener;
    /**
     * Passed to requestLocationUpdates with its default settings, since the shown code never
     * configures it.
     */
    private LocationRequest locationRequest = new LocationRequest();
    /**
     * Step in the timeout fallback chain: from INITIAL the watchdog swaps in a second
     * SimpleLocation, and from SECOND it reads last known fixes.
     */
    protected LocationState locationState = LocationState.INITIAL;
    protected Handler autoProgressHandler;
    /**
     * Watchdog delay, multiplied by 1000 for postDelayed, so 10000 ms.
     */
    private final static int TIME_DISMISS_PROGRESS_SECONDS = 10;

    /**
     * Posted after a permission grant and again after the first fallback, so a lookup that reports
     * nothing within the delay moves on to the next strategy.
     */
    Runnable autoDismissRunnable = new Runnable() {
        @Override
        public void run() {
            handleProgressStuck();
        }
    };

    /**
     * Provides the entry point to Google Play services.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Shared result of every strategy; onLocationRetrieved dereferences it, so it must be non-null
     * whenever that method runs.
     */
    protected Location lastLocation;
    /**
     * True only from onConnected until the next stop, suspension or failure; it decides whether
     * fused updates can be requested now or must wait.
     */
    private boolean hasConnected = false;

    protected enum LocationState {
        INITIAL, SECOND, LAST, UNKNOWN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        if (simpleLocation == null) {
            simpleLocation = new SimpleLocation(this);
            // Kept in a field so handleProgressStuck can attach the same listener to a replacement
            // SimpleLocation.
            simpleLocationListener = new SimpleLocation.Listener() {
                @Override
                public void onPositionChanged() {
                    Log.d(TAG,"onPositionChanged");
                    // Only latitude and longitude are copied, under an empty provider name, and
                    // updates stop after this first position.
                    lastLocation = new Location("");
                    lastLocation.setLatitude(simpleLocation.getLatitude());
                    lastLocation.setLongitude(simpleLocation.getLongitude());
                    simpleLocation.endUpdates();
                    onLocationRetrieved();
                }
            };
            simpleLocation.setListener(simpleLocationListener);
        }

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        autoProgressHandler = new Handler();
    }

    public void onStart() {
        // Each start reconnects, so onConnected runs again and repeats the permission check or
        // lookup.
        googleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        googleApiClient.disconnect();
        // Reset so a deferred request is not carried past the stop into the next session.
        hasConnected = false;
        shouldRetrieveCachedLocationOnConnect = false;
        super.onStop();
    }

    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, the cache or fused lookup runs at once, the watchdog is armed, and
                    // SimpleLocation starts as a parallel source.
                    checkForCachedLocationOrUpdate();
                    autoProgressHandler.postDelayed(autoDismissRunnable,TIME_DISMISS_PROGRESS_SECONDS*1000);
                    simpleLocation.beginUpdates();
                } else {
                    // permission denied
                    locationRequestDenied();
                }
                return;
            }
        }
    }

    @Override
    protected void onPause() {
        if (simpleLocation != null) {
            simpleLocation.endUpdates();
        }
        super.onPause();
    }

    protected Location checkForCachedLocation() {
        // Returns the fused last location or an in-window cached one without asking for updates,
        // or null if neither exists; a hit also runs onLocationRetrieved.
        checkForCachedLocationOrUpdate(false);
        return lastLocation;
    }

    protected void checkForCachedLocationOrUpdate(){
        checkForCachedLocationOrUpdate(true);
    }

    /**
     * Sources are tried in order: fused last location, then the cache, then live updates only if
     * requestLocation is true. Example: with no fused fix and a cache written 200 minutes ago, the
     * cached coordinates are used; at 301 minutes the cache is null and updates begin.
     */
    private void checkForCachedLocationOrUpdate(boolean requestLocation) {
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        if (lastLocation != null) {
            onLocationRetrieved();
        } else if (loadLocationFromCacheIfInWindow() != null) {
            // The cache is read a second time to fill lastLocation.
            lastLocation = loadLocationFromCacheIfInWindow();
            onLocationRetrieved();
        } else if (requestLocation) {
            // if not connected we defer the request until connected
            if (hasConnected) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        googleApiClient,
                        locationRequest,
                        this
                );
            } else {
                shouldRetrieveCachedLocationOnConnect = true;
            }
            // SimpleLocation starts whether or not the fused request went out, so two sources race
            // and the first to report ends both through onLocationRetrieved.
            simpleLocation.beginUpdates();
        }
    }

    protected void locationRequestDenied() {
        shouldShowLocationPermissionsRationale();
    }

    protected void handleProgressStuck() {
        Log.d(TAG,"handleProgressStuck");
        // Removes any pending watchdog so only the one posted below can fire.
        autoProgressHandler.removeCallbacks(autoDismissRunnable);
        if (locationState == LocationState.INITIAL) {
            Log.d(TAG,"trying alternative location update strategy");
            simpleLocation.endUpdates();
            // The old instance is replaced, and the listener created in onCreate is registered on
            // the new one.
            simpleLocation = new SimpleLocation(this,false);
            simpleLocation.setListener(simpleLocationListener);
            autoProgressHandler.postDelayed(autoDismissRunnable,TIME_DISMISS_PROGRESS_SECONDS*1000);
            simpleLocation.beginUpdates();
            // The next timeout will take the last-known-fix branch.
            locationState = LocationState.SECOND;
        } else if (locationState == LocationState.SECOND) {
            Log.d(TAG,"hail mary on lastKnownLocation");
            simpleLocation.endUpdates();
            // GPS, then network, then passive are tried, each only if its provider is enabled and
            // the earlier ones gave null. If all give null, nothing is retrieved and the state
            // stays SECOND.
            if (mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (mLocationManager != null && lastLocation == null && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (mLocationManager != null && lastLocation == null && mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                lastLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            if (lastLocation != null) {
                onLocationRetrieved();
            }
        }
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle arg0) {
        hasConnected = true;

        if (hasLocationPermissions()) {
            // Both branches call with true; the deferred flag is cleared once it has been used.
            if (shouldRetrieveCachedLocationOnConnect) {
                checkForCachedLocationOrUpdate(true);
                shouldRetrieveCachedLocationOnConnect = false;
            } else {
                checkForCachedLocationOrUpdate();
            }
        } else {
            requestLocationPermissions();
        }
    }

    public void onLocationRetrieved() {
        try {
            // Any exception from removing fused updates is printed and ignored so SimpleLocation
            // still stops and the cache is still written.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        simpleLocation.endUpdates();
        // The cache time is stored as epoch milliseconds, and the coordinates are narrowed to
        // float, about seven significant digits. Each key is written in its own asynchronous edit.
        getSharedPreferences("location_cache", 0).edit().putLong("last_cache", new Date().getTime()).apply();
        getSharedPreferences("location_cache", 0).edit().putFloat("latitude", (float) lastLocation.getLatitude()).apply();
        getSharedPreferences("location_cache", 0).edit().putFloat("longitude", (float) lastLocation.getLongitude()).apply();
    }

    private Location loadLocationFromCacheIfInWindow() {
        long lastCache = getSharedPreferences("location_cache", 0).getLong("last_cache", -1);
        // -1 is the default for a missing key, meaning nothing has been cached yet.
        if (lastCache == -1) return null;
        Date now = new Date();
        long timeSinceLastcache = now.getTime() - lastCache;
        // Integer division truncates. Example: 18,059,000 ms gives 18059 s, then 300 min, so the
        // cache is still in the window.
        long timeSinceInMinutes = (timeSinceLastcache/1000) / 60;
        // A negative difference, such as after the clock moved back, also falls inside the window.
        if (timeSinceInMinutes <= 300) {
            Location location = new Location("");
            // A missing key reads as 0.
            location.setLatitude(getSharedPreferences("location_cache", 0).getFloat("latitude", 0));
            location.setLongitude(getSharedPreferences("location_cache", 0).getFloat("longitude", 0));
            return location;
        }
        return null;
    }

    /**
     * Runs when the GoogleApiClient object connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Clearing the flags makes later fused requests wait for the next onConnected.
        hasConnected = false;
        shouldRetrieveCachedLocationOnConnect = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        hasConnected = false;
        shouldRetrieveCachedLocationOnConnect = false;
    }

    /**
     * Runs when the fused location provider delivers a new location.
     */
    @Override
    public void onLocationChanged(Location newLocation) {
        // Fused updates from requestLocationUpdates arrive here and finish the lookup like the
        // other sources.
        lastLocation = newLocation;
        onLocationRetrieved();
    }
}
