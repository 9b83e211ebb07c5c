/*
 * Defines the common base for social posts: a source tag, id, message, links and a creation
 * instant, plus local-time fields derived from that instant. Subclasses fill the protected fields
 * while parsing JSON and then call configureLocalTimestamp. compareTo uses the resulting timestamp
 * to sort posts newest first, with undated posts last.
 */
package net.midario.khtoolbox.social;

import java.net.URL;
import java.util.Calendar;

import net.midario.khtoolbox.foundation.KHTime;
import net.midario.khtoolbox.webservices.KHJSONContainer;

public abstract class KHSocialItem extends KHJSONContainer implements Comparable<Object> {

    /**
     * When a post at 10:00 is compared with one at 09:00, Calendar.compareTo returns 1, which is
     * negated to -1, so the later post sorts first. Posts without a timestamp sort after dated
     * ones and tie with each other, and any object that is not a social item compares as greater.
     */
    public int compareTo(Object other) {

        if (other instanceof KHSocialItem) {

            KHSocialItem so = (KHSocialItem) other;

            if (hasTimestamp() == false) {

                if (so.hasTimestamp() == false) {

                    return 0;

                }

                else {

                    return 1;

                }

            }

            else if (so.hasTimestamp() == false) {

                return -1;

            }

            // Compare timestamps
            else {

                int result = timestamp().compareTo(so.timestamp());
                result = result * -1;
                return result;

            }

        }

        else {

            return 1;

        }

    }

    public int source() {

        return _source;

    }

    /**
     * Maps the source constant to a display name; any other value, including the default
     * SOURCE_FOR_UNKNOWN, gives unknown.
     */
    public String sourceToString() {

        if (_source == KHSocialItem.SOURCE_FOR_TWITTER) { return "Twitter"; }

        else if (_source == KHSocialItem.SOURCE_FOR_FACEBOOK) { return "Facebook"; }

        return "unknown";

    }

    protected int _source = KHSocialItem.SOURCE_FOR_UNKNOWN;

    public static final int SOURCE_FOR_TWITTER = 0;
    public static final int SOURCE_FOR_FACEBOOK = 1;
    public static final int SOURCE_FOR_UNKNOWN = -1;

    public String id() { return _id; }

    protected String _id;

    public Calendar createdAtInGMT() { return _createdAtInGMT; }

    protected Calendar _createdAtInGMT;

    public String message() { return _message; }

    protected String _message;

    public URL urlToView() {

        return _urlToView;

    }

    protected URL _urlToView;

    public URL urlAccountImage() { return _urlAccountImage; }

    protected URL _urlAccountImage;

    public boolean hasUrlToView() {

        // Calls the getter rather than reading the field, so a subclass that builds the link
        // lazily is honoured.
        return urlToView() != null;

    }

    protected Calendar _timestamp;

    public Calendar timestamp() { return _timestamp; }

    public boolean hasTimestamp() { return timestamp() != null; }

    protected Integer _timestampYear;

    public Integer timestampYear() { return _timestampYear; }

    protected Integer _timestampMonth;

    public Integer timestampMonth() { return _timestampMonth; }

    protected Integer _timestampDayOfMonth;

    public Integer timestampDayOfMonth() { return _timestampDayOfMonth; }

    protected Integer _timestampHour;

    public Integer timestampHour() { return _timestampHour; }

    protected Integer _timestampHourOfDay;

    public Integer timestampHourOfDay() { return _timestampHourOfDay; }

    protected Integer _timestampMinute;

    public Integer timestampMinute() { return _timestampMinute; }

    protected Integer _timestampSecond;

    public Integer timestampSecond() { return _timestampSecond; }

    protected String _timestampAM_PM;

    public String timestampAM_PM() { return _timestampAM_PM; }

    protected String _timestampToString;

    public String timestampToString() { return _timestampToString; }

    protected void configureLocalTimestamp() {

        // Runs once only: after the first call _timestamp is set, so later changes to the creation
        // instant are not reflected. Without a creation instant nothing is derived and every field
        // stays null.
        if (_timestamp == null && createdAtInGMT() != null) {

            // Copies the instant into a calendar in the default zone, so the fields read below are
            // local time, not GMT.
            _timestamp = Calendar.getInstance();
            _timestamp.setTimeInMillis(_createdAtInGMT.getTimeInMillis());

            _timestampYear = _timestamp.get(Calendar.YEAR);
            // Calendar months are zero-based, so March reads 2 and is stored as 3.
            _timestampMonth = _timestamp.get(Calendar.MONTH) + 1;
            _timestampDayOfMonth = _timestamp.get(Calendar.DATE);
            // HOUR holds the 12-hour value and HOUR_OF_DAY the 24-hour one: at 14:07 they are 2
            // and 14. The AM/PM marker below comes from the 24-hour value.
            _timestampHour = _timestamp.get(Calendar.HOUR);
            _timestampHourOfDay = _timestamp.get(Calendar.HOUR_OF_DAY);
            _timestampMinute = _timestamp.get(Calendar.MINUTE);
            _timestampSecond = _timestamp.get(Calendar.SECOND);

            _timestampAM_PM = _timestampHourOfDay < 12 ? "AM" : "PM";

            // Month/day/year without zero padding, so month 3 and day 5 are written as 3/5,
            // followed by the time text that KHTime builds from the 24-hour hour and the minute.
            _timestampToString = _timestampMonth + "/" + _timestampDayOfMonth + "/" + _timestampYear + " " + KHTime.timeStringFromHoursMinutes(_timestampHourOfDay, _timestampMinute);

        }

    }

}
