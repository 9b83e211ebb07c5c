/*
 * Lists services with a checkmark showing whether a given location offers each one, and lets taps
 * toggle the mark when editing is allowed. Two maps keyed by service hold the starting state from
 * location.hasThisService and the current state. viewPressed changes only the current map,
 * isChanged compares the two, and getCurrentValues hands the live current map to the caller.
 */
package com.peldalio.fuelbookmanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalio.fuelbookmanager.R;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMService;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceAdapter extends BaseAdapter {

	private ArrayList<TMService> _services;
	/**
	 * HashMap keys rely on TMService equality; getCount uses this map's size, so two equal
	 * services in the list count once.
	 */
	private HashMap<TMService, Boolean> _initialValues;
	private HashMap<TMService, Boolean> _currentValues;
	private boolean _canEdit = false;

	private Context _context;
	/**
	 * Drawable resource ids, set once in the constructor.
	 */
	private final int CHECK_ON;
	private final int CHECK_OFF;

	public ServiceAdapter(Context context, TMLocation location,
			ArrayList<TMService> services, boolean canEdit) {
		_context = context;
		_canEdit = canEdit;
		CHECK_ON = R.drawable.checkmark_on;
		CHECK_OFF = R.drawable.checkmark_off;

		_services = services;

		_initialValues = new HashMap<TMService, Boolean>();
		_currentValues = new HashMap<TMService, Boolean>();

		// Both maps start equal, so isChanged is false until a toggle.
		for (TMService service : _services) {
			boolean hasService = location.hasThisService(service);
			_initialValues.put(service, hasService);
			_currentValues.put(service, hasService);
		}
	}

	@Override
	public int getCount() {
		return _initialValues.size();
	}

	@Override
	public Object getItem(int position) {
		return _services.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class Holder {
		private ImageView _checkBox;
		private TextView _name;
	}

	/**
	 * Called with the tapped row's view and position; it does nothing when editing is off or the
	 * view has no Holder, and it updates the image directly without notifyDataSetChanged.
	 */
	public void viewPressed(View view, int position) {
		if (_canEdit) {
			Holder holder = (Holder) view.getTag();
			if (holder != null) {

				TMService selectedService = _services.get(position);

				// Unboxing needs an entry, which the constructor adds for every service in the
				// list.
				boolean selected = _currentValues.get(selectedService);
				if (selected) {
					_currentValues.put(selectedService, false);
					holder._checkBox.setImageResource(CHECK_OFF);
				} else {
					_currentValues.put(selectedService, true);
					holder._checkBox.setImageResource(CHECK_ON);
				}

			}
		}
	}

	public boolean isChanged() {

		boolean result = false;
		// Compare initial with current.
		for (TMService service : _services) {
			// Comparing with != works here because the autoboxed values come from Boolean.valueOf,
			// which returns the shared TRUE and FALSE instances.
			if (_initialValues.get(service) != _currentValues.get(service)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the live map, not a copy, so later toggles change what the caller holds.
	 */
	public HashMap<TMService, Boolean> getCurrentValues() {
		return _currentValues;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {

		// Populate the view with a new cell if needed.
		if (contentView == null) {

			contentView = LayoutInflater.from(_context).inflate(
					R.layout.service_cell, parent, false);

			Holder holder = new Holder();

			// Populate the holder using the view.
			holder._name = (TextView) contentView
					.findViewById(R.id.service_name);
			holder._checkBox = (ImageView) contentView
					.findViewById(R.id.service_check);

			contentView.setTag(holder);

		}

		// Describe details of cell using holder and current item.
		Holder holder = (Holder) contentView.getTag();

		TMService service = _services.get(position);

		holder._name.setText(service.getName());

		// Read from the current map, so recycled rows still show earlier toggles.
		boolean selected = _currentValues.get(service);

		if (selected) {
			holder._checkBox.setImageResource(CHECK_ON);
		} else {
			holder._checkBox.setImageResource(CHECK_OFF);
		}

		return contentView;
	}
}
