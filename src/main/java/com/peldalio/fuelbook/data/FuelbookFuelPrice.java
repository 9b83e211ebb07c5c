/*
 * Parses one fuel price entry together with the location and discount program nested inside it,
 * building each nested object from its own JSON sub-object. All seven keys are required, so a
 * missing key throws JSONException out of the constructor. The update time is kept as the raw
 * string, unparsed.
 */
package com.peldalio.fuelbook.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FuelbookFuelPrice {
    private static final String JSONKEY_LOCATION = "location";
    private static final String JSONKEY_TIMELASTUPDATED = "timeLastUpdated";
    private static final String JSONKEY_DISCOUNTPROGRAM = "discountProgram";
    private static final String JSONKEY_BESTPRICE = "bestPrice";
    private static final String JSONKEY_AMOUNTFORCOSTPLUS = "amountForCostPlus";
    private static final String JSONKEY_AMOUNTFORRETAILLESS = "amountForRetailLess";
    private static final String JSONKEY_TYPE = "type";

    FuelbookLocation mLocation;
    String mTimeLastUpdated;
    FuelbookDiscountProgram mDiscountProgram;
    double mBestPrice;
    double mAmountForCostPlus;
    double mAmountForRetailLess;
    String mType;

    public FuelbookFuelPrice(JSONObject fuelPrice) throws JSONException {
        // A null argument leaves location, discount program and both strings null and every amount
        // 0.0.
        if (fuelPrice != null) {
            // getJSONObject throws on a missing key, so the nested constructors are never handed
            // null from this path.
            mLocation = new FuelbookLocation(fuelPrice.getJSONObject(JSONKEY_LOCATION));
            mTimeLastUpdated = fuelPrice.getString(JSONKEY_TIMELASTUPDATED);
            mDiscountProgram = new FuelbookDiscountProgram(fuelPrice.getJSONObject(JSONKEY_DISCOUNTPROGRAM));
            // getDouble also converts numeric strings, so "3.459" and 3.459 give the same value;
            // the two amounts below are read the same way.
            mBestPrice = fuelPrice.getDouble(JSONKEY_BESTPRICE);
            mAmountForCostPlus = fuelPrice.getDouble(JSONKEY_AMOUNTFORCOSTPLUS);
            mAmountForRetailLess = fuelPrice.getDouble(JSONKEY_AMOUNTFORRETAILLESS);
            mType = fuelPrice.getString(JSONKEY_TYPE);
        }
    }

    public FuelbookLocation getLocation() {
        return mLocation;
    }

    public String getTimeLastUpdated() {
        return mTimeLastUpdated;
    }

    public FuelbookDiscountProgram getDiscountProgram() {
        return mDiscountProgram;
    }

    public double getBestPrice() {
        return mBestPrice;
    }

    public double getAmountForCostPlus() {
        return mAmountForCostPlus;
    }

    public double getAmountForRetailLess() {
        return mAmountForRetailLess;
    }

    public String getType() {
        return mType;
    }

}
