package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A market category a coupon is listed under, such as "Food" or "Truck".
 */
public class TMMarketCategory extends KHRootObject
{
    private enum Key
    {
          /**
           * These strings are the server's JSON field names.
           */
          Id ("id")
        , Name ("name")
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

    public TMMarketCategory(JSONObject json)
    {
        super(json);
    }

    @Override
    public String getModelName()
    {
        return TMMarketCategory.class.getSimpleName();
    }

    public String getName()
    {
        return this.stringValueForKey(Key.Name.getKeyValue());
    }

    /**
     * Rebuilds the category as {"id": ..., "name": ...} for a coupon payload; null if the put
     * fails.
     */
    public JSONObject getJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            // The id is written as a long, matching the long read from the server's JSON.
            json.put(Key.Id.getKeyValue(), this.longValueForKey(Key.Id.getKeyValue()));
            json.put(Key.Name.getKeyValue(), this.getName());
        }
        catch (JSONException e)
        {
            // Callers get null, not a partly filled object, and must check for it.
            json = null;
        }
        return json;
    }
}
