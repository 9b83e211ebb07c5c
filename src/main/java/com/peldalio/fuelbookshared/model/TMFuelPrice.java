/*
 * Represents a discounted fuel price offered at one location, read from a JSON record that nests
 * its TMLocation and TMDiscountProgram. When constructed with the user's coordinates, it works out
 * the distance to the location once and keeps both the number and a "miles" label. Without
 * coordinates, the distance stays NaN and the label stays N/A. Savings are the location's retail
 * figure minus the stored best price, and that difference decides isInNetwork. Most per-fuel
 * getters either read a bestPrice* key here or delegate to the nested location.
 */
package com.peldalio.fuelbookshared.model;

import java.util.Calendar;
import java.util.TimeZone;

import net.midario.khtoolbox.foundation.KHMath;

import org.json.JSONObject;

public class TMFuelPrice extends TMPrice
{
  /**
   * NaN marks "no distance known". Comparisons with NaN are always false, so sorting or filtering
   * on distanceAsDouble must handle it.
   */
  private static final double DEFAULT_DISTANCE = Double.NaN;
  private static final String DEFAULT_DISTANCE_STRING = "N/A";

  /**
   * These stay null unless the coordinate constructor ran. getLocation uses that null check to
   * choose the TMLocation constructor.
   */
  private Double _latitude = null;
  private Double _longitude = null;
  private Double _distance = DEFAULT_DISTANCE;
  private String _distanceString = DEFAULT_DISTANCE_STRING;

  private enum Key
  {
    Id("id"),
    CostPlusAmount("amountForCostPlus"),
    RetailLessAmount("amountForRetailLess"),
    BestPrice("bestPrice"),
    IsAllLocationsPrice("isAllLocationsPrice"),
    KHEntityName("khEntityName"),
    FuelRateForRetailLessIFTA("bestPriceLessIFTA"),
    BestPriceGasoline("bestPriceGasoline"),
    BestPriceDEF("bestPriceDEF"),
    BestPriceCNG("bestPriceCNG"),
    BestPriceLNG("bestPriceLNG"),
    TimeLastUpdated("timeLastUpdated"),
    Type("type"),
    DiscountProgram("discountProgram"),
    Location("location");

    private String _value;

    private Key(String v)
    {
      _value = v;
    }

    @SuppressWarnings("unused")
    public String getKeyValue()
    {
      return _value;
    }
  }

  /********************  constructors  ********************/
  public TMFuelPrice(JSONObject json)
  {
    super(json);
  }

  public TMFuelPrice(JSONObject json, double latitude, double longitude)
  {
    super(json);
    // This call happens before _latitude and _longitude are set, so the location used for the
    // distance is built without the user's coordinates.
    TMLocation location = getLocation();
    _latitude = latitude;
    _longitude = longitude;
    _distance = KHMath.distanceBetweenPoints(latitude, longitude, location.getLatitude(), location.getLongitude());
    // Formats the distance to 2 decimals and appends " miles". Both the number and the label are
    // fixed at construction and never recomputed.
    _distanceString = KHMath.doubleToString(_distance, 2) + " miles";
  }

  /********************  methods  ********************/

  @Override
  public String getModelName()
  {
    return TMFuelPrice.class.getSimpleName();
  }

  @Override
  public double getFuelPriceAmount()
  {
    return getBestPrice();
  }

  @Override
  public double getFuelPriceRetail()
  {
    return getLocation().getFuelPriceRetail();
  }

  @Override
  public double getFuelPriceSavings()
  {
    // Retail minus best price: for example, retail 3.499 and best 3.199 give about 0.300. A
    // negative result means the best price is above retail.
    return getLocation().getFuelPriceRetail() - getBestPrice();
  }

  @Override
  public String getFuelPriceSavingsAsString()
  {
    return KHMath.doubleToString(getFuelPriceSavings(), 3);
  }

  @Override
  public TMLocation getFuelPriceLocation()
  {
    return this.getLocation();
  }

  @Override
  public String getStringDateForLastFuelPriceUpdate(Boolean useNewYorkTimeZone)
  {
    Calendar cal = calendarForKey(Key.TimeLastUpdated.getKeyValue());

    // Unboxes the Boolean, so passing null throws NullPointerException. When false, the calendar
    // keeps whatever zone calendarForKey gave it.
    if (useNewYorkTimeZone)
    {
      TimeZone zone = TimeZone.getTimeZone("America/New_York");
      cal.setTimeZone(zone);
    }

    return formatLastFuelDate(cal);
  }

  protected String getLastUpdateForFuelRetailAsRawString()
  {
    return stringValueForKey(Key.TimeLastUpdated.getKeyValue());
  }

  @Override
  public boolean hideFuelPrices()
  {
    // Decided only by the nested discount program's hidePrices flag.
    return this.getDiscountProgram().getHidePrices();
  }

  @Override
  public String distanceAsString()
  {
    return _distanceString;
  }

  @Override
  public double getFuelPriceAmountLessIFTA()
  {
    return doubleValueForKey(Key.FuelRateForRetailLessIFTA.getKeyValue());
  }

  @Override
  public double distanceAsDouble()
  {
    return _distance;
  }

  @Override
  public long getId()
  {
    return longValueForKey(Key.Id.getKeyValue());
  }

  @SuppressWarnings("unused")
  public double getCostPlusAmount()
  {
    return doubleValueForKey(Key.CostPlusAmount.getKeyValue());
  }

  @SuppressWarnings("unused")
  public double getRetailLessAmount()
  {
    return doubleValueForKey(Key.RetailLessAmount.getKeyValue());
  }

  public double getBestPrice()
  {
    return doubleValueForKey(Key.BestPrice.getKeyValue());
  }

  @SuppressWarnings("unused")
  public boolean isAllLocationsPrice()
  {
    return booleanValueForKey(Key.IsAllLocationsPrice.getKeyValue());
  }

  public String getKHEntityName()
  {
    return stringValueForKey(Key.KHEntityName.getKeyValue());
  }

  public String getTimeLastUpdated()
  {
    return stringValueForKey(Key.TimeLastUpdated.getKeyValue());
  }

  public String getType()
  {
    return stringValueForKey(Key.Type.getKeyValue());
  }

  public TMDiscountProgram getDiscountProgram()
  {
    return new TMDiscountProgram(jsonObjectForKey(Key.DiscountProgram.getKeyValue()));
  }

  public TMLocation getLocation()
  {
    // A new TMLocation is built on each call. When coordinates are stored, the three-argument
    // constructor is used, so the location receives the user's position too.
    return _latitude == null || _longitude == null ? new TMLocation(jsonObjectForKey(Key.Location.getKeyValue()))
            : new TMLocation(jsonObjectForKey(Key.Location.getKeyValue()), _latitude, _longitude);
  }

  @Override
  public boolean isInNetwork()
  {
    // Savings must be strictly greater than zero. Retail 3.50 with best 3.20 gives 0.30 and
    // counts; a best price equal to retail gives 0 and does not.
    return this.getFuelPriceSavings() > 0;
  }
  

  @Override
  public String getSubtitleCNG()
  {
    return getFuelPriceLocation().getSubtitleCNG();
  }

  @Override
  public String getSubtitleDEF()
  {
    return this.getFuelPriceLocation().getSubtitleDEF();
  }

  @Override
  public String getSubtitleDiesel()
  {
    return this.getFuelPriceLocation().getSubtitleDiesel();
  }

  @Override
  public String getSubtitleGasoline()
  {
    return getFuelPriceLocation().getSubtitleGasoline();
  }

  @Override
  public String getSubtitleLNG()
  {
    return getFuelPriceLocation().getSubtitleLNG();
  }

  @Override
  public double getFuelPriceDiesel()
  {
    return getFuelPriceRetail();
  }

  @Override
  public double getFuelPriceGas()
  {
    return this.doubleValueForKey(Key.BestPriceGasoline.getKeyValue());
  }

  @Override
  public double getFuelPriceDEF()
  {
    return this.doubleValueForKey(Key.BestPriceDEF.getKeyValue());
  }

  @Override
  public double getFuelPriceCNG()
  {
    return this.doubleValueForKey(Key.BestPriceCNG.getKeyValue());
  }

  @Override
  public double getFuelPriceLNG()
  {
    return this.doubleValueForKey(Key.BestPriceLNG.getKeyValue());
  }


  @Override
  public double getFuelPriceSavingsWithFuelType(TMFuelFilterType fuelType)
  {
    // Each case subtracts that fuel's stored best price from the location's retail rate for the
    // same fuel; diesel uses bestPrice through getFuelPriceAmount. A null fuelType throws
    // NullPointerException at the switch.
    switch (fuelType)
    {
      case DIESEL:
        return getFuelPriceLocation().getFuelRateForRetail() - getFuelPriceAmount();
      case GAS:
        return getFuelPriceLocation().getFuelRateForRetailGasoline() - doubleValueForKey(Key.BestPriceGasoline.getKeyValue());
      case LNG:
        return getFuelPriceLocation().getFuelRateForRetailLNG() - doubleValueForKey(Key.BestPriceLNG.getKeyValue());
      case CNG:
        return getFuelPriceLocation().getFuelRateForRetailCNG() - doubleValueForKey(Key.BestPriceCNG.getKeyValue());
      case DEF:
        return getFuelPriceLocation().getFuelRateForRetailDEF() - doubleValueForKey(Key.BestPriceDEF.getKeyValue());
    }
    // Reached only for a constant without a case above; all five current constants return earlier.
    return 0;
  }

  @Override
  public double getRetailFuelPriceForFuelType(TMFuelFilterType fuelType)
  {
    return getFuelPriceLocation().getRetailFuelPriceForFuelType(fuelType);
  }

  @Override
  public double getFuelPriceAmountForFuelType(TMFuelFilterType fuelType)
  {
    // Retail minus savings: for example, retail 3.50 with savings 0.30 gives 3.20. This equals the
    // stored best price only when the location returns the same retail figure from both of its
    // methods.
    return getFuelPriceLocation().getRetailFuelPriceForFuelType(fuelType) - getFuelPriceSavingsWithFuelType(fuelType);
  }

  @Override
  public String getLocationSubtitleForFuelType(TMFuelFilterType fuelType)
  {
    return getFuelPriceLocation().getLocationSubtitleForFuelType(fuelType);
  }

  @Override
  public int getColorForDate()
  {
    // Passes the raw timeLastUpdated string, not a parsed Calendar, to the inherited one-argument
    // getColorForDate.
    return TMFuelPrice.this.getColorForDate(getLastUpdateForFuelRetailAsRawString());
  }

  @Override
  public boolean isLocation()
  {
    return false;
  }
}
