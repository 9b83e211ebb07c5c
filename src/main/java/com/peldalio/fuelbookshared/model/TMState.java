package com.peldalio.fuelbookshared.model;

import com.peldalio.fuelbookshared.controller.StateController;

/**
 * A US state or Canadian province. States sort by name, but equality needs both abbreviation and
 * country to match.
 */
public class TMState implements Comparable<TMState>
{
    private String _name;
    private String _abbreviation;
    /**
     * Two states with the same abbreviation but a different type are not equal.
     */
    private StateController.StateType _type;

    public TMState(String name, String abbreviation, StateController.StateType type)
    {
        _name = name;
        _abbreviation = abbreviation;
        _type = type;
    }

    public String getName()
    {
        return _name;
    }

    /**
     * The abbreviation, such as "TX"; it is what the search headers send. (The method name keeps
     * the spelling its callers use.)
     */
    public String getAbbrevitation()
    {
        return _abbreviation;
    }

    public boolean isUs()
    {
        return _type == StateController.StateType.US;
    }

    public boolean isCanada()
    {
        return _type == StateController.StateType.CANADA;
    }

    @Override
    public int compareTo(TMState state)
    {
        // Throws if either name is null.
        return this.getName().compareTo(state.getName());
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        // instanceof is already false for null, so the null test adds nothing.
        if (obj != null && obj instanceof TMState)
        {
            TMState s = (TMState)obj;
            // _abbreviation must not be null here, or this line throws.
            if (_abbreviation.equals(s.getAbbrevitation()) && _type == s._type)
                result = true;
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields equals compares, so equal states hash alike. The name is
        // left out even though it decides the sort order.
        int result = _abbreviation != null ? _abbreviation.hashCode() : 0;
        result = 31 * result + (_type != null ? _type.hashCode() : 0);
        return result;
    }

    /**
     * Returns the abbreviation, so a list of states prints as "[TX, OK]".
     */
    @Override
    public String toString()
    {
        // Null when the state was built with a null abbreviation.
        return _abbreviation;
    }
}
