package net.midario.khtoolbox.googlemaps.directions.model;

/**
 * The root of a directions answer: its routes.
 */
public class DirectionsResponse {

	/**
	 * Filled by Gson; stays null when the answer has no routes key.
	 */
	Route[] routes;
	String status;

	/**
	 * Never null: an answer without routes gives an empty array.
	 */
	public Route[] getRoutes() {
		return routes == null ? new Route[0] : routes;
	}
}
