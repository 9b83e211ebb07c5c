package com.peldalio.fuelbookshared.controller;

import android.content.Context;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMPrice;

import java.util.ArrayList;
import java.util.Collections;

public class ParkingSearchController
{
	
	/**
	 * This will fetch the locations near the provided coordinates
	 * and return the collection of locations.
	 * @param context of request
	 * @param latitude of the place being searched near
	 * @param longitude of the place being searched near
	 * @param type application type of the request
	 * @return ArrayList<TMLocation> of locations matching the search criteria.
	 * The locations will be returned in distance order based on the search coordinates provided
	 */
	public static ArrayList<TMLocation> getLocations(Context context, double latitude, double longitude, FuelbookApplicationType type)
	{
		// Results are reordered in place by distance.
		ArrayList locations = TMWebService.getLocations(context, latitude, longitude, false, type);
		// Raw list sorted with the price comparator; the elements must be types that comparator
		// accepts.
		Collections.sort(locations, TMPrice.DISTANCE_SORT);
		return locations;
	}
}
