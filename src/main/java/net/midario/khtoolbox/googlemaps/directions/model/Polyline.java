/*
 * Holds a path's points as a single string, exposed read-only.
 */
package net.midario.khtoolbox.googlemaps.directions.model;

public class Polyline {

	String points;

	public String getPoints() {
		return points;
	}
}
