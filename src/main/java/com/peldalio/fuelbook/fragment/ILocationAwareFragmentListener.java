/*
 * Lets a fragment ask its host to request the device location.
 */
package com.peldalio.fuelbook.fragment;

public interface ILocationAwareFragmentListener {
    void requestLocation();
}
