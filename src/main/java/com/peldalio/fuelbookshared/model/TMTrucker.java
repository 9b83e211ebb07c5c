/*
 * Wraps one trucker account record, held as a JSON object by KHRootObject, and also stands in for
 * a failed login attempt. The JSON constructor marks the object as a successful login. The error
 * constructor keeps no record, only the failure reason. Callers should therefore check
 * hasLoginError before reading any field. Most getters look up a private Key constant's JSON field
 * name and read it through the base class's typed accessor. Two static helpers build small request
 * bodies that hold only a card number or only a password.
 */
package com.peldalio.fuelbookshared.model;

import java.util.Calendar;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TMTrucker extends KHRootObject {
    /**
     * Set only by the constructors: NO_ERROR for every JSON-built object, otherwise whatever
     * reason was passed in, which may be null.
     */
    private TruckerManagerLoginError _error;
    /**
     * Manager level that getIsManager accepts; the match is exact and case-sensitive.
     */
    private static final String ADMIN = "admin";

    /**
     * Result of a login attempt; each constant carries the text returned by getErrorString, and
     * only the two failure constants hold a user-facing message.
     */
    public enum TruckerManagerLoginError {
        NO_ERROR("woot"),
        PASSWORD_ERROR("Password is incorrect ... please try again"),
        HANDLE_ERROR("No trucker found")
        ;

        private final String _errorString;

        TruckerManagerLoginError(String s) {
            _errorString = s;
        }
        public String getErrorString() {
            return _errorString;
        }
    }

    @Override
    public String getModelName() {
        return TMTrucker.class.getSimpleName();
    }

    /**
     * Builds an object that carries no trucker data, only the error. Passing NO_ERROR here gives
     * an object that reports no error yet still has no record.
     */
    public TMTrucker(TruckerManagerLoginError error) {
        // The cast picks the JSONObject overload of the base constructor, because the base class
        // also takes a String and a bare null would be ambiguous between the two.
        super((JSONObject) null);
        _error = error;
    }

    public TMTrucker(JSONObject json) {
        super(json);
        _error = TruckerManagerLoginError.NO_ERROR;
    }

    /**
     * Returns true for PASSWORD_ERROR, HANDLE_ERROR and also for a null error, since only NO_ERROR
     * compares equal.
     */
    public boolean hasLoginError() {
        return _error != TruckerManagerLoginError.NO_ERROR;
    }

    public TruckerManagerLoginError getError() {
        return _error;
    }

    public long getId() {
        return longValueForKey(Key.Id.getKeyValue());
    }

    public String getType() {
        return stringValueForKey(Key.Type.getKeyValue());
    }

    public String getAccountNumber() {
        return stringValueForKey(Key.AccountNumber.getKeyValue());
    }

    public String getAddressCity() {
        return stringValueForKey(Key.AddressCity.getKeyValue());
    }

    public String getAddressLine1() {
        return stringValueForKey(Key.AddressLine1.getKeyValue());
    }

    public String getAddressPostalCode() {
        return stringValueForKey(Key.AddressPostalCode.getKeyValue());
    }

    public String getAddressStateAbbreviation() {
        return stringValueForKey(Key.AddressStateAbbreviation.getKeyValue());
    }

    /**
     * Reads the JSON field averageDollarsDiscountPerGallon, which is spelled differently from this
     * method's name; the Key enum holds the exact spelling.
     */
    public double getAverageDollarsDiscountedPerGallon() {
        return doubleValueForKey(Key.AvgDollarsDiscountedPerGallon.getKeyValue());
    }

    public double getAverageDollarsNetPerGallon() {
        return doubleValueForKey(Key.AvgDollarsNetPerGallon.getKeyValue());
    }

    public double getAverageDollarsPerGallon() {
        return doubleValueForKey(Key.AvgDollarsPerGallon.getKeyValue());
    }

    public String getCardNumber() {
        return stringValueForKey(Key.CardNumber.getKeyValue());
    }

    /**
     * Reads the field compliancePercentage as a double and does no scaling, so the value comes
     * back exactly as the server sent it.
     */
    public double getCompliancePercent() {
        return doubleValueForKey(Key.CompliancePercent.getKeyValue());
    }

    public String getCustomerNumberForTA() {
        return stringValueForKey(Key.CustomerNumberForTA.getKeyValue());
    }

    public double getDollars() {
        return doubleValueForKey(Key.Dollars.getKeyValue());
    }

    public double getDollarsDiscount() {
        return doubleValueForKey(Key.DollarsDiscount.getKeyValue());
    }

    public double getDollarsForReefer() {
        return doubleValueForKey(Key.DollarsForReefer.getKeyValue());
    }

    public double getDollarsForTruck() {
        return doubleValueForKey(Key.DollarsForTruck.getKeyValue());
    }

    public double getDollarsNet() {
        return doubleValueForKey(Key.DollarsNet.getKeyValue());
    }

    public String getFirstName() {
        return stringValueForKey(Key.FirstName.getKeyValue());
    }

    public String getFleetOneCompleteCardNumber() {
        return stringValueForKey(Key.FleetOneCompleteCardNumber.getKeyValue());
    }

    public double getGallons() {
        return doubleValueForKey(Key.Gallons.getKeyValue());
    }

    public double getGallonsForReefer() {
        return doubleValueForKey(Key.GallonsForReefer.getKeyValue());
    }

    public double getGallonsForTruck() {
        return doubleValueForKey(Key.GallonsForTruck.getKeyValue());
    }

    public String getHandle() {
        return stringValueForKey(Key.Handle.getKeyValue());
    }

    /**
     * Reads the boolean stored under inDemoModeForService. What an absent key yields is decided by
     * booleanValueForKey in the base class.
     */
    public boolean isInDemoModeForService() {
        return booleanValueForKey(Key.InDemoModeForService.getKeyValue());
    }

    public boolean isDeleted() {
        return booleanValueForKey(Key.IsDeleted.getKeyValue());
    }

    public String getKHEntityName() {
        return stringValueForKey(Key.KHEntityName.getKeyValue());
    }

    public double getLastKnownLatitude() {
        return doubleValueForKey(Key.LastKnownLatitude.getKeyValue());
    }

    public double getLastKnownLongitude() {
        return doubleValueForKey(Key.LastKnownLongitude.getKeyValue());
    }

    public String getLastName() {
        return stringValueForKey(Key.LastName.getKeyValue());
    }

    public String getMacAddress() {
        return stringValueForKey(Key.MacAddress.getKeyValue());
    }

    public String getMotorCarrierNumber() {
        return stringValueForKey(Key.MotorCarrierNumber.getKeyValue());
    }

    public String getNameForFleet() {
        return stringValueForKey(Key.NameForFleet.getKeyValue());
    }

    public int getNumberOfFuelTransactions() {
        return intValueForKey(Key.NumberOfFuelTransactions.getKeyValue());
    }

    public double getNumberOfGallonsDiscounted() {
        return doubleValueForKey(Key.NumberOfGallonsDiscounted.getKeyValue());
    }

    public String getPhoneNumber() {
        return stringValueForKey(Key.PhoneNumber.getKeyValue());
    }

    /**
     * Returned as the raw stored text, unlike getTimeCreated, which tries to reformat its value.
     */
    public String getTimeChanged() {
        return stringValueForKey(Key.TimeChanged.getKeyValue());
    }

    /**
     * Formats the creation time as month/day/year without zero padding when the base class can
     * parse it into a Calendar, and otherwise returns the stored text unchanged.
     */
    public String getTimeCreated() {
        Calendar cal = calendarForKey(Key.TimeCreated.getKeyValue());
        String date;
        if (cal != null) {
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, so January is 0; the +1 below turns it into the usual
            // month number.
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            // Nothing is padded, so month index 0 and day 7 give "1/7/" followed by the four-digit
            // year.
            date = (month + 1) + "/" + day + "/" + year;
        } else {
            // Fallback taken when calendarForKey returns null, which hands back whatever text is
            // stored under timeCreated.
            date = stringValueForKey(Key.TimeCreated.getKeyValue());
        }
        return date;
    }

    /**
     * The JSON field is timeOfFirstFuelTransaction, not timeFor…, and the value is returned as raw
     * text.
     */
    public String getTimeForFirstFuelTransaction() {
        return stringValueForKey(Key.TimeForFirstFuelTransaction.getKeyValue());
    }

    public String getTimeForLastFuelTransaction() {
        return stringValueForKey(Key.TimeForLastFuelTransaction.getKeyValue());
    }

    public String getLastServiceRequestForPM() {
        return stringValueForKey(Key.LastServiceRequestForPM.getKeyValue());
    }

    public String getLastServiceRequestForRoadside() {
        return stringValueForKey(Key.LastServiceRequestForRoadside.getKeyValue());
    }

    public String getToken() {
        return stringValueForKey(Key.Token.getKeyValue());
    }

    public String getUsDOTNumber() {
        return stringValueForKey(Key.UsDOTNumber.getKeyValue());
    }

    /**
     * Builds a request body that holds only the full card number. It returns null instead of
     * throwing when JSONObject.put raises JSONException, so callers must handle a null result.
     */
    public static JSONObject toJson(final String cardNumber) {
        JSONObject json = new JSONObject();
        try {
            json.put(Key.FleetOneCompleteCardNumber.getKeyValue(), cardNumber);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    /**
     * Builds a request body that holds only the new password, under the key "password". It returns
     * null on JSONException, as toJson does.
     */
    public static JSONObject getPasswordResetJson(final String password) {
        JSONObject json = new JSONObject();
        try {
            json.put(Key.Password.getKeyValue(), password);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    /**
     * Maps each accessor to its JSON field name. Several wire names differ from the constant
     * names, for example CompliancePercent to compliancePercentage and UsDOTNumber to usDotNumber.
     * Renaming a constant leaves the wire name alone; only editing its string changes which field
     * is read.
     */
    private enum Key {
        Id("id"),
        Type("type"),
        AccountNumber("accountNumber"),
        AddressCity("addressCity"),
        AddressLine1("addressLine1"),
        AddressPostalCode("addressPostalCode"),
        AddressStateAbbreviation("addressStateAbbreviation"),
        AvgDollarsDiscountedPerGallon("averageDollarsDiscountPerGallon"),
        AvgDollarsNetPerGallon("averageDollarsNetPerGallon"),
        AvgDollarsPerGallon("averageDollarsPerGallon"),
        CardNumber("cardNumber"),
        CompliancePercent("compliancePercentage"),
        CustomerNumberForTA("customerNumberForTA"),
        Dollars("dollars"),
        DollarsDiscount("dollarsDiscount"),
        DollarsForReefer("dollarsForReefer"),
        DollarsForTruck("dollarsForTruck"),
        DollarsNet("dollarsNet"),
        FirstName("firstName"),
        FleetOneCompleteCardNumber("fleetOneCompleteCardNumber"),
        Gallons("gallons"),
        GallonsForReefer("gallonsForReefer"),
        GallonsForTruck("gallonsForTruck"),
        Handle("handle"),
        InDemoModeForService("inDemoModeForService"),
        IsDeleted("isDeleted"),
        KHEntityName("khEntityName"),
        LastKnownLatitude("lastKnownLatitude"),
        LastKnownLongitude("lastKnownLongitude"),
        LastName("lastName"),
        MacAddress("macAddress"),
        MotorCarrierNumber("motorCarrierNumber"),
        NameForFleet("nameForFleet"),
        NumberOfFuelTransactions("numberOfFuelTransactions"),
        NumberOfGallonsDiscounted("numberOfGallonsDiscounted"),
        PhoneNumber("phoneNumber"),
        TimeChanged("timeChanged"),
        TimeCreated("timeCreated"),
        TimeForFirstFuelTransaction("timeOfFirstFuelTransaction"),
        TimeForLastFuelTransaction("timeOfLastFuelTransaction"),
        Token("token"),
        UsDOTNumber("usDotNumber"),
        LastServiceRequestForPM("lastServiceRequestForPM"),
        LastServiceRequestForRoadside("lastServiceRequestForRoadside"),
        /**
         * These three keys are read only by the two methods below the enum and by
         * getPasswordResetJson; Password is used only when building a request, never to read a
         * record.
         */
        RequiresPasswordReset("requiresPasswordReset"),
        ManagerLevel("managerLevel"),
        Password("password");

        private String _value;

        Key(String s) {
            _value = s;
        }

        public String getKeyValue() {
            return _value;
        }
    }

    public boolean getRequiresPasswordReset() {
        return booleanValueForKey(Key.RequiresPasswordReset.getKeyValue());
    }

    /**
     * True only when managerLevel equals "admin" exactly; any other level, including "Admin",
     * counts as not a manager.
     */
    public boolean getIsManager() {
        return stringValueForKey(Key.ManagerLevel.getKeyValue()).equals(ADMIN);
    }
}
