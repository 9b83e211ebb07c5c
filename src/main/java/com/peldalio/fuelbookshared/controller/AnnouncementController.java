package com.peldalio.fuelbookshared.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMAnnouncement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.midario.khtoolbox.foundation.KHTime;
import net.midario.khtoolbox.utility.KHImageCache;

import timber.log.Timber;

/**
 * Fetches announcements for a location and optional code, caches their images statically, and
 * hands them out in rotation.
 */
public class AnnouncementController {

    public enum AnnouncementType {AD, ALERT, NEWS}

    private static boolean shouldDisplayAnnouncements;

    private final static String DEBUG = "AnnouncementController";
    private static StoredAnnouncement _sa;
    /**
     * Not read anywhere in this class.
     */
    private static final int CYCLE_MULTIPLIER = 3;

    private String _code;
    private int _index;
    private Date _lastSynced;
    private ArrayList<TMAnnouncement> _announcements;
    private double _latitude, _longitude;
    private FuelbookApplicationType _type;

    /**
     * Shared by all instances; each query replaces the whole map, so images not used by the latest
     * announcements are dropped.
     */
    private static HashMap<String, Drawable> _images = new HashMap<String, Drawable>();

    public static void setImageHashMap(HashMap<String, Drawable> map) {
        _images = map;
    }

    public static Drawable getImageForUrl(String url) {
        if (_images != null)
            return _images.get(url);
        return null;
    }

    /**
     * gets announcement by code for specified lat, lon
     *
     * @param code to search for
     * @param lat  location latitude
     * @param lon  location longitude
     */
    public AnnouncementController(String code, double lat, double lon, FuelbookApplicationType type) {

        _code = code;
        _index = 0;
        _lastSynced = null; // force initial download
        _announcements = null; // force initial download
        _latitude = lat;
        _longitude = lon;
        _type = type;
    }

    /**
     * gets a random announcement for from location at lat, lon
     *
     * @param lat  location latitude
     * @param lon  location longitude
     */
    public AnnouncementController(double lat, double lon, FuelbookApplicationType type) {
        this(null, lat, lon, type);
    }

    public void queryWebServiceForAnnouncements(Context appContext) {

        _announcements = TMWebService.getAnnouncements(appContext, _code, _latitude, _longitude, _type);
        if (_announcements != null) {
            HashMap<String, Drawable> imageMap = new HashMap<String, Drawable>();
            ArrayList<String> urls = new ArrayList<String>();
            String url;
            for (TMAnnouncement a : _announcements) {
                url = a.getUrlForBannerLarge();
                // Each announcement contributes at most one banner, the large one when present,
                // plus its full image.
                if (url != null && !url.equals(""))        // add the large one
                    urls.add(url);
                else {
                    url = a.getUrlForBanner();    // get the narrow banner if there is no large one
                    if (url != null && !url.equals("")) urls.add(url);
                }
                url = a.getUrlForImage();    // get the full image if there is one
                if (url != null && !url.equals("")) urls.add(url);
            }
            // now we have all the image urls. get them and throw them in the hashmap.

            Drawable d;
            for (String s : urls) {
                // Images already in the previous map are reused rather than downloaded again.
                d = getImageForUrl(s);    // see if they are already cached

                if (d == null)    // missed, let's go get it
                    d = KHImageCache.retrieveDrawableForUrl(s);
                imageMap.put(s, d);
            }
            setImageHashMap(imageMap);
            // Shuffled after the images are gathered, so rotation order is random for each
            // download.
            Collections.shuffle(_announcements);
        }
        // The index and sync time are reset even when the service returns null, and a null list
        // forces another query on the next call.
        _index = 0;
        _lastSynced = Calendar.getInstance().getTime();
    }

    /**
     * gets anouncements from the web and caches them for displayign at one tmLocation.
     * queries the webservice if the location or the
     * code has changed or the update time threshold
     * has been passed
     *
     * @param code that the requestor is looking for
     * @param lat  location latitude
     * @param lon  location longitude
     * @return one of the store announcements, an announcement matching the code, can be null
     */
    public TMAnnouncement getAnnouncement(Context appContext, String code, double lat, double lon) {
        TMAnnouncement a = null;
        _latitude = lat;
        _longitude = lon;
        // Latitude and longitude are stored but do not by themselves trigger a new query; only the
        // five-minute age, a missing list or a changed code do.
        if (needsToQueryWebService() || hasCodeChanged(code)) {
            queryWebServiceForAnnouncements(appContext);
        }

        // Rotation wraps with the modulo, for example with 3 announcements the index goes 0, 1, 2,
        // 0.
        int size = (_announcements == null) ? 0 : _announcements.size();
        if (size > 0) {
            _index %= size;
            a = _announcements.get(_index);
            ++_index;
        } else
            _sa = null;

        return a;
    }

    public boolean hasAnnouncements() {
        return (_announcements != null && _announcements.size() > 0);
    }

    /**
     * checks various properties for sufficiency.
     * rules to false if it is not time to requery or if there
     * is no reason to expect new data
     */
    private boolean needsToQueryWebService() {
        // checks if time elapsed is greater than threshold
        Date now = Calendar.getInstance().getTime();
        boolean computedIsTimeToLive = false;
        if (_lastSynced != null) {
            long timeElapsed = now.getTime() - _lastSynced.getTime();
            // Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
            computedIsTimeToLive = (timeElapsed > ((1000) * 60 * 5));
        }
        return ((computedIsTimeToLive) || // should check time again
                (_announcements == null)); // there is no dataset
    }

    /**
     * Side effect: the new code, including null, is stored whenever it differs, so the next call
     * with the same code reports no change.
     */
    private boolean hasCodeChanged(String code) {
        if (code != null) {
            if ((_code != null) && (_code.equals(code))) {
                return false;
            } else {
                _code = code;
                return true;
            }
        } else {
            if (_code != null) {
                _code = code;
                return true;
            }
        }
        return false;
    }

    public static synchronized StoredAnnouncement getLastAnnouncement() {
        return _sa;
    }

    public static synchronized StoredAnnouncement setStoredAnnouncement(String name, String details, String imageUrl,
                                                                        String touchUrl, long timeChanged, long timeExpires, String type,
                                                                        String id, String bannerUrl, String bannerLargeUrl,
                                                                        boolean opensToBrowser, String phoneNumber, String email) {
        Date dexp = new Date(timeExpires);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        Timber.d("exp date is %s. now is %s", sdf.format(dexp), sdf.format(new Date()));

        // only create it if there's a name and the expiration is in the future.
        if ((name != null) && (timeExpires > new Date().getTime())) {
            _sa = new StoredAnnouncement();
            _sa.id = (id == null) ? "" : id;
            _sa.name = (name == null) ? "" : name;
            _sa.details = (details == null) ? "" : details;
            _sa.imageUrl = (imageUrl == null) ? "" : imageUrl;
            _sa.touchUrl = (touchUrl == null) ? "" : touchUrl;
            _sa.bannerUrl = (bannerUrl == null) ? "" : bannerUrl;
            _sa.bannerLargeUrl = (bannerLargeUrl == null) ? "" : bannerLargeUrl;
            _sa.phoneNumber = phoneNumber;
            _sa.email = email;
            // Type must not be null; anything other than "ad" or "alert" becomes NEWS.
            if (type.equals("ad")) _sa.type = AnnouncementType.AD;
            else if (type.equals("alert")) _sa.type = AnnouncementType.ALERT;
            else _sa.type = AnnouncementType.NEWS;
            _sa.opensToBrowser = opensToBrowser;
            _sa.timeChanged = timeChanged;
            _sa.timeExpires = timeExpires;
        } else _sa = null;

        return _sa;
    }

    /**
     * Snapshot of one announcement; the string fields other than phone and email are empty rather
     * than null when built through setStoredAnnouncement.
     */
    public static class StoredAnnouncement {
        private String id;
        private String name = "";
        private String details = "";
        private String imageUrl = "";
        private String touchUrl = "";
        private String bannerUrl = "";
        private String bannerLargeUrl;
        private String phoneNumber, email;
        private long timeChanged = 0;
        private long timeExpires = 0;
        private AnnouncementType type;
        private boolean opensToBrowser = false;

        private StoredAnnouncement() {
        }

        public String getName() {
            return name;
        }

        public String getDetails() {
            return details;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getTouchUrl() {
            return touchUrl;
        }

        public String getBannerUrl() {
            return bannerUrl;
        }

        public String getBannerLargeUrl() {
            return bannerLargeUrl;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getEmail() {
            return email;
        }

        public long getExpiration() {
            return timeExpires;
        }

        /**
         * The expiry instant itself still counts as current.
         */
        public boolean isExpired() {
            long timeNow = new Date().getTime();
            return (getExpiration() < timeNow);
        }

        public boolean isCurrent() {
            return !isExpired();
        }

        public AnnouncementType getAnnouncementType() {
            return type;
        }

        public String getId() {
            return id;
        }

        public String getDateString() {
            return "Date: " + KHTime.getDescriptiveDateString(timeChanged);
        }

        public String getExpirationString() {
            return KHTime.getDescriptiveDateString(timeExpires);
        }

        public String getPostedDateString() {
            return ("Posted: " + KHTime.getTimeAgoString(timeChanged));
        }

        public boolean opensToBrowser() {
            return opensToBrowser;
        }

        public void setOpensToBrowser(boolean value) {
            opensToBrowser = value;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getName() + " ");
            sb.append(getDetails());
            sb.append("posted: " + getPostedDateString() + ", ");
            sb.append("expires: " + getExpirationString());
            return sb.toString();
        }
    }

}
