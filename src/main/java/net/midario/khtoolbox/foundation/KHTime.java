package net.midario.khtoolbox.foundation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time deltas and date texts.
 */
public class KHTime {

	private static final long MILLIS_PER_MINUTE = 60 * 1000;
	private static final String DESCRIPTIVE_DATE_FORMAT = "MMMM d, yyyy";

	/**
	 * Whole minutes from one time to another, truncated (59 seconds gives 0).
	 */
	public static long getMinuteDelta(long fromMillis, long toMillis) {
		// Integer division truncates toward zero, so a time in the future gives 0 or a negative
		// count.
		return (toMillis - fromMillis) / MILLIS_PER_MINUTE;
	}

	/**
	 * True when the time lies less than 60 minutes before now.
	 */
	public static boolean isWithinLastHour(long millis) {
		// A time in the future also counts, since its delta is below 60.
		return getMinuteDelta(millis, System.currentTimeMillis()) < 60;
	}

	/**
	 * A date for people, e.g. "March 5, 2013".
	 */
	public static String getDescriptiveDateString(long millis) {
		// Locale.US keeps English month names; the device's time zone is used.
		return new SimpleDateFormat(DESCRIPTIVE_DATE_FORMAT, Locale.US).format(new Date(millis));
	}

	/**
	 * How long ago the time was: "secs ago", "1 minute ago", "37 mins ago", "1 hour ago",
	 * "5 hours ago", "1 day ago", "3 days ago".
	 */
	public static String getTimeAgoString(long millis) {
		long minutes = getMinuteDelta(millis, System.currentTimeMillis());

		// Also catches times in the future, whose delta is zero or negative.
		if (minutes < 1) {
			return "secs ago";
		}
		if (minutes < 60) {
			return minutes + (minutes == 1 ? " minute ago" : " mins ago");
		}
		// Truncated: 150 minutes gives "2 hours ago".
		long hours = minutes / 60;
		if (hours < 24) {
			return hours + (hours == 1 ? " hour ago" : " hours ago");
		}
		// 3000 minutes gives 50 hours, then "2 days ago"; there is no week or month step.
		long days = hours / 24;
		return days + (days == 1 ? " day ago" : " days ago");
	}

	/**
	 * A time of day on the 12-hour clock: 14 and 5 give "2:05 PM", 0 and 30 give "12:30 AM".
	 */
	public static String timeStringFromHoursMinutes(int hourOfDay, int minute) {
		int hour = hourOfDay % 12 == 0 ? 12 : hourOfDay % 12;
		return String.format(Locale.US, "%d:%02d %s", hour, minute, hourOfDay < 12 ? "AM" : "PM");
	}

	/**
	 * The date in the given pattern, in English and GMT, as HTTP dates are written.
	 */
	public static String formattedDateWithFormatter(Date date, String pattern) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(date);
	}
}
