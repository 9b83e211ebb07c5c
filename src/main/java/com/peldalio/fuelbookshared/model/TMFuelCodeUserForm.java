/*
 * Holds the first name, last name and email of a user form, built from either a JSONObject or a
 * JSON string, and turns them back into a JSONObject with getJson. The getters look values up by
 * the private Key enum strings, and getJson writes those same keys. A form read in can therefore
 * be sent back with the same three fields.
 */
package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TMFuelCodeUserForm extends KHRootObject
{
  private enum Key
  {
    Email("email"),
    FirstName("firstName"),
    LastName("lastName");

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
  @SuppressWarnings("WeakerAccess")
  public TMFuelCodeUserForm(JSONObject json)
  {
    super(json);
  }

  /**
   * The string form goes to the KHRootObject string constructor instead of being wrapped as a
   * JSONObject first.
   */
  public TMFuelCodeUserForm(String json)
  {
    super(json);
  }

  /********************  methods  ********************/
  @Override
  public String getModelName()
  {
    return TMFuelCodeUserForm.class.getSimpleName();
  }

  @SuppressWarnings("WeakerAccess")
  public String getFirstName()
  {
    return stringValueForKey(Key.FirstName.getKeyValue());
  }

  @SuppressWarnings("WeakerAccess")
  public String getLastName()
  {
    return stringValueForKey(Key.LastName.getKeyValue());
  }

  @SuppressWarnings("WeakerAccess")
  public String getEmail()
  {
    return stringValueForKey(Key.Email.getKeyValue());
  }

  //*******************************************************
  // JSON  methods
  //*******************************************************
  public JSONObject getJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put(Key.FirstName.getKeyValue(), getFirstName());
      json.put(Key.Email.getKeyValue(), getEmail());
      json.put(Key.LastName.getKeyValue(), getLastName());
    }
    catch (JSONException exp)
    {
      // On JSONException the whole result is null rather than a partly filled object. Separately,
      // org.json drops null field values as keys.
      json = null;
    }
    return json;
  }
}
