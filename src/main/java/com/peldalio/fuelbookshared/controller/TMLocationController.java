/*
 * Loads one location from the web service on demand, caches it along with up to two coupons picked
 * at random from it, and sends partial updates back under the same id. A controller is bound to
 * one location id, optionally with coordinates passed along to the lookup. The reset methods
 * rebind it to another id and drop the cached location and coupon picks. getLocation (or
 * getCoupons) must run before any update method, because each update builds its JSON from the
 * cached location. getServiceCountByType also needs a ServiceController set through
 * setServiceController.
 */
package com.peldalio.fuelbookshared.controller;

import android.content.Context;
import android.util.Log;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMCoupon;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMParkingStatus;
import com.peldalio.fuelbookshared.model.TMService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

public class TMLocationController {

    /**
     * Supplies the services for each type to getServiceCountByType; null until
     * setServiceController is called.
     */
    private ServiceController _serviceController;
    private String _id;
    /**
     * Null unless the controller was built or reset with coordinates; passed as-is to the location
     * lookup.
     */
    private Double _latitude;
    private Double _longitude;
    /**
     * Cached location; null means the next getLocation call queries the web service.
     */
    private TMLocation _location;
    /**
     * Coupons picked by determineCoupons; replaced by an empty list whenever the id changes.
     */
    private ArrayList<TMCoupon> _coupons;
    private FuelbookApplicationType _type;

    /**
     * Numeric ids become their decimal string, so 42 becomes "42"; otherwise identical to the
     * String constructor.
     */
    public TMLocationController (long locationId, FuelbookApplicationType type) {
        this("" + locationId, type);
    }

    public TMLocationController (String locationId, FuelbookApplicationType type) {
        resetWithLocationId(locationId);
        _type = type;
        _serviceController = null;
    }

    public TMLocationController (long locationId, double lat, double lon, FuelbookApplicationType type) {
        this("" + locationId, lat, lon, type);
    }

    public TMLocationController (String locationId, double lat, double lon,
        FuelbookApplicationType type) {

        resetWithLocationIdAndCoordinates(locationId, lat, lon);
        _type = type;
    }

    /**
     * Fetches only on the first call after construction or a reset. The fetch also makes the
     * coupon picks, so getCoupons and hasCoupons reflect a location only after this has run.
     */
    public TMLocation getLocation (Context context) {

        if (_location == null) {

            long time = Calendar.getInstance().getTimeInMillis();
            _location = TMWebService.getLocationById(context, _id, _latitude, _longitude, _type);
            Log.d(TMLocationController.class.getSimpleName(), String.format("time for location request: %d", Calendar.getInstance().getTimeInMillis() - time));
            determineCoupons();
        }

        return _location;
    }

    /**
     * With two or fewer coupons, the location's own list is used whole. Otherwise two random
     * indices are added to the empty list prepared by the last reset.
     */
    private void determineCoupons () {

        // choose two of the coupons to randomly post
        ArrayList<TMCoupon> coupons = _location.getCoupons();
        int couponCount = coupons.size();

        if (couponCount <= 2) _coupons = coupons;
        else {

            Random random = new Random();
            final int int1 = random.nextInt(couponCount);
            int count = 0;

            // Redraws the second index until it differs from the first, stopping after 20 draws.
            // With 3 coupons each draw matches with chance 1/3, so the loop usually ends within a
            // few draws; if it reaches 20, both picks are the same coupon.
            int int2;
            do {

                count++;
                int2 = random.nextInt(couponCount);
            } while (count != 20 && int1 == int2);

            _coupons.add(coupons.get(int1));
            _coupons.add(coupons.get(int2));
        }
    }

    /* Puts the provided parking data on the loaded location and sends
     * the update.
     */
    public boolean updateParking (Context context, TMParkingStatus data) {

        // The loaded location turns the parking data into a request body; a null body means
        // nothing is sent and false is returned.
        JSONObject valueToPut = _location.toJson(data);
        if (valueToPut != null) {

            TMWebService.putLocation(context, _id, valueToPut, _type);
            return true;
        }
        else return false;
    }

    /**
     * Same build-then-put pattern as updateParking. true only means the put was issued; nothing
     * from putLocation is checked.
     */
    public boolean updateServices (Context context, HashMap<TMService, Boolean> data) {

        JSONObject valueToPut = _location.getServiceJson(data);
        if (valueToPut != null) {

            TMWebService.putLocation(context, _id, valueToPut, _type);
            return true;
        }
        else return false;
    }

    public boolean updatePhoneNumber (Context context, String phoneNumber) {

        JSONObject valueToPut = _location.getPhoneNumberJson(phoneNumber);
        if (valueToPut != null) {

            TMWebService.putLocation(context, _id, valueToPut, _type);
            return true;
        }
        else return false;
    }

    public boolean updateParkingSpots (Context context, String numSpots) {

        JSONObject valueToPut = _location.getParkingSpotsJson(numSpots);
        if (valueToPut != null) {

            TMWebService.putLocation(context, _id, valueToPut, _type);
            return true;
        }
        else return false;
    }

    public boolean updateFuelRateForRetail (Context context, String retailRate) {

        JSONObject valueToPut = _location.getFuelRateForRetailJson(retailRate);
        if (valueToPut != null) {

            TMWebService.putLocation(context, _id, valueToPut, _type);
            return true;
        }
        else return false;
    }

    /**
     * Static because only the coupon id is needed, not a loaded location.
     */
    public static void deleteCoupon (Context context, String couponId) {

        TMWebService.deleteCoupon(context, couponId);
    }

    /**
     * Sends new coordinates for the location but leaves the cached _latitude and _longitude used
     * for lookups unchanged.
     */
    public boolean updateCoordinates (Context context, double lat, double lon) {

        JSONObject valueToPut = _location.getCoordinatesJson(lat, lon);
        if (valueToPut != null) {

            TMWebService.putLocation(context, _id, valueToPut, _type);
            return true;
        }
        else return false;
    }

    public void setServiceController (ServiceController serviceController) {

        _serviceController = serviceController;
    }

    /**
     * Counts the services of the given type, as listed by the service controller, that the loaded
     * location offers. Returns 0 without fetching anything when the service controller, the
     * location or the type is null.
     */
    public int getServiceCountByType (TMService.ServiceType type) {

        int count = 0;

        if (_serviceController != null && _location != null && type != null) {

            for (TMService service : _serviceController.getServiceForType(type)) {

                if (_location.hasThisService(service)) count++;
            }
        }

        return count;
    }

    /**
     * Triggers the fetch if nothing is cached, then returns the picks made during that fetch.
     */
    public ArrayList<TMCoupon> getCoupons (Context context) {

        if (_location == null) getLocation(context);
        return _coupons;
    }

    /**
     * Never fetches, so it is false before the location loads, because a reset leaves an empty
     * list.
     */
    public boolean hasCoupons () {

        return (_coupons != null && _coupons.size() > 0);
    }

    public void resetWithLocationId (long locationId) { resetWithLocationId("" + locationId); }

    /**
     * Also clears the coordinates, so the next lookup goes by id alone. The fresh list is needed
     * because determineCoupons appends into it.
     */
    public void resetWithLocationId (String locationId) {
        _id = locationId;
        _location = null;
        _latitude = null;
        _longitude = null;
        _coupons = new ArrayList<>();
    }

    public void resetWithLocationIdAndCoordinates (long locationId, double lat, double lon) {
        resetWithLocationIdAndCoordinates("" + locationId, lat, lon);
    }

    /**
     * Coordinates are boxed into the Double fields, so they are non-null afterwards and sent with
     * the next lookup.
     */
    public void resetWithLocationIdAndCoordinates (String locationId, double lat, double lon) {
        _id = locationId;
        _latitude = lat;
        _longitude = lon;
        _location = null;
        _coupons = new ArrayList<>();
    }
}
