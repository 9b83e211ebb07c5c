package com.peldalio.fuelbookshared.model;

/**
 * The opening hours of a service location on one day of the week. A plain object that Gson
 * fills and copies; the field names are the JSON names.
 */
public class TMServiceLocationHours
{
    /**
     * The day's name, such as "Monday".
     */
    private String day;
    /**
     * The hours as display text; "24/7" for a location that never closes.
     */
    private String formattedTime;
    /**
     * Opening and closing times as 24-hour "HH:mm:ss" text, or null.
     */
    private String open;
    /**
     * The closing time, in the same 24-hour "HH:mm:ss" form as open, or null when the JSON has
     * none.
     */
    private String close;

    public String getDay()
    {
        return day;
    }

    public String getFormattedTime()
    {
        return formattedTime;
    }

    public String getOpen()
    {
        return open;
    }

    public String getClose()
    {
        return close;
    }
}
