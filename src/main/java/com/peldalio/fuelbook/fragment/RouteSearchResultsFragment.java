/*
 * Route search results reuse LocationsMapFragment with no changes or additions.
 */
package com.peldalio.fuelbook.fragment;

public class RouteSearchResultsFragment extends LocationsMapFragment {
}
