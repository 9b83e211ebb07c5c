/*
 * Wraps a card form record, which can be built from a JSONObject or from JSON text, and reads each
 * field through the JSON names in the private Key enum. getJson rebuilds an object holding the
 * same eight keys from the getters. The completion flag is read with no fallback argument, unlike
 * the flags in the other models.
 */
package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TMCardForm extends KHRootObject
{
    private enum Key
    {
          Email ("email")
        , Company ("company")
        , CountForVehicles ("countForVehicles")
        , FirstName ("firstName")
        , LastName ("lastName")
        , IsCompleted ("isCompleted")
        , Phone ("phone")
        , StateProvince ("stateProvince")
        ;

        private String _value;

        private Key(String value)
        {
            _value = value;
        }

        public String getKeyValue()
        {
            return _value;
        }
    }

    public TMCardForm(JSONObject json)
    {
        super(json);
    }

    /**
     * The raw text goes straight to the base constructor; after that the getters work the same way
     * as with the JSONObject constructor.
     */
    public TMCardForm(String json)
    {
        super(json);
    }

    @Override
    public String getModelName()
    {
        return TMCardForm.class.getSimpleName();
    }

    public String getFirstName()
    {
        return this.stringValueForKey(Key.FirstName.getKeyValue());
    }

    public String getLastName()
    {
        return this.stringValueForKey(Key.LastName.getKeyValue());
    }

    public String getEmail()
    {
        return this.stringValueForKey(Key.Email.getKeyValue());
    }

    public String getCompany()
    {
        return this.stringValueForKey(Key.Company.getKeyValue());
    }

    public int getCountForVehicles()
    {
        // Read as an int, and getJson writes it back as a JSON number.
        return this.intValueForKey(Key.CountForVehicles.getKeyValue());
    }

    public boolean isCompleted()
    {
        // No fallback value is passed here, so what an absent isCompleted entry gives depends on
        // the base class.
        return this.booleanValueForKey(Key.IsCompleted.getKeyValue());
    }

    public String getPhone()
    {
        return this.stringValueForKey(Key.Phone.getKeyValue());
    }

    public String getStateProvince()
    {
        return this.stringValueForKey(Key.StateProvince.getKeyValue());
    }

    /**
     * Every field, countForVehicles included, is written here, so a round trip through getJson keeps it.
     */
    public JSONObject getJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put(Key.FirstName.getKeyValue(), this.getFirstName());
            json.put(Key.Email.getKeyValue(), this.getEmail());
            json.put(Key.LastName.getKeyValue(), this.getLastName());
            json.put(Key.Company.getKeyValue(), this.getCompany());
            json.put(Key.CountForVehicles.getKeyValue(), this.getCountForVehicles());
            json.put(Key.IsCompleted.getKeyValue(), this.isCompleted());
            json.put(Key.Phone.getKeyValue(), this.getPhone());
            json.put(Key.StateProvince.getKeyValue(), this.getStateProvince());
        }
        catch (JSONException e)
        {
            // A failed put throws away the partial object, so callers must be ready for null.
            json = null;
        }
        return json;
    }
}
