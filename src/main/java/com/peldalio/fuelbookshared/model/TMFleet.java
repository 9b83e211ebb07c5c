/*
 * Wraps a fleet account's JSON record and exposes address, contact, carrier-registration and
 * bookkeeping fields through typed getters keyed by the private Key enum. Every getter does a
 * fresh lookup on each call; nothing is cached, and the class has no write-back method. The nested
 * discountProgram object is handed to TMDiscountProgram, which is how a fleet's pricing flags such
 * as hidePrices are reached.
 */
package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONObject;

public class TMFleet extends KHRootObject
{
  /**
   * Constant names mostly mirror their JSON keys, but a few differ: ContactPhoneName reads
   * contactPhoneMain, FleetId reads fleetID, UsDOTNumber reads usDotNumber, and
   * RentalIdentificationNumber is exposed through getRentalIdNumber. When matching server data,
   * check the string, not the constant name.
   */
  private enum Key
  {
    Id("id"),
    Type("type"),
    AddressCity("addressCity"),
    AddressLine1("addressLine1"),
    AddressLine2("addressLine2"),
    AddressLine3("addressLine3"),
    AddressPostalCode("addressPostalCode"),
    AddressStateAbbreviation("addressStateAbbreviation"),
    AddressStateName("addressStateName"),
    ContactEmail("contactEmail"),
    ContactFirstName("contactFirstName"),
    ContactLastName("contactLastName"),
    ContactMiddleName("contactMiddleName"),
    ContactPhoneDirect("contactPhoneDirect"),
    ContactPhoneName("contactPhoneMain"),
    ContactPhoneTollFree("contactPhoneTollFree"),
    ContactSalutation("contactSalutation"),
    ContactSuffix("contactSuffix"),
    ContactTitle("contactTitle"),
    CountryName("countryName"),
    CountyName("countyName"),
    CustomerNumberForTA("customerNumberForTA"),
    ExternalKey("externalKey"),
    Fips("fips"),
    FleetId("fleetID"),
    IsDeleted("isDeleted"),
    KHEntityName("khEntityName"),
    MotorCarrierNumber("motorCarrierNumber"),
    Name("name"),
    RentalIdentificationNumber("rentalIdentificationNumber"),
    StandardCarrierAlphaCode("standardCarrierAlphaCode"),
    TimeChanged("timeChanged"),
    TimeCreated("timeCreated"),
    UsDOTNumber("usDotNumber"),
    Website("website"),
    DiscountProgram("discountProgram");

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
  public TMFleet(JSONObject json)
  {
    super(json);
  }

  /********************  methods  ********************/
  @Override
  public String getModelName()
  {
    return TMFleet.class.getSimpleName();
  }

  public long getId()
  {
    // Numeric record id read as a long. It is distinct from getFleetId, which returns the fleetID
    // field as a string.
    return longValueForKey(Key.Id.getKeyValue());
  }

  public String getType()
  {
    return stringValueForKey(Key.Type.getKeyValue());
  }

  public String getAddressCity()
  {
    return stringValueForKey(Key.AddressCity.getKeyValue());
  }

  public String getAddressLine1()
  {
    return stringValueForKey(Key.AddressLine1.getKeyValue());
  }

  public String getAddressLine2()
  {
    return stringValueForKey(Key.AddressLine2.getKeyValue());
  }

  public String getAddressLine3()
  {
    return stringValueForKey(Key.AddressLine3.getKeyValue());
  }

  public String getAddressPostalCode()
  {
    return stringValueForKey(Key.AddressPostalCode.getKeyValue());
  }

  public String getAddressStateAbbreviation()
  {
    // The state is available both as an abbreviation and as a full name. Each is read from its own
    // key, and neither is derived from the other.
    return stringValueForKey(Key.AddressStateAbbreviation.getKeyValue());
  }

  public String getAddressStateName()
  {
    return stringValueForKey(Key.AddressStateName.getKeyValue());
  }

  /**
   * Contact getters read flat contact* keys on the fleet record itself, not a nested contact
   * object.
   */
  public String getContactEmail()
  {
    return stringValueForKey(Key.ContactEmail.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getContactFirstName()
  {
    return stringValueForKey(Key.ContactFirstName.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getContactLastName()
  {
    return stringValueForKey(Key.ContactLastName.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getContactMiddleName()
  {
    return stringValueForKey(Key.ContactMiddleName.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getContactPhoneDirect()
  {
    return stringValueForKey(Key.ContactPhoneDirect.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getContactPhoneName()
  {
    // Despite the method name, the value comes from the contactPhoneMain key.
    return stringValueForKey(Key.ContactPhoneName.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getContactPhoneTollFree()
  {
    return stringValueForKey(Key.ContactPhoneTollFree.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getContactSalutation()
  {
    return stringValueForKey(Key.ContactSalutation.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getContactSuffix()
  {
    return stringValueForKey(Key.ContactSuffix.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getContactTitle()
  {
    return stringValueForKey(Key.ContactTitle.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getCountryName()
  {
    return stringValueForKey(Key.CountryName.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getCountyName()
  {
    return stringValueForKey(Key.CountyName.getKeyValue());
  }

  public String getCustomerNumberForTA()
  {
    return stringValueForKey(Key.CustomerNumberForTA.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getExternalKey()
  {
    return stringValueForKey(Key.ExternalKey.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getFips()
  {
    return stringValueForKey(Key.Fips.getKeyValue());
  }

  public String getFleetId()
  {
    return stringValueForKey(Key.FleetId.getKeyValue());
  }

  @SuppressWarnings("unused")
  public boolean isDeleted()
  {
    // Boolean read of isDeleted. Nothing in this class filters deleted fleets out, so callers must
    // check it themselves.
    return booleanValueForKey(Key.IsDeleted.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getKHEntityName()
  {
    return stringValueForKey(Key.KHEntityName.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getMotorCarrierNumber()
  {
    return stringValueForKey(Key.MotorCarrierNumber.getKeyValue());
  }

  /**
   * Display name of the fleet from the name key. It is separate from the contact person's name
   * fields.
   */
  public String getName()
  {
    return stringValueForKey(Key.Name.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getRentalIdNumber()
  {
    // Shorter method name for the rentalIdentificationNumber field.
    return stringValueForKey(Key.RentalIdentificationNumber.getKeyValue());
  }

  @SuppressWarnings("unused")
  public String getStandardCarrierAlphaCode()
  {
    return stringValueForKey(Key.StandardCarrierAlphaCode.getKeyValue());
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

  @SuppressWarnings("unused")
  public String getUsDOTNumber()
  {
    // The key is usDotNumber, with lower-case "Dot".
    return stringValueForKey(Key.UsDOTNumber.getKeyValue());
  }

  public String getWebsite()
  {
    return stringValueForKey(Key.Website.getKeyValue());
  }

  public TMDiscountProgram getDiscountProgram()
  {
    // Builds a new TMDiscountProgram around the nested discountProgram object on every call, so
    // repeated calls allocate separate wrappers. Keep the result if you need it more than once.
    return new TMDiscountProgram(jsonObjectForKey(Key.DiscountProgram.getKeyValue()));
  }
}
