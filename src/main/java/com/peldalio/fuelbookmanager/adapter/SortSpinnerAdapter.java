/*
 * Feeds sort option strings to a spinner: the closed view uses the layout and text view ids passed
 * to ArrayAdapter, while each dropdown row is inflated from a third layout with its text set in a
 * CheckedTextView.
 */
package com.peldalio.fuelbookmanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.peldalio.fuelbookmanager.R;

import java.util.ArrayList;
import java.util.List;

public class SortSpinnerAdapter extends ArrayAdapter<Object> {

    Context _context;
    ArrayList<String> _sortTypes;
    int _dropdownViewId;

    @SuppressWarnings("unchecked")
    public SortSpinnerAdapter (Context context, int viewId1, int viewId2, int viewId3, List sortTypes) {
        super(context, viewId1, viewId2, (List<Object>) sortTypes);

        _context = context;
        _dropdownViewId = viewId3;
        _sortTypes = (ArrayList<String>) sortTypes;

    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent){

        // In the item of the spinner..
        LayoutInflater inflater = LayoutInflater.from(_context);

        // Inflate the item using the dropdown view layout id defined above.
        view = inflater.inflate(_dropdownViewId, parent, false);

        CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.spinner_dropdown_text);

        checkedTextView.setText((CharSequence) _sortTypes.get(position));

        return view;
    }


}
