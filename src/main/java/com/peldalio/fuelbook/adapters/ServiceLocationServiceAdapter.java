/*
 * A plain ArrayAdapter of strings that passes its context, layout, text view id and list straight
 * to the superclass.
 */
package com.peldalio.fuelbook.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class ServiceLocationServiceAdapter extends ArrayAdapter<String> {


    public ServiceLocationServiceAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
