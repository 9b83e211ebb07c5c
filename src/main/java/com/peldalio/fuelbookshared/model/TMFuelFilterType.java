/*
 * Fuel kinds a user can filter by, each tied to a string resource that supplies its display label.
 */
package com.peldalio.fuelbookshared.model;

import android.content.res.Resources;

import com.peldalio.fuelbookshared.R;

import java.util.ArrayList;

public enum TMFuelFilterType
{
  DIESEL(R.string.diesel_filter),
  GAS(R.string.gas_filter),
  DEF(R.string.def_filter),
  CNG(R.string.cng_filter),
  LNG(R.string.lng_filter);

  int id;

  TMFuelFilterType(int id)
  {
    this.id = id;
  }

  public String getName(Resources resources)
  {
    return resources.getString(id);
  }

  /**
   * Labels come out in declaration order, DIESEL to LNG, so list positions match ordinal().
   */
  public static ArrayList<String> getArrayList(Resources resources)
  {
    ArrayList<String> fuelOptions = new ArrayList<>();
    for (TMFuelFilterType fft : TMFuelFilterType.values())
      fuelOptions.add(fft.getName(resources));
    return fuelOptions;
  }

  @Override
  public String toString()
  {
    // Returns the constant name, not the localized label; use getName for display text.
    return this.name();
  }

}
