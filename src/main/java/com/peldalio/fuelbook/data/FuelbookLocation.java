package com.peldalio.fuelbook.data;

import com.peldalio.fuelbookshared.model.TMLocation;

import org.json.JSONObject;

/**
 * The location of a FuelbookFuelPrice: a TMLocation read from the same JSON.
 */
public class FuelbookLocation extends TMLocation {

    /**
     * Adds nothing to TMLocation; it gives the fuel price a location type of its own.
     */
    public FuelbookLocation(JSONObject json) {
        super(json);
    }
}
