/*
 * Lets a child fragment switch its master between map and list display.
 */
package com.peldalio.fuelbook.fragment;

public interface IMapListSwitchableMaster {
    void switchToMap();

    void switchToList();
}
