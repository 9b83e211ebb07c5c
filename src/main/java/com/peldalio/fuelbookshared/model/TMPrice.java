package com.peldalio.fuelbookshared.model;

import android.graphics.Color;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONObject;

/**
 * Represents a price: the common parent of TMLocation (a location with its retail prices) and
 * TMFuelPrice (a discounted price at a location), so that search results of either kind can be
 * listed, sorted and shown the same way.
 */
public abstract class TMPrice extends KHRootObject
{
    protected static final String UNKNOWN_DATE = "Unknown";

    /**
     * The raw dates handed to getColorForDate(String) are UTC timestamps in the format that
     * KHRootObject parses, for example 2013-04-05T10:20:30Z.
     */
    private static final String RAW_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * The 'Z' in RAW_DATE_FORMAT is quoted literal text, not a zone. Without this zone the
     * timestamp would be read in the device's zone.
     */
    private static final String RAW_DATE_TIMEZONE = "GMT+0";

    /**
     * Cheapest first, by getFuelPriceAmount.
     */
    public static final Comparator<TMPrice> FUEL_RATE_SORT = new Comparator<TMPrice>()
    {
        public int compare(TMPrice o1, TMPrice o2)
        {
            // Amounts that are equal compare as 0. Collections.sort is stable, so such prices keep
            // their incoming order.
            if (o1.getFuelPriceAmount() < o2.getFuelPriceAmount())
            {
                return -1;
            }
            else if (o1.getFuelPriceAmount() > o2.getFuelPriceAmount())
            {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Nearest first; a price without a distance (NaN) goes after the others.
     */
    public static final Comparator<TMPrice> DISTANCE_SORT = new Comparator<TMPrice>()
    {
        public int compare(TMPrice o1, TMPrice o2)
        {
            // NaN is handled before the numeric tests because NaN < x and NaN > x are both false.
            // Without this step a missing distance would compare equal to every other distance.
            if (Double.isNaN(o1.distanceAsDouble()))
            {
                return Double.isNaN(o2.distanceAsDouble()) ? 0 : 1;
            }
            else if (Double.isNaN(o2.distanceAsDouble()))
            {
                return -1;
            }
            else if (o1.distanceAsDouble() < o2.distanceAsDouble())
            {
                return -1;
            }
            else if (o1.distanceAsDouble() > o2.distanceAsDouble())
            {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Cheapest less-IFTA price first; a price with no less-IFTA amount (zero) goes after the
     * others.
     */
    public static final Comparator<TMPrice> LESS_IFTA_SORT = new Comparator<TMPrice>()
    {
        // Any amount below this counts as missing, including zero and negatives. For example,
        // 0.0000005 sorts last, just as 0 does.
        private final static double ARBITRARILY_SMALL_DOUBLE = 0.000001;

        public int compare(TMPrice o1, TMPrice o2)
        {
            if (o1.getFuelPriceAmountLessIFTA() < ARBITRARILY_SMALL_DOUBLE)
            {
                return o2.getFuelPriceAmountLessIFTA() < ARBITRARILY_SMALL_DOUBLE ? 0 : 1;
            }
            else if (o2.getFuelPriceAmountLessIFTA() < ARBITRARILY_SMALL_DOUBLE)
            {
                return -1;
            }
            else if (o1.getFuelPriceAmountLessIFTA() < o2.getFuelPriceAmountLessIFTA())
            {
                return -1;
            }
            else if (o1.getFuelPriceAmountLessIFTA() > o2.getFuelPriceAmountLessIFTA())
            {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Cheapest first by the price of the given fuel type (getFuelPriceAmountForFuelType), as the
     * white-label price sort does once a fuel type is chosen. Each call builds a new comparator.
     */
    public static Comparator<TMPrice> QF_COMPARATOR_FOR_PRICE(final TMFuelFilterType fuelType)
    {
        // fuelType is captured by the comparator, so sorting with a new fuel type needs a new
        // call.
        return new Comparator<TMPrice>()
        {
            public int compare(TMPrice o1, TMPrice o2)
            {
                if (o1.getFuelPriceAmountForFuelType(fuelType) < o2.getFuelPriceAmountForFuelType(fuelType))
                {
                    return -1;
                }
                else if (o1.getFuelPriceAmountForFuelType(fuelType) > o2.getFuelPriceAmountForFuelType(fuelType))
                {
                    return 1;
                }
                return 0;
            }
        };
    }

    public TMPrice(JSONObject json)
    {
        super(json);
    }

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

    /**
     * @param useNewYorkTimeZone true to show the date as it is in New York (US Eastern time)
     * @return the date of the last fuel price update, such as "Apr 5, 2013", or UNKNOWN_DATE
     */
    public abstract String getStringDateForLastFuelPriceUpdate(Boolean useNewYorkTimeZone);

    public abstract String getSubtitleGasoline();

    public abstract String getSubtitleDiesel();

    public abstract String getSubtitleDEF();

    public abstract String getSubtitleCNG();

    public abstract String getSubtitleLNG();

    /**
     * @return the text colour for the date of the last fuel price update
     */
    public abstract int getColorForDate();

    public abstract long getId();

    /**
     * Red when the raw date is before today, black when it is today or later, missing or
     * unparseable.
     * @param rawDate a UTC timestamp such as 2013-04-05T10:20:30Z, or null
     */
    protected int getColorForDate(String rawDate)
    {
        // Stays black when the date is missing, unparseable, today or in the future.
        int color = Color.rgb(0, 0, 0);
        Date date = null;
        if (rawDate != null)
        {
            // SimpleDateFormat is not thread-safe, so a new one is made on every call instead of
            // being shared.
            SimpleDateFormat sdf = new SimpleDateFormat(RAW_DATE_FORMAT);
            sdf.setTimeZone(TimeZone.getTimeZone(RAW_DATE_TIMEZONE));
            try
            {
                date = sdf.parse(rawDate);
            }
            catch (ParseException e)
            {
                date = null;
            }
        }
        if (date != null)
        {
            // Both dates are split into fields in the device's default zone, so "today" is the
            // local calendar day. For example, 2013-04-05T02:00:00Z falls on Apr 4 on a device at
            // UTC-5 and would show red on Apr 5 there.
            Calendar cal = Calendar.getInstance();
            int nowYear = cal.get(Calendar.YEAR);
            int nowMonth = cal.get(Calendar.MONTH);
            int nowDay = cal.get(Calendar.DAY_OF_MONTH);
            cal = Calendar.getInstance();
            cal.setTime(date);
            int thenYear = cal.get(Calendar.YEAR);
            int thenMonth = cal.get(Calendar.MONTH);
            int thenDay = cal.get(Calendar.DAY_OF_MONTH);
            // Year, then month, then day are compared, so only a strictly earlier local day turns
            // red.
            if (thenYear < nowYear)
            {
                color = Color.rgb(255, 0, 0);
            }
            else if (thenYear == nowYear && thenMonth < nowMonth)
            {
                color = Color.rgb(255, 0, 0);
            }
            else if (thenYear == nowYear && thenMonth == nowMonth && thenDay < nowDay)
            {
                color = Color.rgb(255, 0, 0);
            }
        }

        return color;
    }

    /**
     * Formats the calendar as short month, day and year, such as "Apr 5, 2013", in the calendar's
     * own time zone; a null calendar gives UNKNOWN_DATE.
     */
    protected String formatLastFuelDate(Calendar cal)
    {
        String date;
        if (cal != null)
        {
            // Month names follow the device's default locale.
            DateFormatSymbols dfs = new DateFormatSymbols();
            String months[] = dfs.getShortMonths();
            try
            {
                // Calendar.MONTH is 0-based, which matches the index into getShortMonths().
                date = months[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH) + ", "
                        + cal.get(Calendar.YEAR);
            }
            catch (Exception e)
            {
                // The fallback prints a 1-based month number, so an April date reads "4 5, 2013".
                date = (cal.get(Calendar.MONTH) + 1) + " " + cal.get(Calendar.DAY_OF_MONTH) + ", "
                        + cal.get(Calendar.YEAR);
            }
        }
        else
        {
            date = UNKNOWN_DATE;
        }
        return date;
    }

    /**
     * Two prices are equal when their ids match (TMLocation has its own equals).
     */
    @Override
    public boolean equals(Object object)
    {
        // Only getId is compared, so this method alone also counts prices of different subclasses
        // with the same id as equal.
        return object instanceof TMPrice && ((TMPrice)object).getId() == this.getId();
    }
}
