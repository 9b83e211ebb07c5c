/*
 * Binds a list of TMLocation objects to list rows that show each location's name and a "city,
 * state" line. Inflated rows are reused, and each keeps its two TextViews in a Holder stored as
 * the view's tag.
 */
package com.peldalio.fuelbookmanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldalio.fuelbookmanager.R;
import com.peldalio.fuelbookshared.model.TMLocation;

import java.util.ArrayList;

/**
 * Represents the list of locations that can be used to land on a single
 * location.
 */
public class LocationAdapter extends BaseAdapter {

	private ArrayList<TMLocation> _locations;
	private Context _context;

	public LocationAdapter(Context context, ArrayList<TMLocation> locations) {
		_context = context;
		// Kept by reference, so the list's changes show only after notifyDataSetChanged is called
		// on this adapter.
		_locations = locations;
	}

	@Override
	public int getCount() {
		return _locations.size();
	}

	@Override
	public Object getItem(int position) {
		return _locations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, not an id of the location.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		Holder holder = null;

		// A Holder is built only when a row is inflated; recycled rows get theirs back from the
		// tag.
		if (view == null) {

			view = LayoutInflater.from(_context).inflate(R.layout.named_adapter_cell, viewGroup, false);

			holder = new Holder();
			holder.title = (TextView) view.findViewById(R.id.cell_title);
			holder.cityState = (TextView) view.findViewById(R.id.cell_city_state);

			view.setTag(holder);

		}

		else {
			holder = (Holder) view.getTag();
		}


		TMLocation tmLocation = _locations.get(position);

		holder.title.setText(tmLocation.getName());

		// String concatenation turns a null city or state into the text "null".
		String cityStateText = tmLocation.getCity() + ", " + tmLocation.getState();
		holder.cityState.setText(cityStateText);

		return view;

	}

	private class Holder {
		public TextView cityState;
		public TextView title;
	}

}
