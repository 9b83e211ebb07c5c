/*
 * Lists the sort orders a user can pick, each tied to a string resource for its label.
 * getArrayList returns the labels in declaration order, DISTANCE then PRICE, so a list position
 * maps back to values()[position].
 */
package com.peldalio.fuelbookshared.model;

import android.content.res.Resources;

import com.peldalio.fuelbookshared.R;

import java.util.ArrayList;

public enum TMWLSortType {
    DISTANCE(R.string.sort_by_distance),
    PRICE(R.string.sort_by_price)
    ;

    int id;
    TMWLSortType(int aId) {
        id = aId;
    }

    /**
     * Resolves the label through the given Resources, so the text follows the device's language.
     */
    public String getName(Resources resources) {
        return resources.getString(id);
    }

    public static ArrayList<String> getArrayList(Resources resources) {
        ArrayList<String> list = new ArrayList<>();
        TMWLSortType[] array = TMWLSortType.values();

        for(TMWLSortType sortType : array) {
            list.add(sortType.getName(resources));
        }
        return list;
    }

    /**
     * Returns the constant name, not the localized label; use getName for display.
     */
    @Override
    public String toString() {
        return this.name();
    }
}
