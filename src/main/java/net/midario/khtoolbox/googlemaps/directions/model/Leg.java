/*
 * Read-only record of one leg: distance and duration as text and value pairs, plus start and end
 * addresses with their coordinates. Nothing here assigns the fields, so the getters return null
 * until something fills the object. Route sums each leg's duration value into its total.
 */
package net.midario.khtoolbox.googlemaps.directions.model;

public class Leg {
   
   TextValuePair distance;
   TextValuePair duration;
   
   String  end_address;
   JsonLatLong end_location;
   
   String  start_address;
   JsonLatLong start_location;
   
   public TextValuePair getDistance() {
      return distance;
   }
   public TextValuePair getDuration() {
      return duration;
   }
   public String getEnd_address() {
      return end_address;
   }
   public JsonLatLong getEnd_location() {
      return end_location;
   }
   public String getStart_address() {
      return start_address;
   }
   public JsonLatLong getStart_location() {
      return start_location;
   }
   
}
