package com.peldalio.fuelbookmanager.controller;

import android.content.Context;
import android.util.Log;

import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMPrice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * Static cache of nearby prices shared by all callers until resetController is called.
 */
public class MarketWatchController {

	private static final String TAG = MarketWatchController.class.getSimpleName();
	
	private static Comparator<TMPrice> _sortBy;
	private static ArrayList<TMPrice> _locations;
	
	private MarketWatchController() { }
	
	// static initializer
	static { resetController(); }
	
	
	/**
	 * gets the prices near the given coordinates, sorted, or the
	 * previously stored results.
	 * @param lat latitude to search near
	 * @param lon longitude to search near
	 * @return ArrayList<TMPrice> found near this location or previously stored results
	 */
	public static ArrayList<TMPrice> getNearbyPrices(Context appContext, double lat, double lon) {
		
		Log.d(TAG, "getNearbyPrices");
		
		// Once loaded, the list is returned for any coordinates; new lat and lon are ignored until
		// a reset.
		if (_locations == null) {
			Collection<? extends TMPrice> fetched = TMWebService.getLocations(appContext, lat, lon, true, FuelbookApplicationType.MANAGER);
			ArrayList<TMPrice> tempLocs = (fetched != null) ? new ArrayList<TMPrice>(fetched) : null;
			// Without a comparator the fetched result is discarded and null is returned, so the
			// next call fetches again.
			if ((tempLocs != null) && (_sortBy != null)) {
				Collections.sort(tempLocs, _sortBy);
				_locations = new ArrayList<TMPrice>(tempLocs);
			}
		}
		return _locations;
	}
	
	public static boolean hasData() {
		return (_locations != null);
	}
	
	public static void resetController() {
		_sortBy = TMPrice.DISTANCE_SORT;
		_locations = null;
	}
	
}
