/*
 * Read-only wrapper around a discount-program JSON object, exposing typed getters keyed by the
 * private Key enum. TMFleet and TMFuelPrice each build one from their nested discountProgram
 * object on every getDiscountProgram call. TMFuelPrice.hideFuelPrices returns getHidePrices from
 * it, so that flag is what a fuel price reports for hiding its figures.
 */
package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONObject;

public class TMDiscountProgram extends KHRootObject
{
  private enum Key
  {
    Id("id"),
    Name("name"),
    Type("type"),
    HidePrices("hidePrices"),
    Code("code"),
    /**
     * The constant name says Allocations, but the JSON key is includePricesForAllLocations, and
     * getIncludePricesForAllocations reads that key.
     */
    IncludePricesForAllocations("includePricesForAllLocations"),
    AllowsServiceOption("allowsServiceOption"),
    IsDeleted("isDeleted"),
    KHEntityName("khEntityName"),
    ChekSiteType("tChekSiteType"),
    TimeChanged("timeChanged"),
    TimeCreated("timeCreated"),
    HideMarket("hideMarket");

    private String _value;

    private Key(String v)
    {
      _value = v;
    }

    public String getKeyValue()
    {
      return _value;
    }
  }

  /********************  constructors  ********************/
  @SuppressWarnings("WeakerAccess")
  public TMDiscountProgram(JSONObject json)
  {
    super(json);
  }

  /********************  methods  ********************/
  @Override
  public String getModelName()
  {
    return TMDiscountProgram.class.getSimpleName();
  }

  public long getId()
  {
    // Read as a long. This numeric id is a different field from TMFleet.getFleetId, which is a
    // string.
    return longValueForKey(Key.Id.getKeyValue());
  }

  public String getName()
  {
    return stringValueForKey(Key.Name.getKeyValue());
  }

  public String getType()
  {
    return stringValueForKey(Key.Type.getKeyValue());
  }

  public boolean getHidePrices()
  {
    // Boolean read of hidePrices. TMFuelPrice.hideFuelPrices passes this value straight through.
    return booleanValueForKey(Key.HidePrices.getKeyValue());
  }

  @SuppressWarnings("unused")
  public boolean getHideMarket()
  {
    return booleanValueForKey(Key.HideMarket.getKeyValue());
  }

  public String getCode()
  {
    return stringValueForKey(Key.Code.getKeyValue());
  }

  @SuppressWarnings("unused")
  public boolean getIncludePricesForAllocations()
  {
    return booleanValueForKey(Key.IncludePricesForAllocations.getKeyValue());
  }

  @SuppressWarnings("unused")
  public boolean isDeleted()
  {
    return booleanValueForKey(Key.IsDeleted.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getTChekSiteType()
  {
    return stringValueForKey(Key.ChekSiteType.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getTimeChanged()
  {
    return stringValueForKey(Key.TimeChanged.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getTimeCreated()
  {
    return stringValueForKey(Key.TimeCreated.getKeyValue());
  }
}
