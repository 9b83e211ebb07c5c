package com.peldalio.fuelbookshared.model;

/**
 * A service dealer found by the dealer search: address, phone, services, opening hours and
 * position. A plain object that Gson fills and copies (the screens pass it to each other as Gson
 * JSON), so the field names are the JSON names.
 */
public class TMServiceLocation
{
    /**
     * A position in degrees.
     */
    public static class GeoLocation
    {
        /**
         * Both stay 0 when the JSON object has no such field.
         */
        private double latitude;
        private double longitude;

        public double getLatitude()
        {
            return latitude;
        }

        public double getLongitude()
        {
            return longitude;
        }
    }

    /**
     * Each text field stays null when the JSON lacks it.
     */
    private String name;
    private String streetAddress;
    private String city;
    private String state;
    private String zip;
    /**
     * The phone number as display text.
     */
    private String phoneFormatted;
    /**
     * The names of the services offered.
     */
    private String[] services;
    /**
     * False when the location gives no opening hours to show.
     */
    private boolean hoursOfOperationOpen;
    /**
     * One entry per day of the week.
     */
    private TMServiceLocationHours[] hours;
    /**
     * Null when the JSON has no geoLocation object, which is different from a position at 0, 0.
     */
    private GeoLocation geoLocation;

    public String getName()
    {
        return name;
    }

    public String getStreetAddress()
    {
        return streetAddress;
    }

    public String getCity()
    {
        return city;
    }

    public String getState()
    {
        return state;
    }

    public String getZip()
    {
        return zip;
    }

    public String getPhoneFormatted()
    {
        return phoneFormatted;
    }

    public String[] getServices()
    {
        return services;
    }

    /**
     * The service names joined by ", ", for example "Tires, Brakes"; empty when there are none.
     */
    public String getServicesAsCommaSeparatedString()
    {
        StringBuilder builder = new StringBuilder();
        // A null array gives the empty string, the same as an empty one.
        if (services != null)
        {
            for (int i = 0; i < services.length; i++)
            {
                // The separator goes before every entry but the first, so there is never a
                // trailing ", ".
                if (i > 0)
                    builder.append(", ");
                // A null entry is written as the text "null".
                builder.append(services[i]);
            }
        }
        return builder.toString();
    }

    public boolean isHoursOfOperationOpen()
    {
        return hoursOfOperationOpen;
    }

    public TMServiceLocationHours[] getHours()
    {
        return hours;
    }

    public GeoLocation getGeoLocation()
    {
        return geoLocation;
    }
}
