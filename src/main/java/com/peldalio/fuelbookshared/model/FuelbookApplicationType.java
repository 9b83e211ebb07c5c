/*
 * Three application kinds, each carrying a fixed header string that getHeaderValue hands back
 * unchanged.
 */
package com.peldalio.fuelbookshared.model;

/**
 * Type of Fuelbook application
 */
public enum FuelbookApplicationType
{
       NORMAL("fuelbook")
     , QUICK("quickfuel")
     , MANAGER("fuelbook manager")
     ;

    private final String _headerValue;

    private FuelbookApplicationType(final String headerValue) {
        _headerValue = headerValue;
    }

    public String getHeaderValue() {
        return _headerValue;
    }
}
