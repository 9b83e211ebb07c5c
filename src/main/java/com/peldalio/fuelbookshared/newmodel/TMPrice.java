/*
 * An abstract base for a priced fuel location. Subclasses supply the prices, distance, subtitles
 * and dates, and this class builds on them with three sort orders, equality by id, and two
 * helpers. One helper colours a date red when it falls before today, and the other formats a
 * Calendar as a short month, day and year string.
 */
package com.peldalio.fuelbookshared.newmodel;

import android.graphics.Color;

import com.peldalio.fuelbookshared.model.TMFuelFilterType;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject;

/**
 * Represents a price
 */
public abstract class TMPrice extends KHLoudBaseObject {

    /**
     * Returned by formatLastFuelDate when it is given a null calendar.
     */
    protected static final String UNKNOWN_DATE = "Unknown";

    /**
     * Orders prices from lowest to highest by getFuelPriceAmount, and equal amounts compare as 0.
     */
    public static final Comparator<TMPrice> FUEL_RATE_SORT = new Comparator<TMPrice>() {
        public int compare(TMPrice o1, TMPrice o2) {
            if (o1.getFuelPriceAmount() < o2.getFuelPriceAmount()) {
                return -1;
            } else if (o1.getFuelPriceAmount() > o2.getFuelPriceAmount()) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Orders prices from nearest to farthest, and a NaN distance always sorts last. For example,
     * the distances 2.5, NaN and 1.0 sort as 1.0, 2.5, NaN, and two NaN distances compare as
     * equal.
     */
    public static final Comparator<TMPrice> DISTANCE_SORT = new Comparator<TMPrice>() {
        public int compare(TMPrice o1, TMPrice o2) {

            if (Double.isNaN(o1.distanceAsDouble())) {
                return Double.isNaN(o2.distanceAsDouble()) ? 0 : 1;
            } else if (Double.isNaN(o2.distanceAsDouble())) {
                return -1;
            } else if (o1.distanceAsDouble() < o2.distanceAsDouble()) {
                return -1;
            } else if (o1.distanceAsDouble() > o2.distanceAsDouble()) {
                return 1;
            }
            return 0;
        }
    };

    public static final Comparator<TMPrice> LESS_IFTA_SORT = new Comparator<TMPrice>() {

        // Any amount below this value is treated as having no price.
        private final static double ARBITRARILY_SMALL_DOUBLE = 0.000001;

        public int compare(TMPrice o1, TMPrice o2) {

            // Zero, negative or near-zero amounts sort after every real price. For example, 0,
            // 3.10 and 2.95 sort as 2.95, 3.10, 0.
            if (o1.getFuelPriceAmountLessIFTA() < ARBITRARILY_SMALL_DOUBLE) {
                return o2.getFuelPriceAmountLessIFTA() < ARBITRARILY_SMALL_DOUBLE ? 0 : 1;
            } else if (o2.getFuelPriceAmountLessIFTA() < ARBITRARILY_SMALL_DOUBLE) {
                return -1;
            } else if (o1.getFuelPriceAmountLessIFTA() < o2.getFuelPriceAmountLessIFTA()) {
                return -1;
            } else if (o1.getFuelPriceAmountLessIFTA() > o2.getFuelPriceAmountLessIFTA()) {
                return 1;
            }
            return 0;
        }
    };

    public abstract String distanceAsString();

    public abstract double distanceAsDouble();

    public abstract double getFuelPriceRetail();

    public abstract double getFuelPriceAmount();

    public abstract double getFuelPriceAmountForFuelType(TMFuelFilterType fuelType);

    public abstract double getFuelPriceGas();

    public abstract double getFuelPriceDiesel();

    public abstract double getFuelPriceDEF();

    public abstract double getFuelPriceCNG();

    public abstract double getFuelPriceLNG();

    public abstract double getFuelPriceAmountLessIFTA();

    public abstract double getFuelPriceSavings();

    public abstract double getRetailFuelPriceForFuelType(TMFuelFilterType fuelType);

    public abstract double getFuelPriceSavingsWithFuelType(TMFuelFilterType fuelType);

    public abstract String getFuelPriceSavingsAsString();

    public abstract boolean hideFuelPrices();

    public abstract boolean isLocation();

    public abstract TMLocation getFuelPriceLocation();

    public abstract boolean isInNetwork();

    public abstract String getLocationSubtitleForFuelType(TMFuelFilterType fuelType);

    public abstract String getStringDateForLastFuelPriceUpdate();

    public abstract String getSubtitleGasoline();

    public abstract String getSubtitleDiesel();

    public abstract String getSubtitleDEF();

    public abstract String getSubtitleCNG();

    public abstract String getSubtitleLNG();

    public abstract int getColorForDate();

    /**
     * Returns the inherited id, which equals compares.
     */
    public long getId() {
        return id;
    }

    /**
     * Starts as black and stays black for a null, today or future date. The date turns red only
     * when its calendar day is before today's, compared field by field as year, then month, then
     * day, in the default time zone. A date in an earlier month of this year is red even if its
     * day number is larger than today's.
     */
    protected int getColorForDate(Date date) {
        int color = Color.rgb(0, 0, 0);
        if(date != null) {
            Calendar cal = Calendar.getInstance();
            int nowYear = cal.get(Calendar.YEAR);
            int nowMonth = cal.get(Calendar.MONTH);
            int nowDay = cal.get(Calendar.DAY_OF_MONTH);
            cal = Calendar.getInstance();
            cal.setTime(date);
            int thenYear = cal.get(Calendar.YEAR);
            int thenMonth = cal.get(Calendar.MONTH);
            int thenDay = cal.get(Calendar.DAY_OF_MONTH);
            if (thenYear < nowYear) {
                color = Color.rgb(255, 0, 0);
            } else if (thenYear == nowYear && thenMonth < nowMonth) {
                color = Color.rgb(255, 0, 0);
            } else if (thenYear == nowYear && thenMonth == nowMonth && thenDay < nowDay) {
                color = Color.rgb(255, 0, 0);
            }
        }

        return color;
    }

    protected String formatLastFuelDate(Calendar cal) {
        String date;
        if (cal != null) {
            // Month names come from the default locale's short month names, indexed by the
            // zero-based Calendar.MONTH.
            DateFormatSymbols dfs = new DateFormatSymbols();
            String months[] = dfs.getShortMonths();
            try {
                date = months[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH) + ", "
                        + cal.get(Calendar.YEAR);
            } catch (Exception e) {
                // If the name lookup throws, the month is written as a number counted from one, so
                // Calendar.MONTH 0 is written as 1.
                date = (cal.get(Calendar.MONTH) + 1) + " " + cal.get(Calendar.DAY_OF_MONTH) + ", "
                        + cal.get(Calendar.YEAR);
            }
        } else {
            date = UNKNOWN_DATE;
        }
        return date;
    }

    /**
     * Two prices are equal when both are TMPrice objects with the same id, whatever their subclass
     * or price values.
     */
    public boolean equals(Object object) {
        return object instanceof TMPrice && ((TMPrice)object).getId() == this.getId();
    }

}
