/*
 * Read-only latitude and longitude pair with getters and no setters.
 */
package net.midario.khtoolbox.googlemaps.directions.model;

public class JsonLatLong {

	   double       lat; 
	   double       lng;

	public double getLat() {
		return lat;
	}
	public double getLng() {
		return lng;
	}
}
