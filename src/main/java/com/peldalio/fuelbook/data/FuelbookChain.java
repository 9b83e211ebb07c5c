/*
 * Holds one chain record read with org.json. Type and id are required and throw JSONException when
 * absent; a missing name becomes an empty string.
 */
package com.peldalio.fuelbook.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FuelbookChain {
    private static final String JSONKEY_TYPE = "type";
    private static final String JSONKEY_ID = "id";
    private static final String JSONKEY_NAME = "name";

    String mType;
    int mId;
    String mName;

    public FuelbookChain(JSONObject chain) throws JSONException {
        // A null object leaves type and name null and id 0.
        if (chain != null) {
            mType = chain.getString(JSONKEY_TYPE);
            mId = chain.getInt(JSONKEY_ID);
            mName = chain.optString(JSONKEY_NAME, "");
        }
    }

    public String getType() {
        return mType;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

}
