/*
 * Wraps one chain record's JSON and reads its id, type, name and map pin icon URL through the JSON
 * names in the private Key enum. equals and hashCode both use only the id, so chains with the same
 * id collapse together in hash-based sets and maps. toString shows the name.
 */
package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONObject;

public class TMChain extends KHRootObject
{
    private enum Key
    {
          Id ("id")
        , Type ("type")
        , Name ("name")
        , URLForMapPin ("stringURLForMapPinIcon")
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

    public TMChain(JSONObject json)
    {
        super(json);
    }

    @Override
    public String getModelName()
    {
        return TMChain.class.getSimpleName();
    }

    public long getId()
    {
        return this.longValueForKey(Key.Id.getKeyValue());
    }

    public String getType()
    {
        return this.stringValueForKey(Key.Type.getKeyValue());
    }

    public String getName()
    {
        return this.stringValueForKey(Key.Name.getKeyValue());
    }

    public String getURLForMapPin()
    {
        return this.stringValueForKey(Key.URLForMapPin.getKeyValue());
    }

    @Override
    public boolean equals(Object o)
    {
        boolean equal = false;
        if (o != null && o instanceof TMChain)
        {
            TMChain chain = (TMChain)o;
            equal = (this.getId() == chain.getId());
        }
        return equal;
    }

    @Override
    public int hashCode()
    {
        long id = this.getId();
        // The high and low 32 bits are folded together: id 5 hashes to 5, and id 4294967297 (both
        // halves equal to 1) hashes to 0.
        return (int)(id ^ (id >>> 32));
    }

    @Override
    public String toString()
    {
        return this.getName();
    }
}
