/*
 * Collects fixed values used across the app: integer codes, phone number strings, string names for
 * stored values and JSON fields, and a few numeric tuning values. Every field is a public
 * compile-time constant except the road squad number, which is private and read through
 * getRoadSquadPhone. The strings are the names actually used at run time, so renaming a Java
 * identifier changes nothing stored, but changing a string value changes which entry it refers to.
 */
package com.peldalio.fuelbook.data;

public class FuelbookInternalConstants {
    /**
     * The integer codes fall in two non-overlapping groups, 200 to 201 and 101 to 104, so every
     * code is distinct from every other.
     */
    public static final int UPDATE_PARKING = 200;
    public static final int RELOAD_VIEW = 201;
    public static final int STATE_FILTER_CODE = 101;
    public static final int HIGHWAY_FILTER_CODE = 102;
    public static final int CHAIN_FILTER_CODE = 103;
    public static final int SERVICES_FILTER_CODE = 104;
    /**
     * Digits only, with no separators or formatting characters.
     */
    public static final String BRIDGE_NATIONAL_PHONE = "18005550100";
    public static final String GENERAL_HELP_PHONE = "18005550101";
    public static final String ACCOUNT_PHONE = "18005550102";
    /**
     * Private, unlike the other numbers; code outside this class reaches it only through
     * getRoadSquadPhone.
     */
    private static final String ROADSQUAD_PHONE = "18005550103";
    public static final String PERMITTING_PHONE = "18005550104";
    public static final String DID_SEE_WELCOME = "UserHasSeenCurrentWelcomeImage";
    public static final String WELCOME_URL = "WelcomeImageURL";
    public static final String CHECKIN_EMAILS = "CheckinEmailList";
    public static final String STATE_FILTER = "StateFilterFlag";
    public static final String HIGHWAY_FILTER = "HighwayFilterFlag";
    public static final String CHAIN_FILTER = "ChainFilterFlag";
    public static final String SERVICES_FILTER = "ServicesFilterFlag";
    public static final String CHAIN_FILTER_IDS = "ChainFilterIds";
    public static final String QUICK_SEARCH = "QuickSearch";
    public static final String FUELBOOK_SHARED_PREFERENCES = "fuelbook";
    public static final String GOODYEAR_SERVICES_FILTER = "GoodyearServicesFilterFlag";
    public static final String SINGLE_STATE_FILTER = "SingleStateFilterFlag";
    public static final String PS_TRUCKSTOP = "PowerSearchTruckStop";
    public static final String PS_REGION = "PowerSearchRegion";
    public static final String PS_HIGHWAY = "PowerSearchHighway";
    public static final String POWER_SEARCH = "PowerSearch";
    public static final String POWER_SEARCH_STATES = "PowerSearchStates";
    public static final String POWER_SEARCH_HIGHWAYS = "PowerSearchHighways";
    public static final String POWER_SEARCH_CHAINS = "PowerSearchChains";
    public static final String POWER_SEARCH_SERVICES = "PowerSearchServices";
    /**
     * These keys are short lowercase words, unlike the capitalised names around them, and lookups
     * must match their exact case.
     */
    public static final String CHECKIN_LAT = "lat";
    public static final String CHECKIN_LON = "lon";
    public static final String CHECKIN_NAME = "name";
    public static final String CHECKIN_PHONE = "phone";
    public static final String CHECKIN_FROM = "from";
    public static final String CHECKIN_TO = "to";
    public static final String CHECKIN_PERSONAL_EMAIL = "CheckinMyEmail";
    public static final String CHECKIN_PERSONAL_LAST = "CheckinLast";
    public static final String CHECKIN_PERSONAL_FIRST = "CheckinFirst";
    public static final String CHECKIN_PERSONAL_PHONE = "CheckinPhone";
    public static final String SHOW_LIVE_MARKET = "showLiveMarket";
    public static final String DISCOUNT_EMAIl = "DiscountEmail";
    public static final String DISCOUNT_FIRST = "DiscountFirst";
    public static final String DISCOUNT_TOKEN = "DiscountToken";
    public static final String DISCOUNT_LAST = "DiscountLast";
    public static final String DISCOUNT_PROGRAM = "DiscountProgram";
    public static final String FUELSTOP_ID = "FuelstopId";
    public static final String FUELSTOP_NAME = "MapInfoName";
    public static final String FUELSTOP_LATITUDE = "MapInfoLatitude";
    public static final String FUELSTOP_LONGITUDE = "MapInfoLongitude";
    public static final String FUELSTOP_LOCATION = "MapInfoLocation";
    /**
     * These hold the same strings as the name and id keys FuelbookChain reads, so changing one set
     * without the other makes them disagree.
     */
    public static final String JSON_CHAIN_NAME = "name";
    public static final String JSON_CHAIN_ID = "id";
    public static final String SHOULD_HIDE_PRICE = "shouldHideFuelPrice";
    public static final String JSON_CHECKIN_ENABLED = "enabled";
    public static final String JSON_CHECKIN_EMAIL = "email";
    public static final String CODE_ALLOW_SERVICE_OPTION = "allowsServiceOption";
    /**
     * Typed float and long rather than int, so they can be passed where those types are expected
     * without a cast.
     */
    public static final float GPS_DISTANCE = 1000;
    public static final int MAX_FIX_ATTEMPTS = 10;
    public static final long GPS_TIMER = 60000;
    public static final long RETRY_DELAY = 1000;
    public static final int RETRY_COUNT = 3;


    public static final int DEFAULT_ZOOM = 10;

    /**
     * Static accessor for the private number; it returns the same string on every call.
     */
    public static String getRoadSquadPhone() {
            return ROADSQUAD_PHONE;
    }
}
