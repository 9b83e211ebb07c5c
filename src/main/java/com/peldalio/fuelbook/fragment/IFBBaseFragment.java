/*
 * Callbacks for location results, missing location permission and activity back presses.
 */
package com.peldalio.fuelbook.fragment;

import android.location.Location;

public interface IFBBaseFragment {
    void noLocationPermission();

    void onLocationRetrieved(Location location);

    boolean activityBackPressed();
}
