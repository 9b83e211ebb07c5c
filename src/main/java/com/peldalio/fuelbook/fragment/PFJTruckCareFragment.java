package com.peldalio.fuelbook.fragment;

/**
 * The PFJ Truck Care tab: the service dealer search, as SearchServiceLocationsFragment.
 */
public class PFJTruckCareFragment extends SearchServiceLocationsFragment {
}
