/*
 * Loads a Twitter user timeline as JSON and turns each array element into a feed item. urlForData
 * decides where the feed is fetched from. Once the container holds an array, items builds and
 * caches one item per element, and each item keeps a reference to the feed so it can build its
 * status link. Items are parsed from two shapes: the public constructor reads a status with a
 * nested user object and a fixed-width date, while getHashtagItem reads a flat object. Each field
 * is read in its own try block, so a missing or bad key leaves only that field null.
 */
package net.midario.khtoolbox.social;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.midario.khtoolbox.foundation.KHString;
import net.midario.khtoolbox.webservices.KHJSONContainer;

import org.json.JSONObject;

/**
 * Twitter timeline feed; the URL comes from the superclass if it has one, else from user ID, then
 * screen name (on the host named by the system property khtwitter.url, if set).
 */
public class KHTwitterFeed extends KHJSONContainer {

    public static class KHTwitterFeedItem extends KHSocialItem {

        /**
         * Owning feed, set by the public constructor and null for items from getHashtagItem;
         * urlToView needs it, with a screen name, to build a link.
         */
        private KHTwitterFeed _twitterFeed;

        public KHTwitterFeed twitterFeed() { return _twitterFeed; }

        public boolean hasTwitterFeed() { return twitterFeed() != null; }

        /**
         * Private, so outside code gets items only through the public constructor or
         * getHashtagItem.
         */
        private KHTwitterFeedItem() {

        }

        @Override
        public boolean equals(Object o) {

            if (o != null && o instanceof KHTwitterFeedItem) {

                KHTwitterFeedItem s = (KHTwitterFeedItem) o;

                if (s.message().equals(this.message()) && s.getUserScreenName().equals(this.getUserScreenName())) {

                    return true;

                }

            }

            return false;

        }

        /**
         * Pattern for the text left after getHashtagItem drops the first five characters: a
         * two-digit day, the month name, a four-digit year, the 24-hour time and a numeric zone
         * offset.
         */
        private static final String TWITTER_DATE_FORMAT = "dd MMMMM yyyy HH:mm:ss Z";

        /**
         * Three-letter uppercase month names, matched against the uppercased month field of a
         * timeline date; JAN maps to 1 and so on through DEC to 12.
         */
        public static final String DATE_STRING_FOR_JANUARY = "JAN",
                DATE_STRING_FOR_FEBRUARY = "FEB",
                DATE_STRING_FOR_MARCH = "MAR",
                DATE_STRING_FOR_APRIL = "APR",
                DATE_STRING_FOR_MAY = "MAY",
                DATE_STRING_FOR_JUNE = "JUN",
                DATE_STRING_FOR_JULY = "JUL",
                DATE_STRING_FOR_AUGUST = "AUG",
                DATE_STRING_FOR_SEPTEMBER = "SEP",
                DATE_STRING_FOR_OCTOBER = "OCT",
                DATE_STRING_FOR_NOVEMBER = "NOV",
                DATE_STRING_FOR_DECEMBER = "DEC";

        @Override
        public URL urlToView() {

            if (_urlToView == null && hasTwitterFeed() && twitterFeed().hasScreenName()) {

                try {
                    _urlToView = new URL("http://twitter.com/" + twitterFeed().screenName() + "/statuses/" + id());
                } catch (Exception ex) {
                }
            }

            return _urlToView;

        }


        private String _sourceOfPost;

        public String getSourceOfPost() { return _sourceOfPost; }

        private String _userName;

        public String getUserName() { return _userName; }

        private String _userScreenName;

        public String getUserScreenName() { return _userScreenName; }

        /**
         * Builds an item from a flat object: the id comes from id_str and the user from
         * from_user_name and from_user. No feed is attached, so urlToView cannot build a link for
         * this item.
         */
        public static KHTwitterFeedItem getHashtagItem(JSONObject jsonObject) {

            KHTwitterFeedItem twitterItem = new KHTwitterFeedItem();
            twitterItem._source = KHSocialItem.SOURCE_FOR_TWITTER;
            twitterItem._twitterFeed = null;
            twitterItem.setJsonObject(jsonObject);

            try {

                twitterItem._id = jsonObject.getString("id_str");

            } catch (Exception ex) {

            }

            try {

                twitterItem._message = jsonObject.getString("text");

            } catch (Exception ex) {

            }

            try {

                twitterItem._urlAccountImage = new URL(jsonObject.getString("profile_image_url"));

            } catch (Exception ex) {

            }

            try {

                twitterItem._sourceOfPost = KHString.NoHTML(jsonObject.getString("source"));

            } catch (Exception ex) {

            }

            try {

                twitterItem._userName = jsonObject.getString("from_user_name");

            } catch (Exception ex) {

            }

            try {

                twitterItem._userScreenName = jsonObject.getString("from_user");

            } catch (Exception ex) {

            }

            try {

                String timestampString = jsonObject.getString("created_at");

                if (timestampString != null) {

                    // Drops the first five characters, so the remainder starts at the two-digit
                    // day that TWITTER_DATE_FORMAT expects.
                    String dateString = timestampString.substring(5, timestampString.length());

                    // Locale.ENGLISH makes month names parse the same whatever the device
                    // language.
                    SimpleDateFormat sdf = new SimpleDateFormat(TWITTER_DATE_FORMAT, Locale.ENGLISH);
                    Date result = null;
                    try {
                        result = sdf.parse(dateString);
                    } catch (Exception e) {
                        // An unparseable date becomes the epoch, so the item still gets a
                        // timestamp and sorts as the oldest dated post rather than among the
                        // undated ones.
                        result = new Date(0);
                    }

                    // setTime fixes an absolute instant, so this calendar's default zone does not
                    // shift it; the parsed offset has already been applied.
                    Calendar gmtTimestamp = Calendar.getInstance();
                    gmtTimestamp.setTime(result);

                    twitterItem._createdAtInGMT = gmtTimestamp;
                    twitterItem.configureLocalTimestamp();

                }

            } catch (Exception ex) {

            }

            return twitterItem;


        }

        public KHTwitterFeedItem(KHTwitterFeed aTwitterFeed, JSONObject jsonObject) {

            _source = KHSocialItem.SOURCE_FOR_TWITTER;
            _twitterFeed = aTwitterFeed;
            setJsonObject(jsonObject);

            try {

                // Timeline items read the id key, whereas getHashtagItem reads id_str.
                _id = jsonObject().getString("id");

            } catch (Exception ex) {

            }

            try {

                _message = jsonObject().getString("text");

            } catch (Exception ex) {

            }

            try {

                JSONObject userObject = jsonObject().getJSONObject("user");
                _urlAccountImage = new URL(userObject.getString("profile_image_url"));

            } catch (Exception ex) {

            }

            try {

                _sourceOfPost = KHString.NoHTML(jsonObject().getString("source"));

            } catch (Exception ex) {

            }

            try {

                _userName = jsonObject().getJSONObject("user").getString("name");

            } catch (Exception ex) {

            }

            try {

                _userScreenName = jsonObject().getJSONObject("user").getString("screen_name");

            } catch (Exception ex) {

            }


            try {

                String timestampString = jsonObject().getString("created_at");

                // Only the 30-character form is parsed; any other length leaves the item without a
                // timestamp. The month name sits at characters 4-6, the day at 8-9, the hour at
                // 11-12, the minute at 14-15 and the second at 17-18. A numeric offset at 20-24 is
                // not read, and the year runs from 26 to the end.
                if (timestampString != null && timestampString.length() == 30) {

                    // Stays 0 if the month name is not recognised; set then receives -1, and the
                    // lenient calendar rolls that back to December of the previous year.
                    int iMonth = 0;

                    String sMonth = timestampString.substring(4, 7).toUpperCase();

                    if (sMonth.equals(DATE_STRING_FOR_JANUARY)) { iMonth = 1; }
                    else if (sMonth.equals(DATE_STRING_FOR_FEBRUARY)) { iMonth = 2; }
                    else if (sMonth.equals(DATE_STRING_FOR_MARCH)) { iMonth = 3; }
                    else if (sMonth.equals(DATE_STRING_FOR_APRIL)) { iMonth = 4; }
                    else if (sMonth.equals(DATE_STRING_FOR_MAY)) { iMonth = 5; }
                    else if (sMonth.equals(DATE_STRING_FOR_JUNE)) { iMonth = 6; }
                    else if (sMonth.equals(DATE_STRING_FOR_JULY)) { iMonth = 7; }
                    else if (sMonth.equals(DATE_STRING_FOR_AUGUST)) { iMonth = 8; }
                    else if (sMonth.equals(DATE_STRING_FOR_SEPTEMBER)) { iMonth = 9; }
                    else if (sMonth.equals(DATE_STRING_FOR_OCTOBER)) { iMonth = 10; }
                    else if (sMonth.equals(DATE_STRING_FOR_NOVEMBER)) { iMonth = 11; }
                    else if (sMonth.equals(DATE_STRING_FOR_DECEMBER)) { iMonth = 12; }

                    int theDayOfMonth = Integer.valueOf(timestampString.substring(8, 10));
                    int theYear = Integer.valueOf(timestampString.substring(26));

                    int theHour = Integer.valueOf(timestampString.substring(11, 13));
                    int theMinute = Integer.valueOf(timestampString.substring(14, 16));
                    int theSecond = Integer.valueOf(timestampString.substring(17, 19));

                    // The fields are set in a GMT calendar, so the time is taken as GMT and the
                    // offset in the text is ignored; configureLocalTimestamp then converts it to
                    // local time.
                    _createdAtInGMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    _createdAtInGMT.set(theYear, iMonth - 1, theDayOfMonth, theHour, theMinute, theSecond);

                    configureLocalTimestamp();

                }

            } catch (Exception ex) {

            }

        }




    }


    public KHTwitterFeed() {

    }

    public KHTwitterFeed(String aScreenName) {

        _screenName = aScreenName;

    }

    public KHTwitterFeed(String aScreenName, long aSinceId) {

        _screenName = aScreenName;
        _sinceId = aSinceId;

    }

    public KHTwitterFeed(Integer userID) {

        _userID = userID;

    }

    private String _screenName;

    public String screenName() {

        return _screenName;

    }

    private Integer _userID;

    public Integer userID() {

        return _userID;

    }

    /**
     * An empty name counts as absent.
     */
    public boolean hasScreenName() { return (screenName() != null && screenName().length() > 0); }

    private long _sinceId = -1;

    /**
     * Only a since id above zero counts; the default -1, or any value of 0 or less, fetches the
     * full timeline.
     */
    public boolean getLatest() { return (_sinceId > 0 ? true : false); }

    public boolean hasUserID() {

        return userID() != null;

    }

    @Override
    public URL urlForData() {

        URL theURL = super.urlForData();

        // A malformed URL is swallowed, leaving the result null, just as when neither a user ID
        // nor a screen name is set.
        if (theURL == null) {

            if (hasUserID()) {

                try {

                    theURL = new URL("http://api.twitter.com/1/statuses/user_timeline.json?trim_user=true&user_id=" + userID());

                }

                catch (Exception ex) {

                }

            }

            else if (hasScreenName()) {

                boolean loadSinceID = getLatest();

                if (loadSinceID) {

                    try {

                        theURL = new URL(System.getProperty("khtwitter.url", "http://twitter.com/") + "status/user_timeline/" + screenName() + ".json?since_id=" + _sinceId);

                    }
                    catch (Exception ex) {

                    }

                }

                else {

                    try {

                        theURL = new URL(System.getProperty("khtwitter.url", "http://twitter.com/") + "status/user_timeline/" + screenName() + ".json");

                    }
                    catch (Exception ex) {

                    }

                }

            }

        }

        return theURL;

    }

    private ArrayList<KHTwitterFeedItem> _items;

    public ArrayList<KHTwitterFeedItem> items() {

        // Built once, and only when the container holds an array; otherwise null is returned and a
        // later call tries again.
        if (_items == null && isArray()) {

            try {

                _items = new ArrayList<KHTwitterFeedItem>(jsonArray().length());

                for (int index = 0; index < jsonArray().length(); index++) {

                    // Each item gets this feed so that its status link can use the feed's screen
                    // name. If an element fails to convert, the loop stops and the items added so
                    // far stay cached as a shorter list.
                    _items.add(new KHTwitterFeedItem(this, jsonArray().getJSONObject(index)));

                }

            } catch (Exception e) {


            }

        }

        return _items;

    }

}
