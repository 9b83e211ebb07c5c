package com.peldalio.fuelbookshared.model;

import android.content.res.Resources;

import com.peldalio.fuelbookshared.R;

import java.util.ArrayList;

/**
 * Sort choices for a result list: price, distance, or price less IFTA. Each constant holds a
 * string resource id for its label. The order is fixed, because callers map a spinner or menu
 * position to the constant with that ordinal (PRICE is 0, DISTANCE 1, IFTA 2).
 */
public enum TMSortType
{
    PRICE(R.string.sort_by_price),
    DISTANCE(R.string.sort_by_distance),
    IFTA(R.string.sort_by_less_ifta)
    ;

    /**
     * A string resource id, set once in the constructor and read only by getArrayList.
     */
    int id;

    TMSortType(int aId)
    {
        id = aId;
    }

    /**
     * Labels come back in declaration order, so index i matches values()[i].
     */
    public static ArrayList<String> getArrayList(Resources resources)
    {
        ArrayList<String> list = new ArrayList<>();

        for (TMSortType sortType : TMSortType.values())
        {
            // Resolved on each call, so the labels follow the resources passed in; an id with no
            // string there throws.
            list.add(resources.getString(sortType.id));
        }
        return list;
    }
}
