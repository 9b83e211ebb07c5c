/*
 * Value object pairing a highway name with its HighwayController.HighwayType, ordered by name and
 * compared for equality by both name and type.
 */
package com.peldalio.fuelbookshared.model;

import com.peldalio.fuelbookshared.controller.HighwayController;

public class TMHighway implements Comparable<TMHighway>
{
  private String _name;
  private HighwayController.HighwayType _type;

  public TMHighway(String name, HighwayController.HighwayType type)
  {
    _name = name;
    _type = type;
  }

  public String getName()
  {
    return _name;
  }

  public HighwayController.HighwayType getHighwayType()
  {
    return _type;
  }

  @Override
  public int compareTo(TMHighway highway)
  {
    // Orders by name alone, so two highways with the same name but different types compare as 0
    // while equals returns false. Sorted sets or maps would treat them as a single entry.
    return this.getName().compareTo(highway.getName());
  }

  @Override
  public boolean equals(Object obj)
  {
    boolean result = false;
    if (obj != null && obj instanceof TMHighway)
    {
      TMHighway h = (TMHighway)obj;
      if (_name.equals(h.getName()) && _type == h.getHighwayType())
        result = true;
    }
    return result;
  }

  @Override
  public int hashCode()
  {
    int result = _name != null ? _name.hashCode() : 0;
    return 31 * result + (_type != null ? _type.hashCode() : 0);
  }

  @Override
  public String toString()
  {
    return _name;
  }
}
