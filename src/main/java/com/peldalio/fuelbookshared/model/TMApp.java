/*
 * Wraps one app record's JSON in the KHRootObject base and reads its scalar fields through the
 * JSON names in the private Key enum. getJson goes the other way and rebuilds a fixed subset of
 * keys from the values the getters return. TMCoupon relies on getJson when it puts apps into its
 * create and update payloads. Two apps count as equal when their ids match.
 */
package com.peldalio.fuelbookshared.model;

import java.util.ArrayList;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TMApp extends KHRootObject
{
    /**
     * Holds the JSON field names; every getter and every put in getJson goes through
     * getKeyValue(), so the names here must match the records being wrapped.
     */
    private enum Key
    {
          Id ("id")
        , Type ("type")
        , AppIdentifier ("appIdentifier")
        , Name ("name")
        , ApiKey ("apiKey")
        , DirectorySubtitle ("directorySubtitle")
        , DirectoryTitle ("directoryTitle")
        , IsDeleted ("isDeleted")
        , IsFilterable ("isFilterable")
        , IsWhiteLabel ("isWhiteLabel")
        , KHEntityName ("khEntityName")
        , PartnerWebPortalCode ("partnerWebPortalCode")
        , EncodedStatesProvinces ("encodedStatesProvinces")
        , EncodedInterstates ("encodedInterstates")
        , SupportEmailTo ("supportEmailTo")
        , SupportEmailSubject ("supportEmailSubject")
        , SupportEmailMessage ("supportEmailMessage")
        , StringURLForWelcomeImage ("stringURLForWelcomeImage")
        , TimeChanged ("timeChanged")
        , TimeCreated ("timeCreated")
        , UsesCustomLocations ("usesCustomLocations")
        , Announcements ("announcements")
        , Users ("users")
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


    public TMApp(JSONObject json)
    {
        super(json);
    }

    @Override
    public String getModelName()
    {
        return TMApp.class.getSimpleName();
    }

    public ArrayList<?> getAnnouncements()
    {
        return null;
    }

    public ArrayList<?> getEncodedStatesProvinces()
    {
        return null;
    }

    public ArrayList<?> getEncodedInterstates()
    {
        return null;
    }

    public ArrayList<?> getUsers()
    {
        return null;
    }

    /**
     * Read through the base as a long; equals compares only this value.
     */
    public long getId()
    {
        return longValueForKey(Key.Id.getKeyValue());
    }

    public String getType()
    {
        return this.stringValueForKey(Key.Type.getKeyValue());
    }

    public String getAppIdentifier()
    {
        return this.stringValueForKey(Key.AppIdentifier.getKeyValue());
    }

    /**
     * Returned as plain text, the same as every other string field.
     */
    public String getApiKey()
    {
        return this.stringValueForKey(Key.ApiKey.getKeyValue());
    }

    public String getSupportEmailTo()
    {
        return this.stringValueForKey(Key.SupportEmailTo.getKeyValue());
    }

    public String getSupportEmailSubject()
    {
        return this.stringValueForKey(Key.SupportEmailSubject.getKeyValue());
    }

    public String getSupportEmailMessage()
    {
        return this.stringValueForKey(Key.SupportEmailMessage.getKeyValue());
    }

    public String getStringURLForWelcomeImage()
    {
        return this.stringValueForKey(Key.StringURLForWelcomeImage.getKeyValue());
    }

    public String getDirectorySubtitle()
    {
        return this.stringValueForKey(Key.DirectorySubtitle.getKeyValue());
    }

    public String getDirectoryTitle()
    {
        return this.stringValueForKey(Key.DirectoryTitle.getKeyValue());
    }

    /**
     * The three flags pass false as their fallback value, and getJson writes back whatever these
     * methods resolve.
     */
    public boolean isDeleted()
    {
        return this.booleanValueForKey(Key.IsDeleted.getKeyValue(), false);
    }

    public boolean isFilterable()
    {
        return this.booleanValueForKey(Key.IsFilterable.getKeyValue(), false);
    }

    public boolean isWhiteLabel()
    {
        return this.booleanValueForKey(Key.IsWhiteLabel.getKeyValue(), false);
    }

    public String getKhEntityName()
    {
        return this.stringValueForKey(Key.KHEntityName.getKeyValue());
    }

    public String getPartnerWebPortalCode()
    {
        return this.stringValueForKey(Key.PartnerWebPortalCode.getKeyValue());
    }

    public String getName()
    {
        return this.stringValueForKey(Key.Name.getKeyValue());
    }

    /**
     * Builds a new object from the getters instead of copying the stored data, so only the keys
     * listed below appear in it. A JSONException from any put throws away the partly filled object
     * and returns null. TMCoupon checks for that null and leaves such an app out of its apps
     * array.
     */
    public JSONObject getJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put(Key.Id.getKeyValue(), this.getId());
            json.put(Key.Type.getKeyValue(), this.getType());
            json.put(Key.AppIdentifier.getKeyValue(), this.getAppIdentifier());
            json.put(Key.Name.getKeyValue(), this.getName());
            json.put(Key.ApiKey.getKeyValue(), this.getApiKey());
            json.put(Key.EncodedStatesProvinces.getKeyValue(), this.getEncodedStatesProvinces());
            json.put(Key.EncodedInterstates.getKeyValue(), this.getEncodedInterstates());
            json.put(Key.SupportEmailTo.getKeyValue(), this.getSupportEmailTo());
            json.put(Key.SupportEmailSubject.getKeyValue(), this.getSupportEmailSubject());
            json.put(Key.SupportEmailMessage.getKeyValue(), this.getSupportEmailMessage());
            json.put(Key.StringURLForWelcomeImage.getKeyValue(), this.getStringURLForWelcomeImage());
            json.put(Key.DirectorySubtitle.getKeyValue(), this.getDirectorySubtitle());
            json.put(Key.DirectoryTitle.getKeyValue(), this.getDirectoryTitle());
            // Each flag is written as a resolved boolean, so a flag that fell back to false is
            // written as an explicit false.
            json.put(Key.IsDeleted.getKeyValue(), this.isDeleted());
            json.put(Key.IsFilterable.getKeyValue(), this.isFilterable());
            json.put(Key.IsWhiteLabel.getKeyValue(), this.isWhiteLabel());
            json.put(Key.KHEntityName.getKeyValue(), this.getKhEntityName());
            json.put(Key.PartnerWebPortalCode.getKeyValue(), this.getPartnerWebPortalCode());

        }
        catch (JSONException e)
        {
            json = null;
        }
        return json;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean equal = false;
        // Any object that is not a TMApp, null included, gives false.
        if (o != null && o instanceof TMApp)
        {
            TMApp object = (TMApp)o;
            // Only ids are compared, so two apps that both have id 7 but different names are
            // equal.
            equal = (object.getId() == this.getId());
        }
        return equal;
    }
}
