/*
 * Binds TMPrice entries to list rows showing the location's name, address, city and state,
 * distance, last update date and price. The date's text colour comes from getColorForDate on the
 * price. sortByPrice and sortByDistance reorder the list in place with TMPrice's comparators and
 * redraw it. Inflated rows are reused through a Holder kept in the view's tag.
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
import com.peldalio.fuelbookshared.model.TMPrice;

import java.util.ArrayList;
import java.util.Collections;

import net.midario.khtoolbox.foundation.KHMath;

/**
 * Shows a list of fuel stops with their name, location and top price.
 * 
 */
public class MarketWatchAdapter extends BaseAdapter {

	/**
	 * Precision argument passed to KHMath.doubleToString when formatting the price label.
	 */
	private static final int DECIMAL_PRECISION = 3;

	ArrayList<TMPrice> _fuelstops;
	Context _context;

	public MarketWatchAdapter(Context context, ArrayList<TMPrice> all_fuelstops) {
		_fuelstops = all_fuelstops;
		_context = context;
	}

	/**
	 * Sorts the list given to the constructor in place, so the caller's list takes the new order
	 * too; notifyDataSetChanged then redraws the visible rows.
	 */
	public void sortByPrice(){
		Collections.sort(_fuelstops, TMPrice.FUEL_RATE_SORT);
		notifyDataSetChanged();
	}
	
	public void sortByDistance(){
		Collections.sort(_fuelstops, TMPrice.DISTANCE_SORT);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return _fuelstops.size();
	}

	@Override
	public TMPrice getItem(int position) {
		return _fuelstops.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, so it changes after either sort.
		return position;
	}

	class Holder {
		TextView _address;
		TextView _cityState;
		TextView _date;
		TextView _distance;
		TextView _name;
		TextView _price;
	}

	@Override
	public View getView(int position, View contextView, ViewGroup vg) {

		// If we don't have a convertible view to recycle, inflate a new one.
		if (contextView == null) {
			contextView = LayoutInflater.from(_context).inflate(
					R.layout.market_watch_cell, vg, false);
			
			Holder holder = new Holder();

			//map cell_views to the holder
			holder._address = (TextView) contextView
					.findViewById(R.id.highwayInfo);
			holder._cityState = (TextView) contextView
					.findViewById(R.id.cityAndState);
			holder._date = (TextView) contextView.findViewById(R.id.last_update);
			holder._distance = (TextView) contextView
					.findViewById(R.id.distance_label);
			holder._name = (TextView) contextView.findViewById(R.id.chain_name);
			holder._price = (TextView) contextView
					.findViewById(R.id.top_price_label);

			contextView.setTag(holder);
		}

		// Convert a recycled view to an existing holder and draw from there.
		Holder holder = (Holder) contextView.getTag();

		TMPrice job = getItem(position);

		// Each price carries its location; name, address, city, state and distance all come from
		// it.
		TMLocation location = job.getFuelPriceLocation();

		double jobPrice = job.getFuelPriceAmount();

		// Populate holder
		holder._address.setText(location.getAddress());
		holder._cityState.setText(location.getCity() + ", "
				+ location.getState());
		holder._date.setText(job.getStringDateForLastFuelPriceUpdate(false));
		holder._date.setTextColor(job.getColorForDate());
		// The distance text is wrapped in parentheses, e.g. "(" + text + ")".
		holder._distance.setText("(" + location.distanceAsString() + ")");
		holder._name.setText(location.getName());
		// The price is shown with a "$" prefix before the formatted amount.
		holder._price.setText("$" + KHMath.doubleToString(jobPrice, DECIMAL_PRECISION));

		return contextView;

	}

}
