/*
 * Holds a fuel chain's name and map-pin icon URL. Chains are equal when their ids match.
 */
package com.peldalio.fuelbookshared.newmodel;

import com.google.gson.annotations.SerializedName;

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject;

public class TMChain extends KHLoudBaseObject {

    private String name;

    /**
     * Gson fills this field from the JSON key stringURLForMapPin, so renaming the Java field does
     * not change the wire name.
     */
    @SerializedName("stringURLForMapPinIcon")
    private String URLForMapPin;

    @Override
    public String getDisplayName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getURLForMapPin() {
        return URLForMapPin;
    }

    /**
     * Same id means equal; null or a non-chain object is never equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean isSame = false;

        if (o != null && o instanceof TMChain) {
            TMChain object = (TMChain)o;
            isSame = getId() == object.getId();
        }
        return isSame;
    }
}
