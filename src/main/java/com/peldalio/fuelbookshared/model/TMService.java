package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONObject;

/**
 * A service or amenity a location can offer, as listed by the server's service catalogue. Its key
 * is the name of the TMLocation boolean field that tells whether a location has the service, for
 * example "hasShowers".
 */
public class TMService extends KHRootObject implements Comparable<TMService>
{
    /**
     * The groups services are edited in. A service is of the type whose name matches its
     * category, ignoring case, so the category "Truck" is of type TRUCK.
     */
    public enum ServiceType
    {
          GENERAL
        , TRUCK
        , FOOD
        ;
    }

    private enum Key
    {
          /**
           * These strings are the server's JSON field names.
           */
          ServiceKey ("key")
        , Name ("name")
        , ServiceCategory ("serviceCategory")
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

    public TMService(JSONObject json)
    {
        super(json);
    }

    @Override
    public String getModelName()
    {
        return TMService.class.getSimpleName();
    }

    /**
     * The TMLocation field name for this service; it is also the name sent in search headers and
     * in service updates.
     */
    public String getKey()
    {
        return this.stringValueForKey(Key.ServiceKey.getKeyValue());
    }

    public String getName()
    {
        return this.stringValueForKey(Key.Name.getKeyValue());
    }

    /**
     * The category name shown as a section title, for example "Truck".
     */
    public String getServiceCategory()
    {
        return this.stringValueForKey(Key.ServiceCategory.getKeyValue());
    }

    public boolean isServiceOfType(ServiceType type)
    {
        // A category matching none of the types belongs to no type.
        return type.name().equalsIgnoreCase(this.getServiceCategory());
    }

    /**
     * Orders by category, then by name, so that the services of one category stay together in a
     * sorted list.
     */
    @Override
    public int compareTo(TMService service)
    {
        // String.compareTo is case-sensitive, so "Truck" sorts before "food": uppercase letters
        // come before lowercase.
        int result = this.getServiceCategory().compareTo(service.getServiceCategory());
        if (result == 0)
        {
            result = this.getName().compareTo(service.getName());
        }
        return result;
    }

    /**
     * Equality uses the key alone, so a service rebuilt from a copy of its JSON equals the
     * original.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean equal = false;
        if (o != null && o instanceof TMService)
        {
            TMService service = (TMService)o;
            equal = this.getKey().equals(service.getKey());
        }
        return equal;
    }

    /**
     * Matches equals, since services are used as HashMap keys.
     */
    @Override
    public int hashCode()
    {
        // Uses the key, as equals does. Change the two together, or HashMap lookups will fail.
        return this.getKey().hashCode();
    }

    @Override
    public String toString()
    {
        // toString returns the name, so a list of services prints as their names.
        return this.getName();
    }
}
