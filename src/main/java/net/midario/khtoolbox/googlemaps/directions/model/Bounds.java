/*
 * Read-only holder of a box's northeast and southwest corners, each a latitude and longitude pair
 * with no getters of its own.
 */
package net.midario.khtoolbox.googlemaps.directions.model;

public class Bounds {

	LatLong northeast;
	LatLong southwest;

	public LatLong getNortheast() {
		return northeast;
	}

	public LatLong getSouthwest() {
		return southwest;
	}

	public static class LatLong {
		double lat;
		double lng;
	}
}
