package com.peldalio.fuelbookshared.model;

import com.peldalio.fuelbookshared.R;

/**
 * How full a location's parking lot is. Each status holds the int value the server stores as
 * "parkingStatus", the drawable that shows it and a short description.
 */
public enum TMParkingStatus
{
    /**
     * No status reported; the value matches TMLocation.NO_PARKING_INFORMATION.
     */
    UNKNOWN(TMLocation.NO_PARKING_INFORMATION, R.drawable.parking_status_unknown, "Unknown"),
    /**
     * These ints are the values the server stores, so changing them misreads saved statuses.
     */
    EMPTY(0, R.drawable.empty_radio_selected, "Empty"),
    HALF_FULL(1, R.drawable.half_radio_selected, "Half Full"),
    THREE_FOURTHS_FULL(2, R.drawable.three_quarter_radio_selected, "3/4 Full"),
    FULL(3, R.drawable.full_radio_selected, "Full");

    private final int _intValue;
    private final int _resourceId;
    private final String _description;

    private TMParkingStatus(int intValue, int resourceId, String description)
    {
        _intValue = intValue;
        _resourceId = resourceId;
        _description = description;
    }

    /**
     * Never null: a value that matches no status, including -1, gives UNKNOWN.
     */
    public static TMParkingStatus getStatusForIntValue(int intValue)
    {
        // The first match wins, so each int value must stay unique.
        for (TMParkingStatus status : TMParkingStatus.values())
        {
            if (status.getIntValue() == intValue)
                return status;
        }
        // The fallback for a value no status has, such as 7.
        return UNKNOWN;
    }

    public static String getDescriptionForIntValue(int intValue)
    {
        return getStatusForIntValue(intValue).getDescription();
    }

    /**
     * The value sent to and read from the server.
     */
    public int getIntValue()
    {
        return _intValue;
    }

    public int getResourceId()
    {
        return _resourceId;
    }

    public String getDescription()
    {
        return _description;
    }
}
