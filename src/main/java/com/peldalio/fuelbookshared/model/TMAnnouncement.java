/*
 * Wraps one announcement's JSON in the KHRootObject base and reads every field on demand through
 * the base's typed accessors, addressed by the JSON names held in the private Key enum. Nothing is
 * cached, so each getter consults the stored data again on every call. The style checks compare
 * the trimmed style string against the three public style constants. The expiry checks parse
 * timeExpires as a Date and compare it with the current clock. The same timeExpires entry is also
 * available as raw text through getTimeExpires.
 */
package com.peldalio.fuelbookshared.model;

import java.util.Date;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONObject;

public class TMAnnouncement extends KHRootObject
{
    /**
     * Compared after the stored style is trimmed, and the comparison is case-sensitive, so a style
     * of "Ad" matches none of the three checks.
     */
    public final static String
            AD_STYLE = "ad"
          , ALERT_STYLE = "alert"
          , NEWS_STYLE = "news";

    /**
     * Public keys sharing one prefix; nothing in this class reads them, so changing one affects
     * only code outside it.
     */
    public final static String
         INTENT_DETAILS = "com.peldalio.fuelbook.model.TMAnnouncement.details"
       , INTENT_ID = "com.peldalio.fuelbook.model.TMAnnouncement.id"
       , INTENT_NAME = "com.peldalio.fuelbook.model.TMAnnouncement.name"
       , INTENT_EMAIL = "com.peldalio.fuelbook.model.TMAnnouncement.email"
       , INTENT_PHONE_NUMBER = "com.peldalio.fuelbook.model.TMAnnouncement.phoneNumber"
       , INTENT_TYPE = "com.peldalio.fuelbook.model.TMAnnouncement.type"
       , INTENT_EXPIRATION = "com.peldalio.fuelbook.model.TMAnnouncement.timeexpires"
       , INTENT_TIME_CHANGED = "com.peldalio.fuelbook.model.TMAnnouncement.timechanged"
       , INTENT_IMAGE_URL = "com.peldalio.fuelbook.model.TMAnnouncement.imageurl"
       , INTENT_BANNER_URL = "com.peldalio.fuelbook.model.TMAnnouncement.bannerurl"
       , INTENT_BANNER_LARGE_URL = "com.peldalio.fuelbook.model.TMAnnouncement.bannerLargeUrl"
       , INTENT_OPENS_TO_BROWSER = "com.peldalio.fuelbook.model.TMAnnouncement.openstobrowser"
       , INTENT_TOUCH_URL = "com.peldalio.fuelbook.model.TMAnnouncement.touchurl"
            ;

    /**
     * Maps each field to its JSON name; getters pass getKeyValue() to the base accessors, so
     * renaming a JSON field means changing only the string here.
     */
    private enum Key
    {
          Id ("id")
        , Type ("type")
        , Details ("details")
        , Name ("name")
        , Email ("email")
        , PhoneNumber ("phoneNumber")
        , Style ("style")
        , TimeExpires ("timeExpires")
        , TimeChanged ("timeChanged")
        , UrlForImage ("urlForImage")
        , UrlForBanner ("urlForBanner")
        , UrlForBannerLarge ("urlForBannerLarge")
        , UrlForTouch ("urlForTouch")
        , OpensToBrowser ("opensToBrowser")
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

    public TMAnnouncement(JSONObject json)
    {
        super(json);
    }

    @Override
    public String getModelName()
    {
        // The fully qualified name resolves to this same class, so the result is "TMAnnouncement".
        return com.peldalio.fuelbookshared.model.TMAnnouncement.class.getSimpleName();
    }

    public long getId()
    {
        return longValueForKey(Key.Id.getKeyValue());
    }

    public String getType()
    {
        return stringValueForKey(Key.Type.getKeyValue());
    }

    public String getDetails()
    {
        return stringValueForKey(Key.Details.getKeyValue());
    }

    public String getName()
    {
        return stringValueForKey(Key.Name.getKeyValue());
    }

    public String getPhoneNumber()
    {
        return stringValueForKey(Key.PhoneNumber.getKeyValue());
    }

    public String getEmail()
    {
        return stringValueForKey(Key.Email.getKeyValue());
    }

    public boolean isAd()
    {
        // Surrounding spaces are ignored, so a stored style of " ad " counts as an ad.
        return this.getStyle().trim().equals(AD_STYLE);
    }

    public boolean isAlert()
    {
        return this.getStyle().trim().equals(ALERT_STYLE);
    }

    public boolean isNews()
    {
        return this.getStyle().trim().equals(NEWS_STYLE);
    }

    public String getStyle()
    {
        return stringValueForKey(Key.Style.getKeyValue());
    }

    /**
     * Returns the expiry text exactly as stored, while getExpirationDate reads the same key as a
     * Date.
     */
    public String getTimeExpires()
    {
        return stringValueForKey(Key.TimeExpires.getKeyValue());
    }

    public Date getDateChanged()
    {
        return dateForKey(Key.TimeChanged.getKeyValue());
    }

    public Date getExpirationDate()
    {
        return dateForKey(Key.TimeExpires.getKeyValue());
    }

    public String getUrlForImage()
    {
        return this.stringValueForKey(Key.UrlForImage.getKeyValue());
    }

    public String getUrlForTouch()
    {
        return this.stringValueForKey(Key.UrlForTouch.getKeyValue());
    }

    public String getUrlForBanner()
    {
        return this.stringValueForKey(Key.UrlForBanner.getKeyValue());
    }

    public String getUrlForBannerLarge()
    {
        return this.stringValueForKey(Key.UrlForBannerLarge.getKeyValue());
    }

    public boolean isNotExpired()
    {
        return  ! isExpired();
    }

    /**
     * Expired means the parsed expiry lies strictly before the current moment, so an expiry equal
     * to now is not yet expired.
     */
    public boolean isExpired()
    {
        return this.getExpirationDate().before(new Date());
    }

    public boolean doesOpenInBrowser()
    {
        // False is passed as the fallback value for this flag.
        return booleanValueForKey(Key.OpensToBrowser.getKeyValue(), false);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // The posted part prints getDateChanged in Date.toString form, but the expiry part is the
        // raw stored string; StringBuilder writes any null part as the text "null".
        builder.append(this.getName()).append(" ")
                .append(this.getDetails()).append("; posted: ")
                .append(this.getDateChanged()).append("; expires: ")
                .append(this.getTimeExpires());

        return builder.toString();
    }
}
