/*
 * Read-only record of one step within a leg: distance and duration pairs, start and end
 * coordinates, instruction text, maneuver, travel mode and the step's own polyline. The fields are
 * package-private with getters only, so their values come from whatever fills the object.
 */
package net.midario.khtoolbox.googlemaps.directions.model;

public class Step {

	TextValuePair distance;
	TextValuePair duration;
	JsonLatLong end_location;
	String html_instructions;
	String maneuver;
	Polyline polyline;
	JsonLatLong start_location;
	String travel_mode;
	
	public TextValuePair getDistance() {
		return distance;
	}
	public TextValuePair getDuration() {
		return duration;
	}
	public JsonLatLong getEnd_location() {
		return end_location;
	}
	public String getHtml_instructions() {
		return html_instructions;
	}
	public String getManeuver() {
		return maneuver;
	}
	public Polyline getPolyline() {
		return polyline;
	}
	public JsonLatLong getStart_location() {
		return start_location;
	}
	public String getTravel_mode() {
		return travel_mode;
	}
	
}
