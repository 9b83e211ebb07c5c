/*
 * Wraps one directory record, given as a JSONObject, and exposes its fields through typed getters
 * that look each value up by the string held in the private Key enum. The isEmail, isWeb and
 * isPhone checks build on the contact getters, so callers can tell which contact channels are
 * filled in. getJson builds a fresh JSONObject from those getters, so its output reflects what the
 * inherited lookups return rather than the raw input object.
 */
package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TMDirectoryEntry extends KHRootObject
{
  /**
   * Maps each field to its JSON key. Getters pass getKeyValue() to the inherited lookup, so
   * changing a constant's string changes both what is read and what getJson writes.
   */
  private enum Key
  {
    Id("id"),
    Type("type"),
    Details("details"),
    Email("email"),
    IsDeleted("isDeleted"),
    KHEntityName("khEntityName"),
    Phone("phone"),
    Name("name"),
    SortOrder("sortOrder"),
    TimeChanged("timeChanges"),
    TimeCreated("timeCreated"),
    Website("website"),
    App("app");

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
  public TMDirectoryEntry(JSONObject json)
  {
    super(json);
  }

  /********************  methods  ********************/
  @Override
  public String getModelName()
  {
    return TMDirectoryEntry.class.getSimpleName();
  }

  public boolean isEmail()
  {
    // True only for a non-null, non-empty value, so whitespace such as " " still counts as
    // present. The getter runs twice, so the lookup happens twice; isWeb and isPhone follow the
    // same rule.
    return getEmail() != null && !getEmail().equals("");
  }

  public boolean isWeb()
  {
    return getWebsite() != null && !getWebsite().equals("");
  }

  public boolean isPhone()
  {
    return getPhone() != null && !getPhone().equals("");
  }

  @SuppressWarnings("unused")
  public String getType()
  {
    return stringValueForKey(Key.Type.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getDetails()
  {
    return stringValueForKey(Key.Details.getKeyValue());
  }

  public String getEmail()
  {
    return stringValueForKey(Key.Email.getKeyValue());
  }

  @SuppressWarnings("unused")
  public boolean isDeleted()
  {
    return booleanValueForKey(Key.IsDeleted.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getKHEntityName()
  {
    return stringValueForKey(Key.KHEntityName.getKeyValue());
  }

  public String getPhone()
  {
    return stringValueForKey(Key.Phone.getKeyValue());
  }

  public String getName()
  {
    return stringValueForKey(Key.Name.getKeyValue());
  }

  @SuppressWarnings("unused")
  public int getSortOrder()
  {
    return intValueForKey(Key.SortOrder.getKeyValue(), 0);
  }

  @SuppressWarnings("unused")
  public String getTimeCreated()
  {
    return stringValueForKey(Key.TimeCreated.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getTimeChanged()
  {
    return stringValueForKey(Key.TimeChanged.getKeyValue());
  }

  public String getWebsite()
  {
    return stringValueForKey(Key.Website.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getApp()
  {
    return stringValueForKey(Key.App.getKeyValue());
  }

  //*******************************************************
  // JSON  methods
  //*******************************************************
  public JSONObject getJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      // Writes every key except Id. With org.json, a null getter result removes the key instead of
      // storing null, so absent fields stay absent in the output.
      json.put(Key.Type.getKeyValue(), getType());
      json.put(Key.Details.getKeyValue(), getDetails());
      json.put(Key.Email.getKeyValue(), getEmail());
      json.put(Key.IsDeleted.getKeyValue(), isDeleted());
      json.put(Key.KHEntityName.getKeyValue(), getKHEntityName());
      json.put(Key.Phone.getKeyValue(), getPhone());
      json.put(Key.Name.getKeyValue(), getName());
      json.put(Key.SortOrder.getKeyValue(), getSortOrder());
      json.put(Key.TimeCreated.getKeyValue(), getTimeCreated());
      json.put(Key.TimeChanged.getKeyValue(), getTimeChanged());
      json.put(Key.Website.getKeyValue(), getWebsite());
      json.put(Key.App.getKeyValue(), getApp());
    }
    catch (JSONException exp)
    {
      // Any JSONException discards the partly built object, so callers get null rather than a
      // partial copy and must check for it.
      json = null;
    }
    return json;
  }
}
