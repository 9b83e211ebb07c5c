/*
 * Holds one fuel-stop location read from JSON by Gson, with @SerializedName mapping server keys
 * onto fields whose names differ. It answers the TMPrice price interface from its own retail
 * rates. The per-fuel methods pick gasoline, DEF, CNG or LNG by TMFuelFilterType and fall back to
 * diesel for anything else. Savings are fixed at zero and prices are never hidden. The one setter,
 * setUserLatLnt, fills the transient distance pair, so distance readers see NaN and "N/A" until it
 * has been called. Parking and fuel-update timestamps are turned into short relative or formatted
 * text for display.
 */
package com.peldalio.fuelbookshared.newmodel;

import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import net.midario.khtoolbox.foundation.KHMath;
import net.midario.khtoolbox.foundation.KHTime;

public class TMLocation extends TMPrice {
    // <editor-fold desc="Static Properties">
    private static final double DEFAULT_DISTANCE = Double.NaN;
    /**
     * Text shown by getDistanceString and distanceAsString before setUserLatLnt has run.
     */
    private static final String DEFAULT_DISTANCE_STRING = "N/A";
    public static final String NEVER_UPDATED_OR_OLD = "too long ago"; // more than 8 hours: 480 minutes

    public static final String SECONDS_AGO = "secs ago";
    public static final String MINUTE_AGO = "minute ago";
    public static final String MINUTES_AGO = "mins ago";
    public static final String HOUR_AGO = "hour ago";
    public static final String HOURS_AGO = "hours ago";
    /**
     * Inclusive upper limit for the hours branch of getParkingDateFormattedString. Older updates
     * fall back to NEVER_UPDATED_OR_OLD.
     */
    private static final int MAX_MINUTES_AGO = 60 * 8;  // 8 hours
    public static final String TODAY = "Today";
    public static final String YESTERDAY = "Yesterday";
    /**
     * Returned by getParkingSpotsAvailable for any spot count of zero or below.
     */
    public static final String UKNOWN_SPOTS_AVAILABLE = "unknown";
    public static final int NO_PARKING_INFORMATION = -1;
    // </editor-fold>

    // <editor-fold desc="Properties">
    private String address;
    /**
     * Gson fills these two from the JSON keys named in the annotations, not from the field names.
     */
    @SerializedName("amountForCostDiscount") private double costDiscout;
    @SerializedName("amountForRetailDiscount") private double retailDiscount;
    private String city;
    private String countryCode;
    private TMCoupon[] currentCoupons;
    private boolean disableFuelPriceManagement;
    private boolean disableParkingManagement;
    private String faxNumber;
    private double fuelRateForEstimatedCost;
    private double fuelRateForRetail; // same as diesel fuel rate
    private double fuelRateForRetailCNG;
    private double fuelRateForRetailDEF;
    private double fuelRateForRetailGasoline;
    private double fuelRateForRetailLessIFTA;
    private double fuelRateForRetailLNG;
    /**
     * The Date field and the raw String field read two different JSON keys, "timeLastUpdated..."
     * and "timeLastUpdate...". Only the Date field feeds getStringDateForLastFuelPriceUpdate and
     * getColorForDate.
     */
    @SerializedName("timeLastUpdatedForFuelRateForRetail")
    private Date lastUpdateForFuelRetail;
    @SerializedName("timeLastUpdateForFuelRateForRetail")
    private String lastUpdateForFuelRetailAsRawString;
    private double latitude;
    private String locationNumber;
    private double longitude;
    private String merchantNumber;
    private String name;
    private String nearbyHighwayDetails;
    private String parkingLastUpdatedBy;
    private boolean parkingOnlyUpdatedByManagers;
    /**
     * The x-prefixed JSON keys fill plain-named fields in pairs 1 and 2. Each has a matching
     * getter and no other use here.
     */
    @SerializedName("xLocatorNumber1") private String locatorNumber1;
    @SerializedName("xLocatorNumber2") private String locatorNumber2;
    @SerializedName("xLocatorSuffix1") private String locatorSuffix1;
    @SerializedName("xLocatorSuffix2") private String locatorSuffix2;
    @SerializedName("xLocatorType1") private String locatorType1;
    @SerializedName("xLocatorType2") private String locatorType2;
    @SerializedName("xHighwayDirection1")private String highwayDirection1;
    @SerializedName("xHighwayType1")private String highwayType1;
    @SerializedName("xHighwayType2")private String highwayType2;
    @SerializedName("xHighwayNumber1")private String highwayNumber1;
    @SerializedName("xHighwayNumber2")private String highwayNumber2;
    @SerializedName("xHighwayDirection2") private String highwayDirection2;
    @SerializedName("xStateSortCode1") private String stateSortCode1;
    @SerializedName("xStateSortCode2") private String stateSortCode2;
    /**
     * Has no direct getter; it is read only through getParkingSpotsAvailable, which turns it into
     * text.
     */
    private int parkingSpots;
    private int parkingStatus;
    private String phoneNumber;
    private String phoneOther;
    private String postalCode;
    private String state;
    private String tChekSiteType;
    /**
     * Read only by getParkingDateFormattedString; null there means the "too long ago" text.
     */
    private Date timeParkingStatusUpdated;
    /**
     * Filled from the JSON key timeZoneName and returned unchanged by getTimeZon.
     */
    @SerializedName("timeZoneName") private String timeZon;
    private String website;
    private boolean hasACReeferRepair;
    private boolean hasAmex;
    private boolean hasBioDiesel;
    private boolean hasCATScale;
    private boolean hasCNG;
    private boolean hasClearDiesel;
    private boolean hasComdata;
    private boolean hasCurrentCoupon;
    private boolean hasDeli;
    private boolean hasDieselFuel;
    private boolean hasDEF;
    private boolean hasDEFAtPump;
    private boolean hasDieselMini;
    private boolean hasDiscover;
    private boolean hasDieselSelf;
    private boolean hasDyedDiesel;
    private boolean hasEFS;
    private boolean hasElectricHookups;
    private boolean hasEmergencyRepair;
    private boolean hasFastFood;
    private boolean hasFastFoodAAandW;
    private boolean hasFastFoodBurgerKing;
    private boolean hasFastFoodMcDonalds;
    private boolean hasFastFoodPopeyes;
    private boolean hasFastFoodSubway;
    private boolean hasFastFoodTacoBell;
    private boolean hasFastFoodWendys;
    private boolean hasFedEx;
    private boolean hasUPS;
    private boolean hasFleetOne;
    private boolean hasFreshProduce;
    private boolean hasFuelMan;
    private boolean hasGasoline;
    private boolean hasLNG;
    private boolean hasLaundry;
    private boolean hasLoadBoard;
    private boolean hasLubes;
    private boolean hasMajorRepair;
    private boolean hasMinorRepair;
    private boolean hasMinorWelding;
    private boolean hasMogas;
    private boolean hasMogasDyed;
    private boolean hasMotel;
    private boolean hasMultiService;
    private boolean hasParking;
    private boolean hasPermits;
    private boolean hasPropane;
    private boolean hasRestaurant;
    private boolean hasRVsWelcome;
    private boolean hasRVGasoline;
    private boolean hasSafeHavenHazmat;
    private boolean hasScale;
    private boolean hasShopOpen24Hrs;
    private boolean hasShowers;
    private boolean hasStore;
    private boolean hasTCH;
    private boolean hasTChek;
    private boolean hasTireRepair;
    private boolean hasTiresNew;
    private boolean hasTiresUsed;
    private boolean hasTowing;
    private boolean hasTrailerWash;
    private boolean hasTripPak;
    private boolean hasTruckWash;
    private boolean hasVisaMC;
    private boolean hasVoyager;
    private boolean hasWiFi;
    private boolean hasWrightExpress;
    private boolean hasTransFund;
    private boolean hasTransflo;
    private boolean isInNetwork;
    private String subtitleDiesel;
    private String subtitleGasoline;
    private String subtitleDEF;
    private String subtitleCNG;
    private String subtitleLNG;
    private TMChain chain;

    // </editor-fold>
    private transient double distance = DEFAULT_DISTANCE;
    private transient String distanceString = DEFAULT_DISTANCE_STRING;

    public String getAddress() {
        return address;
    }

    public double getCostDiscout() {
        return costDiscout;
    }

    public double getRetailDiscount() {
        return retailDiscount;
    }

    public String getCity() {
        return city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public double getFuelRateForEstimatedCost() {
        return fuelRateForEstimatedCost;
    }

    public double getFuelRateForRetail() {
        return fuelRateForRetail;
    }

    public double getFuelRateForRetailGasoline() {
        return fuelRateForRetailGasoline;
    }

    public double getFuelRateForRetailDEF() {
        return fuelRateForRetailDEF;
    }

    public double getFuelRateForRetailCNG() {
        return fuelRateForRetailCNG;
    }

    public double getFuelRateForRetailLNG() {
        return fuelRateForRetailLNG;
    }

    @Override
    public String getSubtitleDiesel() {
        return subtitleDiesel;
    }

    @Override
    public String getSubtitleGasoline() {
        return subtitleGasoline;
    }

    @Override
    public String getSubtitleDEF() {
        return subtitleDEF;
    }

    @Override
    public String getSubtitleCNG() {
        return subtitleCNG;
    }

    @Override
    public String getSubtitleLNG() {
        return subtitleLNG;
    }

    public boolean isHasTransFund() {
        return hasTransFund;
    }

    public boolean isHasVoyager() {
        return hasVoyager;
    }

    public boolean isHasWrightExpress() {
        return hasWrightExpress;
    }

    public boolean isHasDieselFuel() {
        return hasDieselFuel;
    }

    public boolean isHasGasoline() {
        return hasGasoline;
    }

    public boolean isHasDEF() {
        return hasDEF;
    }

    public boolean isHasLNG() {
        return hasLNG;
    }

    public boolean isHasBioDiesel() {
        return hasBioDiesel;
    }

    public boolean isHasAmex() {
        return hasAmex;
    }

    public boolean isHasDiscover() {
        return hasDiscover;
    }

    public boolean isHasVisaMC() {
        return hasVisaMC;
    }

    public boolean isHasCATScale() {
        return hasCATScale;
    }

    public boolean isHasComdata() {
        return hasComdata;
    }

    public boolean isHasDeli() {
        return hasDeli;
    }

    public boolean isHasEFS() {
        return hasEFS;
    }

    public boolean isHasFastFood() {
        return hasFastFood;
    }

    public boolean isHasFedEx() {
        return hasFedEx;
    }

    public boolean isHasUPS() {
        return hasUPS;
    }

    public boolean isHasFleetOne() {
        return hasFleetOne;
    }

    public boolean isHasFreshProduce() {
        return hasFreshProduce;
    }

    public boolean isHasFuelMan() {
        return hasFuelMan;
    }

    public boolean isHasLoadBoard() {
        return hasLoadBoard;
    }

    public boolean isHasMajorRepair() {
        return hasMajorRepair;
    }

    public boolean isHasMinorRepair() {
        return hasMinorRepair;
    }

    public boolean isHasMinorWelding() {
        return hasMinorWelding;
    }

    public boolean isHasMultiService() {
        return hasMultiService;
    }

    public boolean isHasACReeferRepair() {
        return hasACReeferRepair;
    }

    public boolean isHasPermits() {
        return hasPermits;
    }

    public boolean isHasRVGasoline() {
        return hasRVGasoline;
    }

    public boolean isHasRVsWelcome() {
        return hasRVsWelcome;
    }

    public boolean isHasSafeHavenHazmat() {
        return hasSafeHavenHazmat;
    }

    public boolean isHasShopOpen24Hrs() {
        return hasShopOpen24Hrs;
    }

    public boolean isHasTCH() {
        return hasTCH;
    }

    public boolean isHasTChek() {
        return hasTChek;
    }

    public boolean isHasTireRepair() {
        return hasTireRepair;
    }

    public boolean isHasTiresNew() {
        return hasTiresNew;
    }

    public boolean isHasTiresUsed() {
        return hasTiresUsed;
    }

    public boolean isHasTowing() {
        return hasTowing;
    }

    public boolean isHasTrailerWash() {
        return hasTrailerWash;
    }

    public boolean isHasTripPak() {
        return hasTripPak;
    }

    public boolean isHasTruckWash() {
        return hasTruckWash;
    }

    public boolean isHasWiFi() {
        return hasWiFi;
    }

    public boolean isDisableFuelPriceManagement() {
        return disableFuelPriceManagement;
    }

    public boolean isDisableParkingManagement() {
        return disableParkingManagement;
    }

    public boolean isParkingOnlyUpdatedByManagers() {
        return parkingOnlyUpdatedByManagers;
    }

    public boolean isHasLaundry() {
        return hasLaundry;
    }

    public boolean isHasTransflo() {
        return hasTransflo;
    }

    public boolean isHasDEFAtPump() {
        return hasDEFAtPump;
    }

    public boolean isHasElectricHookups() {
        return hasElectricHookups;
    }

    public boolean isHasCNG() {
        return hasCNG;
    }

    public boolean isHasFastFoodAAandW() {
        return hasFastFoodAAandW;
    }

    public boolean isHasFastFoodBurgerKing() {
        return hasFastFoodBurgerKing;
    }

    public boolean isHasFastFoodMcDonalds() {
        return hasFastFoodMcDonalds;
    }

    public boolean isHasFastFoodPopeyes() {
        return hasFastFoodPopeyes;
    }

    public boolean isHasFastFoodSubway() {
        return hasFastFoodSubway;
    }

    public boolean isHasFastFoodTacoBell() {
        return hasFastFoodTacoBell;
    }

    public boolean isHasFastFoodWendys() {
        return hasFastFoodWendys;
    }

    public boolean isHasCurrentCoupon() {
        return hasCurrentCoupon;
    }

    public boolean isHasClearDiesel() {
        return hasClearDiesel;
    }

    public boolean isHasDieselMini() {
        return hasDieselMini;
    }

    public boolean isHasDieselSelf() {
        return hasDieselSelf;
    }

    public boolean isHasDyedDiesel() {
        return hasDyedDiesel;
    }

    public boolean isHasEmergencyRepair() {
        return hasEmergencyRepair;
    }

    public boolean isHasLubes() {
        return hasLubes;
    }

    public boolean isHasMogas() {
        return hasMogas;
    }

    public boolean isHasMogasDyed() {
        return hasMogasDyed;
    }

    public boolean isHasMotel() {
        return hasMotel;
    }

    public boolean isHasParking() {
        return hasParking;
    }

    public boolean isHasPropane() {
        return hasPropane;
    }

    public boolean isHasRestaurant() {
        return hasRestaurant;
    }

    public boolean isHasScale() {
        return hasScale;
    }

    public boolean isHasShowers() {
        return hasShowers;
    }

    public boolean isHasStore() {
        return hasStore;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocationNumber() {
        return locationNumber;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMerchantNumber() {
        return merchantNumber;
    }

    public String getName() {
        return name;
    }

    public String getNearbyHighwayDetails() {
        return nearbyHighwayDetails;
    }

    public String getParkingLastUpdatedBy() {
        return parkingLastUpdatedBy;
    }

    public int getParkingStatus() {
        return parkingStatus;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneOther() {
        return phoneOther;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getState() {
        return state;
    }

    public String getTChekSiteType() {
        return tChekSiteType;
    }

    public Date getLastUpdateForFuelRetail() {
        return lastUpdateForFuelRetail;
    }

    public String getLastUpdateForFuelRetailAsRawString() {
        return lastUpdateForFuelRetailAsRawString;
    }

    public String getTimeZon() {
        return timeZon;
    }

    public String getWebsite() {
        return website;
    }

    public String getHighwayDirection1() {
        return highwayDirection1;
    }

    public String getHighwayDirection2() {
        return highwayDirection2;
    }

    public String getHighwayNumber1() {
        return highwayNumber1;
    }

    public String getHighwayNumber2() {
        return highwayNumber2;
    }

    public String getHighwayType1() {
        return highwayType1;
    }

    public String getHighwayType2() {
        return highwayType2;
    }

    public String getLocatorNumber1() {
        return locatorNumber1;
    }

    public String getLocatorNumber2() {
        return locatorNumber2;
    }

    public String getLocatorSuffix1() {
        return locatorSuffix1;
    }

    public String getLocatorSuffix2() {
        return locatorSuffix2;
    }

    public String getLocatorType1() {
        return locatorType1;
    }

    public String getLocatorType2() {
        return locatorType2;
    }

    public String getStateSortCode1() {
        return stateSortCode1;
    }

    public String getStateSortCode2() {
        return stateSortCode2;
    }

    public TMChain getChain() {
        return chain;
    }

    @Override
    public boolean isInNetwork() {
        return isInNetwork;
    }

    public double getDistance() {
        return distance;
    }

    public String getDistanceString() {
        return distanceString;
    }

    /**
     * Stores the distance from the given user position to this location's coordinates and a
     * matching display string. Call it again whenever the user moves, because nothing else
     * refreshes the pair.
     */
    public void setUserLatLnt(double userLatitude, double userLongitude) {
        this.distance = KHMath.distanceBetweenPoints(userLatitude, userLongitude, getLatitude(), getLongitude());
        // Uses one decimal place plus the " mi" suffix; a distance near 12.34 gives text like
        // "12.3 mi".
        this.distanceString = KHMath.getStringFromDouble(this.distance, 1) + " mi";
    }

    public String getParkingSpotsAvailable() {
        // Zero and negative counts both give "unknown", so 0, -1 and -5 all show the same text,
        // while 12 gives "12".
        return this.parkingSpots <= 0 ? UKNOWN_SPOTS_AVAILABLE : Integer.toString(this.parkingSpots);
    }

    /**
     * Builds relative text for the last parking-status update: seconds or minutes within the last
     * hour, whole hours up to eight hours, and otherwise "too long ago".
     */
    public String getParkingDateFormattedString() {
        // Kept when the timestamp is null or older than MAX_MINUTES_AGO minutes.
        String timeAgo = NEVER_UPDATED_OR_OLD;

        if (timeParkingStatusUpdated != null) {
            long time = timeParkingStatusUpdated.getTime();

            // The minutes branch is taken only when KHTime reports the time as within the last
            // hour. Everything else goes to the hours branch below.
            if (KHTime.isWithinLastHour(time)) {
                long differenceInMinutes = KHTime.getMinuteDelta(time, Calendar.getInstance().getTimeInMillis());
                // A delta of 0 gives "secs ago", 1 gives "1 minute ago", and 45 gives "45 mins
                // ago".
                timeAgo = differenceInMinutes == 0 ?
                        SECONDS_AGO : differenceInMinutes + " " + (differenceInMinutes == 1 ? MINUTE_AGO : MINUTES_AGO);
            } else {
                // Despite its name, this holds a minute count, measured from the current time.
                long hourDelta = KHTime.getMinuteDelta(time, new Date().getTime());
                // Inclusive limit: exactly 480 minutes still gives "8 hours ago", while 481 gives
                // "too long ago".
                if (hourDelta <= MAX_MINUTES_AGO) {
                    // Integer division drops the remainder. 119 minutes gives 1 and "1 hour ago",
                    // and 150 minutes gives 2 and "2 hours ago".
                    boolean isSingleHour = hourDelta / 60 == 1;
                    timeAgo = hourDelta / 60 + " " + (isSingleHour ? HOUR_AGO : HOURS_AGO);
                }
            }
        }

        return timeAgo;
    }

    public ArrayList<TMCoupon> getCoupons() {
        // Returns a new mutable list on every call, so callers can change it without touching
        // currentCoupons. A null currentCoupons gives an empty list.
        return currentCoupons == null ? new ArrayList<TMCoupon>() : new ArrayList<TMCoupon>(Arrays.asList(currentCoupons));
    }

    /*
    Interface methods
     */
    @Override
    public boolean isLocation() {
        // Always true here, so callers holding a TMPrice can tell a location apart from other
        // price entries.
        return true;
    }

    @Override
    public TMLocation getFuelPriceLocation() {
        // A location is its own fuel-price location.
        return this;
    }

    @Override
    public double getFuelPriceAmount() {
        // Same value as getFuelPriceRetail and getFuelPriceDiesel: all three read
        // fuelRateForRetail.
        return this.getFuelRateForRetail();
    }

    @Override
    public double getFuelPriceSavings() {
        // A location carries no savings of its own, so this is fixed at zero for every fuel type.
        return 0.0;
    }

    @Override
    public String getFuelPriceSavingsAsString() {
        // Formats the fixed zero with three as the digit argument to the same KHMath helper that
        // setUserLatLnt calls with one.
        return KHMath.getStringFromDouble(getFuelPriceSavings(), 3);
    }

    @Override
    public double getFuelPriceRetail() {
        return this.getFuelRateForRetail();
    }

    @Override
    public double getFuelPriceSavingsWithFuelType(TMFuelFilterType fuelType) {
        // Zero for every fuel type, matching getFuelPriceSavings.
        return 0;
    }

    @Override
    public String distanceAsString() {
        return this.distanceString;
    }

    @Override
    public double distanceAsDouble() {
        // NaN until setUserLatLnt has run.
        return distance;
    }

    @Override
    public double getFuelPriceDiesel() {
        return getFuelPriceRetail();
    }

    @Override
    public double getFuelPriceGas() {
        // The gas, DEF, CNG and LNG getters read their own retail rate fields, unlike diesel,
        // which goes through the retail rate.
        return fuelRateForRetailGasoline;
    }

    @Override
    public double getFuelPriceDEF() {
        return fuelRateForRetailDEF;
    }

    @Override
    public double getFuelPriceCNG() {
        return fuelRateForRetailCNG;
    }

    @Override
    public double getFuelPriceLNG() {
        return fuelRateForRetailLNG;
    }

    @Override
    public boolean hideFuelPrices() {
        // Prices are never hidden for a location.
        return false;
    }

    @Override
    public double getRetailFuelPriceForFuelType(TMFuelFilterType fuelType) {
        // Switching on a null fuelType throws NullPointerException. Any value other than GAS, CNG,
        // DEF or LNG, including DIESEL, returns the diesel (retail) price.
        switch (fuelType) {
            case GAS:
                return this.getFuelPriceGas();
            case CNG:
                return this.getFuelPriceCNG();
            case DEF:
                return this.getFuelPriceDEF();
            case LNG:
                return this.getFuelPriceLNG();
            case DIESEL:
            default:
                return this.getFuelPriceDiesel();
        }
    }

    @Override
    public double getFuelPriceAmountLessIFTA() {
        // Reads fuelRateForRetailLessIFTA directly. It is not derived from the retail rate.
        return fuelRateForRetailLessIFTA;
    }

    @Override
    public double getFuelPriceAmountForFuelType(TMFuelFilterType fuelType) {
        // Same mapping and same diesel fallback as getRetailFuelPriceForFuelType, so a change to
        // one must be made in both to keep them in step.
        switch (fuelType) {
            case GAS:
                return this.getFuelPriceGas();
            case CNG:
                return this.getFuelPriceCNG();
            case DEF:
                return this.getFuelPriceDEF();
            case LNG:
                return this.getFuelPriceLNG();
            case DIESEL:
            default:
                return this.getFuelPriceDiesel();
        }
    }

    @Override
    public String getStringDateForLastFuelPriceUpdate() {
        // A missing update date returns null rather than text, so callers must handle null.
        if (this.lastUpdateForFuelRetail != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(this.lastUpdateForFuelRetail);
            // Wraps the Date in a Calendar because formatLastFuelDate takes a Calendar.
            return formatLastFuelDate(cal);
        }

        return null;
    }

    @Override
    public String getLocationSubtitleForFuelType(TMFuelFilterType fuelType) {
        // Picks the subtitle string for the fuel type, with the same diesel fallback and the same
        // NullPointerException on a null type as the price switches.
        switch (fuelType) {
            case GAS:
                return this.getSubtitleGasoline();
            case CNG:
                return this.getSubtitleCNG();
            case DEF:
                return this.getSubtitleDEF();
            case LNG:
                return this.getSubtitleLNG();
            case DIESEL:
            default:
                return this.getSubtitleDiesel();
        }
    }

    @Override
    public int getColorForDate() {
        // Passes the fuel-update Date, which may be null, to the inherited overload that takes a
        // Date.
        return this.getColorForDate(this.getLastUpdateForFuelRetail());
    }

    /*
    Override Object stuff
     */
    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the id from the base object; name, prices and coordinates are
        // ignored. Instances of TMLocation subclasses also pass the instanceof test.
        return obj != null && obj instanceof TMLocation && ((TMLocation)obj).getId() == this.getId();
    }

    @Override
    public String getDisplayName() {
        // May be null when the JSON carried no name.
        return this.name;
    }
}
