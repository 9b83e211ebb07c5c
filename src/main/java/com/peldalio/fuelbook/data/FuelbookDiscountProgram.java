/*
 * Reads a discount program from a JSON object in which type, name, id and hidePrices are all
 * required. Any missing key makes the constructor throw JSONException; the getters only return the
 * parsed values.
 */
package com.peldalio.fuelbook.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FuelbookDiscountProgram {
    private final static String JSONKEY_TYPE = "type";
    private final static String JSONKEY_NAME = "name";
    private final static String JSONKEY_ID = "id";
    private static final String JSONKEY_HIDE = "hidePrices";
    String mType;
    String mName;
    int mId;
    boolean mHidePrices;

    public FuelbookDiscountProgram(JSONObject discountProgram) throws JSONException {
        // Null input leaves both strings null, the id 0 and hidePrices false.
        if (discountProgram != null) {
            mType = discountProgram.getString(JSONKEY_TYPE);
            mName = discountProgram.getString(JSONKEY_NAME);
            mId = discountProgram.getInt(JSONKEY_ID);
            // org.json also accepts the strings "true" and "false" for this key.
            mHidePrices = discountProgram.getBoolean(JSONKEY_HIDE);
        }
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public int getId() {
        return mId;
    }

    public boolean hidePrices() {
        return mHidePrices;
    }

}
