/*
 * Wraps one fuel-stop location's JSON record and exposes its fields as typed values, reading each
 * through the key-lookup helpers inherited from the parent price type, with wire names taken from
 * the Key enum. Fixed answers to the parent's price questions let a location act as its own price
 * source: savings are zero and the retail rate also serves as the amount. The only state outside
 * the JSON is a distance and its display text, set once when the constructor that takes a
 * reference point is used. Stored times are turned into display labels, and small JSON bodies are
 * built for sending single-field updates.
 */
package com.peldalio.fuelbookshared.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import net.midario.khtoolbox.foundation.KHMath;
import net.midario.khtoolbox.foundation.KHTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every getter reads the wrapped JSON again on each call, so nothing is cached and results follow
 * whatever the parent holds for that key; only the two distance fields are fixed at construction.
 */
public class TMLocation extends TMPrice {

    public static final String TODAY = "Today";
    public static final String YESTERDAY = "Yesterday";
    /**
     * Unit labels used by getParkingDateFormattedString; a number and a space are put in front of
     * each, as in "5 mins ago".
     */
    public static final String SECONDS_AGO = "secs ago";
    public static final String MINUTE_AGO = "minute ago";
    public static final String MINUTES_AGO = "mins ago";
    public static final String HOUR_AGO = "hour ago";
    public static final String HOURS_AGO = "hours ago";
    /**
     * Default result of getParkingDateFormattedString, kept when no update time can be read or the
     * update is more than MAX_MINUTES_AGO minutes old.
     */
    public static final String NEVER_UPDATED_OR_OLD = "too long ago";
    /**
     * Returned by getParkingSpotsAvailable when the spot count is -1 or absent.
     */
    public static final String UKNOWN_SPOTS_AVAILABLE = "unknown";
    private static final String DEFAULT_DISTANCE_STRING = "N/A";
    /**
     * Upper bound, in minutes, for the hour-based label; exactly 480 minutes still reads "8 hours
     * ago".
     */
    private static final int MAX_MINUTES_AGO = 480; // 8 hours * 60 minutes
    private static final double DEFAULT_DISTANCE = Double.NaN;
    /**
     * Default given to intValueForKey by getParkingStatus when no status is stored.
     */
    public static final int NO_PARKING_INFORMATION = -1;

    /**
     * Each constant's string is the JSON property name that getters pass to the parent's lookup
     * helpers, so renaming a constant is harmless, but changing its string changes which property
     * is read or written. HasDieselFuel and HasDiesel carry the same string, so hasDieselFuel()
     * and hasDiesel() read the same property.
     */
    public enum Key {
        Id("id"),
        Type("type"),
        Address("address"),
        CostDiscount("amountForCostDiscount"),
        RetailDiscount("amountForRetailDiscount"),
        City("city"),
        CountryCode("countryCode"),
        FaxNumber("faxNumber"),
        FuelRateForEstimatedCost("fuelRateForEstimatedCost"),

        /**
         * The price of diesel retail
         */
        FuelRateForRetail("fuelRateForRetail"),

        FuelRateForRetailLessIFTA("fuelRateForRetailLessIFTA"),

        FuelRateForRetailGasoline("fuelRateForRetailGasoline"),

        FuelRateForRetailDEF("fuelRateForRetailDEF"),

        FuelRateForRetailCNG("fuelRateForRetailCNG"),

        FuelRateForRetailLNG("fuelRateForRetailLNG"),

        // MARK: Subtitles
        SubtitleDiesel("subtitleDiesel"),
        SubtitleGasoline("subtitleGasoline"),
        SubtitleDEF("subtitleDEF"),
        SubtitleCNG("subtitleCNG"),
        SubtitleLNG("subtitleLNG"),

        HasTransfund("hasTransFund"),
        HasVoyager("hasVoyager"),
        HasWrightExpress("hasWrightExpress"),
        HasDieselFuel("hasDieselFuel"),
        HasGasoline("hasGasoline"),
        HasDEF("hasDEF"),
        HasLNG("hasLNG"),
        HasBioDiesel("hasBioDiesel"),
        HasAmex("hasAmex"),
        HasDiscover("hasDiscover"),
        HasVisaMC("hasVisaMC"),
        HasCatScale("hasCATScale"),
        HasComdata("hasComdata"),
        HasDeli("hasDeli"),
        HasEFS("hasEFS"),
        HasFastFood("hasFastFood"),
        HasFedEx("hasFedEx"),
        HasUPS("hasUPS"),
        HasFleetOne("hasFleetOne"),
        HasFreshProduce("hasFreshProduce"),
        HasFuelMan("hasFuelMan"),
        HasLoadBoard("hasLoadBoard"),
        HasMajorRepair("hasMajorRepair"),
        HasMinorRepair("hasMinorRepair"),
        HasMinorWelding("hasMinorWelding"),
        HasMultiService("hasMultiService"),
        HasACReeferRepair("hasACReeferRepair"),
        HasPermits("hasPermits"),
        HasRVGasoline("hasRVGasoline"),
        HasRVsWelcome("hasRVsWelcome"),
        HasSafeHavenHazmat("hasSafeHavenHazmat"),
        Has24HourShop("hasShopOpen24Hrs"),
        HasTCH("hasTCH"),
        HasTChek("hasTChek"),
        HasTireRepair("hasTireRepair"),
        HasNewTires("hasTiresNew"),
        HasUsedTires("hasTiresUsed"),
        HasTowing("hasTowing"),
        HasTrailerWash("hasTrailerWash"),
        HasTripPak("hasTripPak"),
        HasTruckWash("hasTruckWash"),
        HasWifi("hasWiFi"),
        DisableFuelPriceManagement("disableFuelPriceManagement"),
        DisableParkingManagement("disableParkingManagement"),
        ParkingUpdateByManagementOnly("parkingOnlyUpdatedByManagers"),
        HasLaundry("hasLaundry"),
        HasTransflo("hasTransflo"),
        HasDEFAtPump("hasDEFAtPump"),
        HasElectricHookups("hasElectricHookups"),
        HasCNG("hasCNG"),
        HasFastFoodAAandW("hasFastFoodAAandW"),
        HasFastFoodBurgerKing("hasFastFoodBurgerKing"),
        HasFastFoodMcDonalds("hasFastFoodMcDonalds"),
        HasFastFoodPopeyes("hasFastFoodPopeyes"),
        HasFastFoodSubway("hasFastFoodSubway"),
        HasFastFoodTacoBell("hasFastFoodTacoBell"),
        HasFastFoodWendys("hasFastFoodWendys"),
        HasCoupon("hasCurrentCoupon"),
        HasClearDiesel("hasClearDiesel"),
        HasDiesel("hasDieselFuel"),
        HasMiniDiesel("hasDieselMini"),
        HasSelfDiesel("hasDieselSelf"),
        HasDyedDiesel("hasDyedDiesel"),
        HasEmergencyRepair("hasEmergencyRepair"),
        HasLubes("hasLubes"),
        HasMogas("hasMogas"),
        HasDyedMogas("hasMogasDyed"),
        HasMotel("hasMotel"),
        HasParking("hasParking"),
        HasPropane("hasPropane"),
        HasRestaurant("hasRestaurant"),
        HasScale("hasScale"),
        HasShowers("hasShowers"),
        HasStore("hasStore"),
        KHEntityName("khEntityName"),
        Latitude("latitude"),
        LocationNumber("locationNumber"),
        Longitude("longitude"),
        MerchantNumber("merchantNumber"),
        Name("name"),
        NearbyHighwayDetails("nearbyHighwayDetails"),
        ParkingLastUpdatedBy("parkingLastUpdatedBy"),
        ParkingSpots("parkingSpots"),
        ParkingStatus("parkingStatus"),
        LastTimeParkingStatusUpdated("timeParkingStatusUpdated"),
        PhoneNumber("phoneNumber"),
        PhoneOther("phoneOther"),
        PostalCode("postalCode"),
        State("state"),
        ChekSiteType("tChekSiteType"),

        /**
         * The last time fuel rate estimate was updated
         */
        LastUpdateForFuelEstimate("timeLastUpdatedForFuelRateForEstimatedCost"),

        /**
         * The last time the retail fuel rate was updated
         */
        LastUpdateForFuelRetail("timeLastUpdatedForFuelRateForRetail"),
        TimeZoneName("timeZoneName"),
        Website("website"),
        /**
         * These prefixed names are used verbatim by the getters under Highway Info, one per
         * numbered slot.
         */
        HighwayDirection1("xHighwayDirection1"),
        HighwayDirection2("xHighwayDirection2"),
        HighwayNumber1("xHighwayNumber1"),
        HighwayNumber2("xHighwayNumber2"),
        HighwayType1("xHighwayType1"),
        HighwayType2("xHighwayType2"),
        LocatorNumber1("xLocatorNumber1"),
        LocatorNumber2("xLocatorNumber2"),
        LocatorSuffix1("xLocatorSuffix1"),
        LocatorSuffix2("xLocatorSuffix2"),
        LocatorType1("xLocatorType1"),
        LocatorType2("xLocatorType2"),
        StateSortCode1("xStateSortCode1"),
        StateSortCode2("xStateSortCode2"),
        Chain("chain"),
        Coupons("currentCoupons"),
        /**
         * Read by the isInNetwork override.
         */
        IsInNetwork("isInNetwork");

        private String _value;

        Key(String value) {
            _value = value;
        }

        public String getKeyValue() {
            return _value;
        }
    }

    /**
     * NaN means no reference point was given; every <, > or == comparison with NaN is false.
     */
    private double _distance = DEFAULT_DISTANCE;
    /**
     * Changes only together with _distance, in the three-argument constructor.
     */
    private String _distanceString = DEFAULT_DISTANCE_STRING;

    /**
     * Leaves the distance at NaN and its text at "N/A".
     */
    public TMLocation(JSONObject json) {
        super(json);
    }

    /**
     * super(json) must run first, because getLatitude and getLongitude read the JSON that the
     * parent stores.
     */
    public TMLocation(JSONObject json, double lat, double lon) {
        super(json);

        _distance = KHMath.distanceBetweenPoints(lat, lon, getLatitude(), getLongitude());
        // KHMath formats the distance from (lat, lon) to the location's own coordinates with one
        // decimal place, and " mi" is appended.
        _distanceString = KHMath.getStringFromDouble(_distance, 1) + " mi";
    }

    // MARK: - Equality & Comparison -
    @Override
    public boolean equals(Object o) {
        // Two locations are equal when their long ids match; instanceof already rejects null, so
        // the separate null test does not change the result. Every other field is ignored,
        // distance included, so one record built from two different reference points compares
        // equal.
        return o != null && o instanceof TMLocation && ((TMLocation) o).getId() == getId();
    }

    // MARK: - Poly Overrides -
    @Override
    public boolean isLocation() {
        return true;
    }

    @Override
    public boolean hideFuelPrices() {
        return false;
    }

    @Override
    public String getModelName() {
        return TMLocation.class.getSimpleName();
    }

    @Override
    public double getFuelPriceAmountLessIFTA() {
        // Read from its own JSON key rather than computed from the retail rate.
        return doubleValueForKey(Key.FuelRateForRetailLessIFTA.getKeyValue());
    }

    @Override
    public double getFuelPriceSavings() {
        // Savings are fixed at zero for every fuel type, so getFuelPriceSavingsAsString always
        // formats 0.0 and the log line in isInNetwork always prints it.
        return 0.0;
    }

    @Override
    public double getFuelPriceSavingsWithFuelType(TMFuelFilterType type) {
        return 0.0;
    }

    @Override
    public int getColorForDate() {
        // Passes the unparsed timestamp text to the parent's getColorForDate(String); since
        // getFuelPriceLocation returns this, it is this record's own last retail update.
        return getColorForDate(getFuelPriceLocation().getLastUpdateForFuelRetailAsRawString());
    }

    @Override
    public TMLocation getFuelPriceLocation() {
        // Returning itself lets parent code that asks for a price source treat a location as its
        // own source.
        return this;
    }

    // MARK: - Assigned Variables -
    @Override
    public double getFuelPriceAmount() {
        // The amount and the retail price are the same value here, both read from the retail rate
        // key.
        return getFuelRateForRetail();
    }

    @Override
    public double getFuelPriceRetail() {
        return getFuelRateForRetail();
    }

    @Override
    public double distanceAsDouble() {
        return _distance;
    }

    @Override
    public String getFuelPriceSavingsAsString() {
        return KHMath.getStringFromDouble(getFuelPriceSavings(), 3);
    }

    @Override
    public String getStringDateForLastFuelPriceUpdate(Boolean shortStyle) {
        // shortStyle is unboxed inside getLastUpdateForFuelRetail, so passing null throws
        // NullPointerException there.
        return getLastUpdateForFuelRetail(shortStyle);
    }

    // MARK: - Getters -

    @Override
    public long getId() {
        // The same value drives equals and getIdJson.
        return longValueForKey(Key.Id.getKeyValue());
    }

    public String getType() {
        return stringValueForKey(Key.Type.getKeyValue());
    }

    public String getAddress() {
        return stringValueForKey(Key.Address.getKeyValue());
    }

    public double getCostDiscount() {
        return doubleValueForKey(Key.CostDiscount.getKeyValue());
    }

    public double getRetailDiscount() {
        return doubleValueForKey(Key.RetailDiscount.getKeyValue());
    }

    public String getCity() {
        return stringValueForKey(Key.City.getKeyValue());
    }

    public String getCountryCode() {
        return stringValueForKey(Key.CountryCode.getKeyValue());
    }

    public String getFaxNumber() {
        return stringValueForKey(Key.FaxNumber.getKeyValue());
    }

    public double getFuelRateForEstimatedCost() {
        return doubleValueForKey(Key.FuelRateForEstimatedCost.getKeyValue());
    }

    public double getFuelRateForRetail() {
        return doubleValueForKey(Key.FuelRateForRetail.getKeyValue());
    }

    /**
     * The price of gasoline retail
     */
    public double getFuelRateForRetailGasoline() {
        return doubleValueForKey(Key.FuelRateForRetailGasoline.getKeyValue());
    }

    public double getFuelRateForRetailDEF() {
        return doubleValueForKey(Key.FuelRateForRetailDEF.getKeyValue());
    }

    public double getFuelRateForRetailCNG() {
        return doubleValueForKey(Key.FuelRateForRetailCNG.getKeyValue());
    }

    public double getFuelRateForRetailLNG() {
        return doubleValueForKey(Key.FuelRateForRetailLNG.getKeyValue());
    }

    public boolean hasCoupons() {
        return booleanValueForKey(Key.HasCoupon.getKeyValue());
    }

    public boolean hasClearDiesel() {
        return booleanValueForKey(Key.HasClearDiesel.getKeyValue());
    }

    public boolean hasDiesel() {
        return booleanValueForKey(Key.HasDiesel.getKeyValue());
    }

    public boolean hasGasoline() {
        return booleanValueForKey(Key.HasGasoline.getKeyValue());
    }

    public boolean hasDEF() {
        return booleanValueForKey(Key.HasDEF.getKeyValue());
    }

    public boolean hasLNG() {
        return booleanValueForKey(Key.HasLNG.getKeyValue());
    }

    public boolean hasCNG() {
        return booleanValueForKey(Key.HasCNG.getKeyValue());
    }

    public boolean hasBioDiesel() {
        return booleanValueForKey(Key.HasBioDiesel.getKeyValue());
    }

    public boolean hasMiniDiesel() {
        return booleanValueForKey(Key.HasMiniDiesel.getKeyValue());
    }

    public boolean hasSelfDiesel() {
        return booleanValueForKey(Key.HasSelfDiesel.getKeyValue());
    }

    public boolean hasDyedDiesel() {
        return booleanValueForKey(Key.HasDyedDiesel.getKeyValue());
    }

    public boolean hasEmergencyRepair() {
        return booleanValueForKey(Key.HasEmergencyRepair.getKeyValue());
    }

    public boolean hasLubes() {
        return booleanValueForKey(Key.HasLubes.getKeyValue());
    }

    public boolean hasMogas() {
        return booleanValueForKey(Key.HasMogas.getKeyValue());
    }

    public boolean hasMogasDyed() {
        return booleanValueForKey(Key.HasDyedMogas.getKeyValue());
    }

    public boolean hasMotel() {
        return booleanValueForKey(Key.HasMotel.getKeyValue());
    }

    public boolean hasParking() {
        return booleanValueForKey(Key.HasParking.getKeyValue());
    }

    public boolean hasPropane() {
        return booleanValueForKey(Key.HasPropane.getKeyValue());
    }

    public boolean hasRestaurant() {
        return booleanValueForKey(Key.HasRestaurant.getKeyValue());
    }

    public boolean hasScale() {
        return booleanValueForKey(Key.HasScale.getKeyValue());
    }

    public boolean hasShowers() {
        return booleanValueForKey(Key.HasShowers.getKeyValue());
    }

    public boolean hasStore() {
        return booleanValueForKey(Key.HasStore.getKeyValue());
    }

    /**
     * A null service gives false without touching the JSON. Otherwise the service's own key string
     * is looked up, so services whose key is not listed in Key can be checked too.
     */
    public boolean hasThisService(TMService service) {
        if (service != null) {
            return booleanValueForKey(service.getKey());
        }
        return false;
    }

    public boolean hasAmex() {
        return booleanValueForKey(Key.HasAmex.getKeyValue());
    }

    public boolean hasDiscover() {
        return booleanValueForKey(Key.HasDiscover.getKeyValue());
    }

    public boolean hasVisaMC() {
        return booleanValueForKey(Key.HasVisaMC.getKeyValue());
    }

    public boolean hasCATScale() {
        return booleanValueForKey(Key.HasCatScale.getKeyValue());
    }

    public boolean hasComdata() {
        return booleanValueForKey(Key.HasComdata.getKeyValue());
    }

    public boolean hasEFS() {
        return booleanValueForKey(Key.HasEFS.getKeyValue());
    }

    public boolean hasFastFood() {
        return booleanValueForKey(Key.HasFastFood.getKeyValue());
    }

    public boolean hasFedEx() {
        return booleanValueForKey(Key.HasFedEx.getKeyValue());
    }

    public boolean hasUPS() {
        return booleanValueForKey(Key.HasUPS.getKeyValue());
    }

    public boolean hasFleetOne() {
        return booleanValueForKey(Key.HasFleetOne.getKeyValue());
    }

    public boolean hasFuelMan() {
        return booleanValueForKey(Key.HasFuelMan.getKeyValue());
    }

    public boolean hasTransFund() {
        return booleanValueForKey(Key.HasTransfund.getKeyValue());
    }

    public boolean hasVoyager() {
        return booleanValueForKey(Key.HasVoyager.getKeyValue());
    }

    public boolean hasWrightExpress() {
        return booleanValueForKey(Key.HasWrightExpress.getKeyValue());
    }

    public boolean hasDieselFuel() {
        return booleanValueForKey(Key.HasDieselFuel.getKeyValue());
    }

    public boolean hasLoadBoard() {
        return booleanValueForKey(Key.HasLoadBoard.getKeyValue());
    }

    public boolean hasMajorRepair() {
        return booleanValueForKey(Key.HasMajorRepair.getKeyValue());
    }

    public boolean hasMinorRepair() {
        return booleanValueForKey(Key.HasMinorRepair.getKeyValue());
    }

    public boolean hasMinorWelding() {
        return booleanValueForKey(Key.HasMinorWelding.getKeyValue());
    }

    public boolean hasMultiService() {
        return booleanValueForKey(Key.HasMultiService.getKeyValue());
    }

    public boolean hasACReeferRepair() {
        return booleanValueForKey(Key.HasACReeferRepair.getKeyValue());
    }

    public boolean hasPermits() {
        return booleanValueForKey(Key.HasPermits.getKeyValue());
    }

    public boolean hasRVGasoline() {
        return booleanValueForKey(Key.HasRVGasoline.getKeyValue());
    }

    public boolean hasRVsWelcome() {
        return booleanValueForKey(Key.HasRVsWelcome.getKeyValue());
    }

    public boolean hasSafeHavenHazmat() {
        return booleanValueForKey(Key.HasSafeHavenHazmat.getKeyValue());
    }

    public boolean hasDeli() {
        return booleanValueForKey(Key.HasDeli.getKeyValue());
    }

    public boolean hasFreshProduce() {
        return booleanValueForKey(Key.HasFreshProduce.getKeyValue());
    }

    public boolean has24HourShop() {
        return booleanValueForKey(Key.Has24HourShop.getKeyValue());
    }

    public boolean hasTCH() {
        return booleanValueForKey(Key.HasTCH.getKeyValue());
    }

    public boolean hasTChek() {
        return booleanValueForKey(Key.HasTChek.getKeyValue());
    }

    public boolean hasTireRepair() {
        return booleanValueForKey(Key.HasTireRepair.getKeyValue());
    }

    public boolean hasNewTires() {
        return booleanValueForKey(Key.HasNewTires.getKeyValue());
    }

    public boolean hasUsedTires() {
        return booleanValueForKey(Key.HasUsedTires.getKeyValue());
    }

    public boolean hasTowing() {
        return booleanValueForKey(Key.HasTowing.getKeyValue());
    }

    public boolean hasTrailerWash() {
        return booleanValueForKey(Key.HasTrailerWash.getKeyValue());
    }

    public boolean hasTripPak() {
        return booleanValueForKey(Key.HasTripPak.getKeyValue());
    }

    public boolean hasTruckWash() {
        return booleanValueForKey(Key.HasTruckWash.getKeyValue());
    }

    public boolean hasWifi() {
        return booleanValueForKey(Key.HasWifi.getKeyValue());
    }

    public boolean disableFuelPriceManagement() {
        return booleanValueForKey(Key.DisableFuelPriceManagement.getKeyValue());
    }

    public boolean disableParkingManagement() {
        return booleanValueForKey(Key.DisableParkingManagement.getKeyValue());
    }

    /**
     * @return Whether parking for this location may only be updated by its managers
     */
    public boolean isParkingUpdateByManagementOnly() {
        return booleanValueForKey(Key.ParkingUpdateByManagementOnly.getKeyValue());
    }

    public boolean hasLaundry() {
        return booleanValueForKey(Key.HasLaundry.getKeyValue());
    }

    public boolean hasTransFlo() {
        return booleanValueForKey(Key.HasTransflo.getKeyValue());
    }

    public boolean hasDEFAtPump() {
        return booleanValueForKey(Key.HasDEFAtPump.getKeyValue());
    }

    public boolean hasElectricHookups() {
        return booleanValueForKey(Key.HasElectricHookups.getKeyValue());
    }

    public boolean hasFastFoodAandW() {
        return booleanValueForKey(Key.HasFastFoodAAandW.getKeyValue());
    }

    public boolean hasFastFoodBurgerKing() {
        return booleanValueForKey(Key.HasFastFoodBurgerKing.getKeyValue());
    }

    public boolean hasFastFoodMcDonalds() {
        return booleanValueForKey(Key.HasFastFoodMcDonalds.getKeyValue());
    }

    public boolean hasFastFoodPopeyes() {
        return booleanValueForKey(Key.HasFastFoodPopeyes.getKeyValue());
    }

    public boolean hasFastFoodSubway() {
        return booleanValueForKey(Key.HasFastFoodSubway.getKeyValue());
    }

    public boolean hasFastFoodTacoBell() {
        return booleanValueForKey(Key.HasFastFoodTacoBell.getKeyValue());
    }

    public boolean hasFastFoodWendys() {
        return booleanValueForKey(Key.HasFastFoodWendys.getKeyValue());
    }

    public String getKHEntityName() {
        return stringValueForKey(Key.KHEntityName.getKeyValue());
    }

    // MARK: - Lat, Long, etc.
    public double getLatitude() {
        return doubleValueForKey(Key.Latitude.getKeyValue());
    }

    public double getLongitude() {
        return doubleValueForKey(Key.Longitude.getKeyValue());
    }

    public String getLocationNumber() {
        return stringValueForKey(Key.LocationNumber.getKeyValue());
    }

    public String getMerchantNumber() {
        return stringValueForKey(Key.MerchantNumber.getKeyValue());
    }

    public String getName() {
        return stringValueForKey(Key.Name.getKeyValue());
    }

    public String getNearbyHighwayDetails() {
        return stringValueForKey(Key.NearbyHighwayDetails.getKeyValue());
    }

    public String getPhoneNumber() {
        return stringValueForKey(Key.PhoneNumber.getKeyValue());
    }

    public String getPhoneOther() {
        return stringValueForKey(Key.PhoneOther.getKeyValue());
    }

    public String getPostalCode() {
        return stringValueForKey(Key.PostalCode.getKeyValue());
    }

    public String getState() {
        return stringValueForKey(Key.State.getKeyValue());
    }

    public String getTChekSiteType() {
        return stringValueForKey(Key.ChekSiteType.getKeyValue());
    }

    /**
     * @return The last time "fuelRateForEstimatedCost" was updated as a string formatted time
     */
    public String getLastUpdateForFuelEstimate() {
        return stringValueForKey(Key.LastUpdateForFuelEstimate.getKeyValue());
    }

    /**
     * @return A formatted timestamp string for the last retail fuel rate update
     */
    public String getLastUpdateForFuelRetail(Boolean shortStyle) {
        // The && unboxes shortStyle, and calendarForKey may give null, which formatLastFuelDate
        // then receives unchanged in either style. setTimeZone keeps the same instant and changes
        // only the wall-clock fields the formatter sees.
        Calendar c = calendarForKey(Key.LastUpdateForFuelRetail.getKeyValue());

        // Force the US Eastern timezone for the short style
        if (shortStyle && c != null) {
            c.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        }

        return formatLastFuelDate(c);
    }

    /**
     * The same key that getLastUpdateForFuelRetail parses, returned as stored; getColorForDate
     * uses this form.
     */
    protected String getLastUpdateForFuelRetailAsRawString() {
        return stringValueForKey(Key.LastUpdateForFuelRetail.getKeyValue());
    }

    /**
     * @return The last time "parkingStatus" was updated as a string formatted time
     */
    public String getLastUpdateForParkingStatus() {
        return stringValueForKey(Key.LastTimeParkingStatusUpdated.getKeyValue());
    }

    /**
     * Produces one of three kinds of label: minutes within the last hour, whole hours up to
     * MAX_MINUTES_AGO, or NEVER_UPDATED_OR_OLD for anything older or unreadable.
     */
    public String getParkingDateFormattedString() {
        String formattedDate = NEVER_UPDATED_OR_OLD;
        Calendar parkingCalendar = calendarForKey(Key.LastTimeParkingStatusUpdated.getKeyValue());

        if (parkingCalendar != null) {

            long parkingStatusUpdatedTime = parkingCalendar.getTimeInMillis();

            // Within the hour the label counts minutes: a delta of 0 gives "secs ago", 1 gives "1
            // minute ago" and 25 gives "25 mins ago".
            if (KHTime.isWithinLastHour(parkingStatusUpdatedTime)) {
                long lastTimeInMinutes = KHTime.getMinuteDelta(parkingStatusUpdatedTime, Calendar.getInstance().getTimeInMillis());

                if (lastTimeInMinutes == 0) {
                    formattedDate = SECONDS_AGO;
                } else {
                    formattedDate = lastTimeInMinutes + " " + (lastTimeInMinutes == 1 ? MINUTE_AGO : MINUTES_AGO);
                }
            } else {
                // Outside the hour, integer division truncates the minute delta to whole hours:
                // 150 minutes gives "2 hours ago", 479 gives "7 hours ago", 480 gives "8 hours
                // ago", and 481 keeps "too long ago".
                long lastTimeInMinutes = KHTime.getMinuteDelta(parkingStatusUpdatedTime, new Date().getTime());

                if (lastTimeInMinutes <= MAX_MINUTES_AGO) { // 8 hours
                    long hours = (lastTimeInMinutes / 60);
                    formattedDate = hours + " " + (hours == 1 ? HOUR_AGO : HOURS_AGO);
                }
            }
        }

        return formattedDate;
    }

    public String getTimeZone() {
        return stringValueForKey(Key.TimeZoneName.getKeyValue());
    }

    public String getWebsite() {
        return stringValueForKey(Key.Website.getKeyValue());
    }

    // MARK: - Highway Info -
    public String getHighwayDirection1() {
        return stringValueForKey(Key.HighwayDirection1.getKeyValue());
    }

    public String getHighwayDirection2() {
        return stringValueForKey(Key.HighwayDirection2.getKeyValue());
    }

    public String getHighwayNumber1() {
        return stringValueForKey(Key.HighwayNumber1.getKeyValue());
    }

    public String getHighwayNumber2() {
        return stringValueForKey(Key.HighwayNumber2.getKeyValue());
    }

    public String getHighwayType1() {
        return stringValueForKey(Key.HighwayType1.getKeyValue());
    }

    public String getHighwayType2() {
        return stringValueForKey(Key.HighwayType2.getKeyValue());
    }

    public String getLocatorNumber1() {
        return stringValueForKey(Key.LocatorNumber1.getKeyValue());
    }

    public String getLocatorNumber2() {
        return stringValueForKey(Key.LocatorNumber2.getKeyValue());
    }

    public String getLocatorSuffix1() {
        return stringValueForKey(Key.LocatorSuffix1.getKeyValue());
    }

    public String getLocatorSuffix2() {
        return stringValueForKey(Key.LocatorSuffix2.getKeyValue());
    }

    public String getLocatorType1() {
        return stringValueForKey(Key.LocatorType1.getKeyValue());
    }

    public String getLocatorType2() {
        return stringValueForKey(Key.LocatorType2.getKeyValue());
    }

    public String getStateSortCode1() {
        return stringValueForKey(Key.StateSortCode1.getKeyValue());
    }

    public String getStateSortCode2() {
        return stringValueForKey(Key.StateSortCode2.getKeyValue());
    }

    // MARK: - Chain Object -
    public TMChain getChain() {
        // Wraps the nested chain object in a new TMChain on every call, so repeated calls return
        // distinct instances.
        return new TMChain(jsonObjectForKey(Key.Chain.getKeyValue()));
    }

    @Override
    public boolean isInNetwork() {
        // The savings value is logged on each call.
        Log.d("TMLocation", "isInNetwork getFuelPriceSavings(): " + getFuelPriceSavings());
        // A location's savings are always zero, so the in-network flag is read from its own field.
        return booleanValueForKey(Key.IsInNetwork.getKeyValue());
    }

    // MARK: - Coupons Array -
    public ArrayList<TMCoupon> getCoupons() {
        // A new list is built on each call, and a null array yields it empty. Because failed
        // entries are skipped, the list can be shorter than the array, and indexes need not line
        // up.
        ArrayList<TMCoupon> couponList = new ArrayList<>();

        JSONArray couponArray = jsonArrayForKey(Key.Coupons.getKeyValue());

        if (couponArray != null) {
            int cnt = couponArray.length();

            for (int i = 0; i < cnt; i++) {
                try {
                    JSONObject couponJson = couponArray.getJSONObject(i);
                    couponList.add(new TMCoupon(couponJson));
                } catch (JSONException e) {
                    // Skip entries that are not JSON objects
                }
            }

        }

        return couponList;
    }

    // MARK: - Distance -
    @Override
    public String distanceAsString() {
        // Gives "N/A" unless the object was built with a reference point.
        return _distanceString;
    }

    // MARK: - Parking Spot Helpers -
    public String getParkingLastUpdatedBy() {
        return stringValueForKey(Key.ParkingLastUpdatedBy.getKeyValue());
    }

    public String getParkingSpotsAvailable() {
        // -1 is both the default for a missing key and the value tested, so a stored 12 gives
        // "12", while a stored -1 and an absent key both give "unknown".
        int spotValue = intValueForKey(Key.ParkingSpots.getKeyValue(), -1);

        return spotValue == -1 ? UKNOWN_SPOTS_AVAILABLE : spotValue + "";
    }

    /**
     * @return The parking status value, or NO_PARKING_INFORMATION if there is none
     */
    public int getParkingStatus() {
        return intValueForKey(Key.ParkingStatus.getKeyValue(), TMLocation.NO_PARKING_INFORMATION);

    }

    public TMParkingStatus getTMParkingStatus() {
        // When no status is stored, getStatusForIntValue receives NO_PARKING_INFORMATION (-1).
        return TMParkingStatus.getStatusForIntValue(getParkingStatus());
    }

    public int getImageResourceForParking() {
        // Looks the status up from the JSON again on each call and then takes its resource id.
        return getTMParkingStatus().getResourceId();
    }

    // MARK: - Fuel Types -
    @Override
    public double getFuelPriceDiesel() {
        // Diesel is the general retail rate: getFuelPriceDiesel, getFuelPriceRetail and
        // getFuelRateForRetail all end at the FuelRateForRetail key.
        return getFuelPriceRetail();
    }

    @Override
    public double getFuelPriceGas() {
        // Reads the same key as getFuelRateForRetailGasoline.
        return doubleValueForKey(Key.FuelRateForRetailGasoline.getKeyValue());
    }

    @Override
    public double getFuelPriceDEF() {
        return doubleValueForKey(Key.FuelRateForRetailDEF.getKeyValue());
    }

    @Override
    public double getFuelPriceCNG() {
        return doubleValueForKey(Key.FuelRateForRetailCNG.getKeyValue());
    }

    @Override
    public double getFuelPriceLNG() {
        return doubleValueForKey(Key.FuelRateForRetailLNG.getKeyValue());
    }

    @Override
    public String getSubtitleCNG() {
        return stringValueForKey(Key.SubtitleCNG.getKeyValue());
    }

    @Override
    public String getSubtitleLNG() {
        return stringValueForKey(Key.SubtitleLNG.getKeyValue());
    }

    @Override
    public String getSubtitleDEF() {
        return stringValueForKey(Key.SubtitleDEF.getKeyValue());
    }

    @Override
    public String getSubtitleDiesel() {
        return stringValueForKey(Key.SubtitleDiesel.getKeyValue());
    }

    @Override
    public String getSubtitleGasoline() {
        return stringValueForKey(Key.SubtitleGasoline.getKeyValue());
    }

    @Override
    public double getRetailFuelPriceForFuelType(TMFuelFilterType type) {
        double fuelPrice;
        // Each of the five listed types goes to its own getter, and any other type falls back to
        // diesel. A null type throws NullPointerException at the switch.
        switch (type) {
            case DIESEL:
                fuelPrice = getFuelPriceDiesel();
                break;
            case GAS:
                fuelPrice = getFuelPriceGas();
                break;
            case CNG:
                fuelPrice = getFuelPriceCNG();
                break;
            case DEF:
                fuelPrice = getFuelPriceDEF();
                break;
            case LNG:
                fuelPrice = getFuelPriceLNG();
                break;
            default:
                fuelPrice = getFuelPriceDiesel();
                break;
        }
        return fuelPrice;
    }

    @Override
    public double getFuelPriceAmountForFuelType(TMFuelFilterType type) {
        double fuelPrice;
        // Same mapping as getRetailFuelPriceForFuelType: with zero savings, the amount and the
        // retail price are equal for each fuel type.
        switch (type) {
            case DIESEL:
                fuelPrice = getFuelPriceDiesel();
                break;
            case GAS:
                fuelPrice = getFuelPriceGas();
                break;
            case CNG:
                fuelPrice = getFuelPriceCNG();
                break;
            case DEF:
                fuelPrice = getFuelPriceDEF();
                break;
            case LNG:
                fuelPrice = getFuelPriceLNG();
                break;
            default:
                fuelPrice = getFuelPriceDiesel();
                break;
        }
        return fuelPrice;
    }

    @Override
    public String getLocationSubtitleForFuelType(TMFuelFilterType type) {
        String subtitle;
        // Unlisted types fall back to the diesel subtitle here as well, and a null type throws at
        // the switch.
        switch (type) {
            case DIESEL:
                subtitle = getSubtitleDiesel();
                break;
            case GAS:
                subtitle = getSubtitleGasoline();
                break;
            case CNG:
                subtitle = getSubtitleCNG();
                break;
            case DEF:
                subtitle = getSubtitleDEF();
                break;
            case LNG:
                subtitle = getSubtitleLNG();
                break;
            default:
                subtitle = getSubtitleDiesel();
                break;
        }
        return subtitle;
    }

    // MARK: - JSON Helpers -
    public JSONObject toJson(TMParkingStatus updatedStatus) {
        // Builds a one-field body, {"parkingStatus": n}, from the status's integer value. On
        // JSONException it returns null instead of a partial object, so callers must check for
        // null; a null updatedStatus throws before the put.
        JSONObject top = new JSONObject();

        try {
            top.put(Key.ParkingStatus.getKeyValue(), updatedStatus.getIntValue());
        } catch (JSONException e) {
            top = null;
        }

        return top;
    }

    public JSONObject getFuelRateForRetailJson(String fuelRate) {
        JSONObject top = new JSONObject();

        try {
            // The rate is written as a JSON string, exactly as passed, not as a number.
            top.put(Key.FuelRateForRetail.getKeyValue(), fuelRate);
        } catch (JSONException e) {
            top = null;
        }

        return top;
    }

    public JSONObject getPhoneNumberJson(String phoneNumber) {
        JSONObject top = new JSONObject();

        try {
            // Same single-field pattern, keyed by the phone number property; returns null on
            // JSONException.
            top.put(Key.PhoneNumber.getKeyValue(), phoneNumber);
        } catch (JSONException e) {
            top = null;
        }

        return top;
    }

    public JSONObject getParkingSpotsJson(String parkingSpots) {
        JSONObject top = new JSONObject();

        try {
            // The spot count is sent as a string, while getParkingSpotsAvailable reads the same
            // key as an int.
            top.put(Key.ParkingSpots.getKeyValue(), parkingSpots);
        } catch (JSONException e) {
            top = null;
        }

        return top;
    }

    public JSONObject getServiceJson(HashMap<TMService, Boolean> services) {
        JSONObject top = new JSONObject();

        // Each map entry becomes one property named by its service key. A failed put is skipped
        // rather than ending the loop, so unlike the other builders this one never returns null.
        // On Android, put with a null value removes the name, so a service mapped to a null
        // Boolean is left out.
        for (TMService s : services.keySet()) {
            try {
                top.put(s.getKey(), services.get(s));
            } catch (JSONException e) {
                // Skip services that cannot be written
            }
        }

        return top;
    }

    public JSONObject getIdJson() {
        JSONObject top = new JSONObject();

        try {
            // Sends the same id that equals compares.
            top.put(Key.Id.getKeyValue(), getId());
        } catch (JSONException e) {
            top = null;
        }

        return top;
    }

    public JSONObject getCoordinatesJson(double lat, double lon) {
        JSONObject top = new JSONObject();

        try {
            // Android's JSONObject rejects NaN and infinite doubles with JSONException, so a
            // non-finite latitude or longitude makes this method return null.
            top.put(Key.Latitude.getKeyValue(), lat);
            top.put(Key.Longitude.getKeyValue(), lon);
        } catch (JSONException e) {
            top = null;
        }

        return top;
    }
}
