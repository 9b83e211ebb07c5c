/*
 * Pairs a display text with a numeric value; Route adds up these values for leg durations.
 */
package net.midario.khtoolbox.googlemaps.directions.model;

public class TextValuePair {
	
	String text;
	long   value;
	
	public String getText() {
		return text;
	}
	public long getValue() {
		return value;
	}

}
