/*
 * Wraps a configuration JSON object and reads a single phone number field from it through the JSON
 * names in the private Key enum.
 */
package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONObject;

public class TMConfiguration extends KHRootObject
{
    public TMConfiguration(JSONObject object)
    {
        super(object);
    }

    public String getGoodyearPhoneNumber()
    {
        return this.stringValueForKey(Key.GoodyearPhoneNumber.getKeyValue());
    }

    @Override
    public String getModelName()
    {
        // A literal equal to the simple class name, so renaming the class would leave this result
        // unchanged.
        return "TMConfiguration";
    }

    private enum Key
    {
          Id ("id")
        , GoodyearPhoneNumber ("goodyearPhoneNumber")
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
}
