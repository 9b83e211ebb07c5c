/*
 * Wraps one coupon's JSON, reading scalar fields through the Key names and turning the nested
 * apps, marketCategories and location entries into model objects on every call. An optional
 * latitude and longitude, set through the constructor or the setters, are passed to each
 * TMLocation the coupon builds, and DISTANCE_SORT orders coupons by that location's distance.
 * getCreateJson and getUpdateJson each build a request payload from the arguments passed in, not
 * from the stored data. They differ in how blank values and empty lists are treated.
 */
package com.peldalio.fuelbookshared.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMCoupon extends KHRootObject
{
    /**
     * Sorts coupons by ascending distance, placing NaN distances after all numeric ones. For
     * example, distances 2.0, NaN and 1.5 sort to 1.5, 2.0, NaN. If either location is null the
     * pair compares as equal. getLocation builds a new TMLocation on each call, so each comparison
     * creates its own location objects.
     */
    public final static Comparator<com.peldalio.fuelbookshared.model.TMCoupon>
    DISTANCE_SORT = new Comparator<TMCoupon>()
    {
        @Override
        public int compare(TMCoupon tmCoupon, TMCoupon tmCoupon1)
        {
            int compareVal = 0;
            TMLocation tmLocation = tmCoupon.getLocation();
            TMLocation tmLocation1 = tmCoupon1.getLocation();
            if (tmLocation != null && tmLocation1 != null)
            {
                if (Double.isNaN(tmLocation.distanceAsDouble())) {
                    compareVal = Double.isNaN(tmLocation1.distanceAsDouble()) ? 0 : 1;
                }
                else if (Double.isNaN(tmLocation1.distanceAsDouble()))
                {
                    compareVal = -1;
                }
                else if (tmLocation.distanceAsDouble() < tmLocation1.distanceAsDouble())
                {
                    compareVal = -1;
                }
                else if (tmLocation.distanceAsDouble() > tmLocation1.distanceAsDouble())
                {
                    compareVal = 1;
                }
            }
            return compareVal;
        }
    };

    /**
     * getTimeExpiresCalendar subtracts this from the expiry, so an expiry at 00:00 comes back as
     * 18:00 on the previous day.
     */
    private final static int HOUR_PADDING = -6;

    private enum Key
    {
        Id ("id")
        , Type ("type")
        , Details ("details")
        , Disclaimer ("disclaimer")
        , Name ("name")
        , Terms ("terms")
        , TimeExpires ("timeExpires")
        , UrlForImage ("urlForImage")
        , Apps ("apps")
        , MarketCategories ("marketCategories")
        , Location ("location")
        ;

        private String _value;

        private Key(String value)
        {
            _value = value;
        }

        public String getKeyValue()
        {
            return _value;
        }
    }

    /**
     * The same string as Key.Location; getCreateJson uses this constant and getLocation uses the
     * enum.
     */
    private static final String LOCATION_KEY = "location";

    /**
     * When both are non-null, getLocation passes them to TMLocation; they are set by the
     * three-argument constructor or by the setters, and can change between calls.
     */
    private Double _latitude, _longitude;

    public TMCoupon(JSONObject json)
    {
        super(json);
        _latitude = null;
        _longitude = null;
    }

    public TMCoupon(JSONObject json, Double latitude, Double longitude)
    {
        super(json);
        _latitude = latitude;
        _longitude = longitude;
    }

    @Override
    public String getModelName()
    {
        return TMCoupon.class.getSimpleName();
    }

    /**
     * Builds a new list on every call, and returns an empty list when no apps array is present. An
     * element that getJSONObject rejects is skipped silently, so the list can be shorter than the
     * array.
     */
    public ArrayList<TMApp> getApps()
    {
        ArrayList<TMApp> apps = new ArrayList<TMApp>();
        JSONArray jsonArray = jsonArrayForKey(Key.Apps.getKeyValue());
        if (jsonArray != null)
        {
            int jsonArrayLength = jsonArray.length();
            for (int i = 0; i < jsonArrayLength; i++)
            {
                try
                {
                    apps.add(new TMApp(jsonArray.getJSONObject(i)));
                }
                catch (JSONException e)
                {}
            }
        }
        return apps;
    }

    /**
     * Works the same way as getApps: a new list on every call, empty when the array is absent,
     * with unreadable elements skipped.
     */
    public ArrayList<TMMarketCategory> getMarketCategories()
    {
        ArrayList<TMMarketCategory> marketCategories = new ArrayList<TMMarketCategory>();
        JSONArray jsonArray = jsonArrayForKey(Key.MarketCategories.getKeyValue());
        if (jsonArray != null)
        {
            int jsonArrayLength = jsonArray.length();
            for (int i = 0; i < jsonArrayLength; i++)
            {
                try
                {
                    marketCategories.add(new TMMarketCategory(jsonArray.getJSONObject(i)));
                }
                catch (JSONException e)
                {}
            }
        }
        return marketCategories;
    }

    public long getId()
    {
        return this.longValueForKey(Key.Id.getKeyValue());
    }

    public String getType()
    {
        return this.stringValueForKey(Key.Type.getKeyValue());
    }

    public String getDetails()
    {
        return this.stringValueForKey(Key.Details.getKeyValue());
    }

    public String getDisclaimer()
    {
        return this.stringValueForKey(Key.Disclaimer.getKeyValue());
    }

    public String getName()
    {
        return this.stringValueForKey(Key.Name.getKeyValue());
    }

    public String getTerms()
    {
        return this.stringValueForKey(Key.Terms.getKeyValue());
    }

    /**
     * If the value parses as a calendar it is reformatted with the "MMM d, yyyy" pattern in the
     * default locale, which gives an abbreviated month, an unpadded day and a four-digit year.
     * Otherwise the stored text is returned as it is. The HOUR_PADDING shift is not applied here.
     */
    public String getTimeExpires()
    {
        String timeExpires = null;
        Calendar cal = this.calendarForKey(Key.TimeExpires.getKeyValue());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        if (cal != null)
        {
            timeExpires = dateFormat.format(cal.getTime());
        }
        else
        {
            timeExpires = this.stringValueForKey(Key.TimeExpires.getKeyValue());
        }
        return timeExpires;
    }

    /**
     * Returns the parsed expiry shifted by HOUR_PADDING, or null when calendarForKey yields none.
     */
    public Calendar getTimeExpiresCalendar()
    {
        Calendar cal = this.calendarForKey(Key.TimeExpires.getKeyValue());
        if (cal != null)
        {
            cal.add(Calendar.HOUR, HOUR_PADDING);
        }
        return cal;
    }

    public String getUrlForImage()
    {
        return this.stringValueForKey(Key.UrlForImage.getKeyValue());
    }

    /**
     * Builds a new TMLocation from the nested location object each time; the coordinates are
     * passed only when both are set.
     */
    public TMLocation getLocation()
    {
        return (_latitude != null && _longitude != null) ?
                new TMLocation(jsonObjectForKey(Key.Location.getKeyValue()), _latitude.doubleValue(), _longitude.doubleValue()) :
                new TMLocation(jsonObjectForKey(Key.Location.getKeyValue()));
    }

    /**
     * Builds a creation payload with the location first. If that put fails, the method returns
     * null. Blank strings and null or empty lists are left out, and an app or category whose
     * getJson returns null is skipped. A JSONException in the later puts is swallowed, and the
     * object built so far is returned.
     */
    public JSONObject getCreateJson(JSONObject location
            , String name
            , String timeExpires
            , String details
            , String urlForImage
            , ArrayList<TMMarketCategory> marketCategories
            , ArrayList<TMApp> apps)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put(LOCATION_KEY, location);
        }
        catch (JSONException e)
        {
            json = null;
        }
        if (json != null)
        {
            try
            {
                // The name is tested without trim, so a name made only of spaces is still sent,
                // while a whitespace-only value in the other strings is dropped.
                if (name != null && !name.equals(""))
                {
                    json.put(Key.Name.getKeyValue(), name);
                }
                if (timeExpires != null && ! timeExpires.trim().equals(""))
                {
                    json.put(Key.TimeExpires.getKeyValue(), timeExpires);
                }
                if (details != null && ! details.trim().equals(""))
                {
                    json.put(Key.Details.getKeyValue(), details);
                }
                if (urlForImage != null && ! urlForImage.trim().equals(""))
                {
                    json.put(Key.UrlForImage.getKeyValue(), urlForImage);
                }
                if (marketCategories != null && marketCategories.size() > 0)
                {
                    JSONArray marketCategoriesJsonArray = new JSONArray();
                    for (TMMarketCategory marketCategory : marketCategories)
                    {
                        JSONObject marketCategoryJson = marketCategory.getJson();
                        if (marketCategoryJson != null)
                        {
                            marketCategoriesJsonArray.put(marketCategoryJson);
                        }
                    }
                    json.put(Key.MarketCategories.getKeyValue(), marketCategoriesJsonArray);
                }
                if (apps != null && apps.size() > 0)
                {
                    JSONArray appsJsonArray = new JSONArray();
                    for (TMApp app : apps)
                    {
                        JSONObject appJson = app.getJson();
                        if (appJson != null)
                        {
                            appsJsonArray.put(appJson);
                        }
                    }
                    json.put(Key.Apps.getKeyValue(), appsJsonArray);
                }
            }
            catch (JSONException e)
            {}
        }
        return json;
    }

    /**
     * Builds an update payload without a location, counting each field that is added. Names are
     * trimmed before the blank test, unlike in getCreateJson. A non-null list is always written,
     * even when it is empty, and it counts as a field.
     */
    public JSONObject getUpdateJson(String name
            , String timeExpires
            , String details
            , String urlForImage
            , ArrayList<com.peldalio.fuelbookshared.model.TMMarketCategory> marketCategories
            , ArrayList<com.peldalio.fuelbookshared.model.TMApp> apps )
    {
        JSONObject json = new JSONObject();
        int validJsonItemCount = 0;
        try
        {
            if (name != null && !name.trim().equals(""))
            {
                json.put(Key.Name.getKeyValue(), name);
                validJsonItemCount += 1;
            }
            if (timeExpires != null && ! timeExpires.trim().equals(""))
            {
                json.put(Key.TimeExpires.getKeyValue(), timeExpires);
                validJsonItemCount += 1;
            }
            if (details != null && ! details.trim().equals(""))
            {
                json.put(Key.Details.getKeyValue(), details);
                validJsonItemCount += 1;
            }
            if (urlForImage != null && ! urlForImage.trim().equals(""))
            {
                json.put(Key.UrlForImage.getKeyValue(), urlForImage);
                validJsonItemCount += 1;
            }
            if (marketCategories != null)
            {
                JSONArray marketCategoriesJsonArray = new JSONArray();
                for (TMMarketCategory marketCategory : marketCategories)
                {
                    JSONObject marketCategoryJson = marketCategory.getJson();
                    if (marketCategoryJson != null)
                    {
                        marketCategoriesJsonArray.put(marketCategoryJson);
                    }
                }
                json.put(Key.MarketCategories.getKeyValue(), marketCategoriesJsonArray);
                validJsonItemCount += 1;
            }
            if (apps != null)
            {
                JSONArray appsJsonArray = new JSONArray();
                for (TMApp app : apps)
                {
                    JSONObject appJson = app.getJson();
                    if (appJson != null)
                    {
                        appsJsonArray.put(appJson);
                    }
                }
                json.put(Key.Apps.getKeyValue(), appsJsonArray);
                validJsonItemCount += 1;
            }
        }
        catch (JSONException e)
        {}
        // Returns null when nothing was added. For example, with every string blank, an empty
        // marketCategories list and null apps, the count is 1 and the result is
        // {"marketCategories":[]}. A put that throws is not counted.
        return (validJsonItemCount > 0) ? json : null;
    }

    /**
     * Replacing a coordinate affects only TMLocation objects built later; earlier ones keep the
     * old value.
     */
    public void setLatitude(Double latitude)
    {
        _latitude = latitude;
    }

    public void setLongitude(Double longitude)
    {
        _longitude = longitude;
    }
}
