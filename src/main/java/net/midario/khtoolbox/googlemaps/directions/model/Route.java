/*
 * Read-only route with bounds, legs, overview path and summary, plus a total duration summed from
 * the legs and formatted as hours and minutes.
 */
package net.midario.khtoolbox.googlemaps.directions.model;

public class Route {

	Bounds bounds;
	String copyrights;
	/**
	 * Transient cache of the summed leg durations; zero means not yet computed, so a route whose
	 * legs total zero is summed again on every call.
	 */
	private transient long duration = 0;
	Leg[] legs;
	Polyline overview_polyline;
	String summary;
	
	public Bounds getBounds() {
		return bounds;
	}
	public String getCopyrights() {
		return copyrights;
	}
	public Leg[] getLegs() {
		return legs;
	}
	public Polyline getOverview_polyline() {
		return overview_polyline;
	}
	public String getSummary() {
		return summary;
	}
	public long getDuration() {
	   if (duration == 0) {
	      for (Leg leg : legs) {
	         duration += leg.getDuration().getValue();
	      }
	   }
		return duration;
	}
	public String getTravelTime() {
	   // Fills the cache first because the format reads the field directly; for example 5430 gives
	   // 1 hr and 1830 left, shown as 1 hr 30 min.
	   this.getDuration();
      return String.format("%d hr %d min", duration/3600, (duration % 3600)/60);
	}
	
}
