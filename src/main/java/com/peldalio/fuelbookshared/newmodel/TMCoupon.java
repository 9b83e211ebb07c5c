/*
 * Describes one coupon or offer: its display text, price, expiry, and the location, video, apps
 * and market categories linked to it. It formats the expiry for display, and also as a Calendar
 * moved six hours earlier. Two comparators order coupons by nearest location, with unknown
 * distances last, or by most recently changed first.
 */
package com.peldalio.fuelbookshared.newmodel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject;

public class TMCoupon extends KHLoudBaseObject {
    /**
     * Number of hours added to the expiry in getTimeExpiresCalendar; it is negative, so the result
     * lands six hours before the stored expiry.
     */
    private static final int HOUR_PADDING = -6;
    private String badge;
    private String buttonTitle;
    private String buttonURL;
    private Double itemPrice;
    private String name;
    /**
     * Gson skips transient fields by default, so latitude and longitude never come from or go to
     * JSON. They hold only values passed to the setters.
     */
    private transient Double longitude;
    private transient Double latitude;
    private Date timeExpires;
    private String title;
    private String type;
    private String terms;
    private String details;
    private String disclaimer;
    private String urlForImage;
    private TMMarketCategory[] marketCategories;
    private TMLocation location;
    private TMVideo video;
    private TMApp[] apps;

    public String getBadge() {
        return badge;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public String getButtonURL() {
        return buttonURL;
    }

    public String getType() {
        return type;
    }

    public String getDetails() {
        return details;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getTerms() {
        return terms;
    }

    public String getUrlForImage() {
        return urlForImage;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public TMLocation getLocation() {
        return location;
    }

    public TMVideo getVideo() {
        return video;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /**
     * Formats the expiry as "MMM d, yyyy" in the device locale; in English, day 5 of March prints
     * as "Mar 5, " followed by the year. An absent expiry gives an empty string, not null.
     */
    public String getTimeExpires() {
        String stringDate = "";
        if (timeExpires != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            stringDate = sdf.format(timeExpires);
        }
        return stringDate;
    }

    /**
     * Returns the expiry as a Calendar in the default time zone, moved back six hours; for example
     * 02:00 becomes 20:00 on the previous day. Returns null when there is no expiry.
     */
    public Calendar getTimeExpiresCalendar() {
        Calendar timeExpiresCal = null;

        if (timeExpires != null) {
            timeExpiresCal = Calendar.getInstance();
            timeExpiresCal.setTime(timeExpires);
            timeExpiresCal.add(Calendar.HOUR, HOUR_PADDING);
        }
        return timeExpiresCal;
    }

    /**
     * Returns a new mutable list, so changes to it do not touch the coupon's array. The apps array
     * must be non-null, or Arrays.asList throws.
     */
    public ArrayList<TMApp> getApps() {
        return new ArrayList<>(Arrays.asList(apps));
    }

    /**
     * Same copy behaviour and non-null requirement as getApps, applied to marketCategories.
     */
    public ArrayList<TMMarketCategory> getMarketCategories() {
        return new ArrayList<>(Arrays.asList(marketCategories));
    }

    /**
     * Orders coupons by ascending location distance, with NaN distances after every number. If
     * either coupon has no location, the pair compares as equal, so a stable sort leaves them in
     * their input order. For example, distances 2.0, NaN and 0.5 sort to 0.5, 2.0, NaN.
     */
    public static final Comparator<TMCoupon> DISTANCE_SORT = new Comparator<TMCoupon>() {
        @Override
        public int compare(TMCoupon coupon, TMCoupon t1) {
            TMLocation loc1 = coupon.getLocation();
            TMLocation loc2 = t1.getLocation();
            if (loc1 != null && loc2 != null) {
                // Put locations without a distance at the end of the sort.
                if (Double.isNaN(loc1.distanceAsDouble())) {
                    // Two NaN distances compare as equal, so they keep their relative order.
                    return Double.isNaN(loc2.distanceAsDouble()) ? 0 : 1;
                }
                if (Double.isNaN(loc2.distanceAsDouble())) {
                    return -1;
                }
                if (loc1.distanceAsDouble() < loc2.distanceAsDouble()) {
                    return -1;
                } else if (loc1.distanceAsDouble() > loc2.distanceAsDouble()) {
                    return 1;
                }
            }
            return 0;
        }
    };

    /**
     * Negates the natural order of timeChanged, so the most recently changed coupon comes first.
     */
    public static final Comparator<TMCoupon> UPDATED_DATE_SORT = new Comparator<TMCoupon>() {
        @Override
        public int compare(TMCoupon coupon, TMCoupon otherCoupon) {
            return coupon.getTimeChanged().compareTo(otherCoupon.getTimeChanged()) * -1;
        }
    };

}
