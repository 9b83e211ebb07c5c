package net.midario.khtoolbox.foundation;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number formatting and distances shared by the apps' models and screens.
 */
public class KHMath {

	private static final double EARTH_RADIUS_IN_MILES = 3958.8;

	/**
	 * The value with exactly the given number of fraction digits, rounded half-up, with a '.'
	 * whatever the locale: 3.4594 at 3 gives "3.459", 12.34 at 1 gives "12.3", 2 at 2 gives "2.00".
	 */
	public static String getStringFromDouble(double value, int decimals) {
		// Double.toString gives the shortest decimal text, so 2.675 at 2 gives "2.68", not the
		// binary value's "2.67". NaN or infinity throws NumberFormatException.
		return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * Same as getStringFromDouble.
	 */
	public static String doubleToString(double value, int decimals) {
		return getStringFromDouble(value, decimals);
	}

	/**
	 * Great-circle distance in statute miles between two points given in degrees.
	 */
	public static double distanceBetweenPoints(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// min(1, ...) keeps asin's argument in range when rounding pushes sqrt(a) just above 1 for
		// nearly opposite points.
		return 2 * EARTH_RADIUS_IN_MILES * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
