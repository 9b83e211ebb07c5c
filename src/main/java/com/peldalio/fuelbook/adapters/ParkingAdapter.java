/*
 * Backs a list of parking locations: each row shows the location's parking indicator image, name,
 * distance, last parking update, lot size, fullness, city and state, and address. Rows reuse their
 * inflated views through a Holder kept in each view's tag. Clicks are handed to the
 * ParkingAdapterListener supplied at construction. A row click reports the whole location. The
 * update button reports only the location's id, and it is offered only when the location's parking
 * is not limited to management updates.
 */
package com.peldalio.fuelbook.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMPrice;

import java.util.ArrayList;

public class ParkingAdapter extends BaseAdapter {

    /**
     * The adapter keeps a reference to the list it was given, so getCount and getItem read the
     * caller's list directly.
     */
    private ArrayList<TMLocation> _parkingLocations;
    private Activity _activity;
    private ParkingAdapterListener listener;
    public ParkingAdapter(Activity activity, ArrayList<TMLocation> parkingLocations, ParkingAdapterListener listener) {
        super();
        _activity = activity;
        _parkingLocations = parkingLocations;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return _parkingLocations.size();
    }

    @Override
    public Object getItem(int position) {
        return _parkingLocations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;
        // Only a fresh view inflates parking_cell and runs the findViewById lookups; the Holder is
        // stored as the view's tag so a recycled view skips both steps.
        if (convertView == null) {
            convertView = _activity.getLayoutInflater().inflate(R.layout.parking_cell, parent, false);
            holder = new Holder();

            holder.fullCell = (RelativeLayout) convertView.findViewById(R.id.full_parking_cell);
            holder.drilldownRegular = (ImageView) convertView.findViewById(R.id.dollar_drilldown);
            holder.drilldownSpecial = (ImageView) convertView.findViewById(R.id.special_drilldown);

            holder.location = (TextView) convertView.findViewById(R.id.cityAndState);
            holder.indicator = (ImageView) convertView.findViewById(R.id.colorIndicator);
            holder.name = (TextView) convertView.findViewById(R.id.chain_name);
            holder.distance = (TextView) convertView.findViewById(R.id.distanceToStop);

            holder.lastUpdate = (TextView) convertView.findViewById(R.id.last_update);
            holder.lotSize = (TextView) convertView.findViewById(R.id.lot_size);
            holder.highwayInfo = (TextView) convertView.findViewById(R.id.highwayInfo);

            holder.fullness = (TextView) convertView.findViewById(R.id.parking_fullness);
            holder.update = (Button) convertView.findViewById(R.id.update_parking);
            holder.reportedByTstop = convertView.findViewById(R.id.reported_by_tstop);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Each row's item is read as a TMPrice, and the location comes from it; the distance text
        // comes from the price rather than the location.
        TMPrice price = (TMPrice) getItem(position);
        TMLocation location = price.getFuelPriceLocation();
        holder.indicator.setImageResource(location.getImageResourceForParking());

        holder.name.setText("" + location.getName());
        holder.distance.setText("" + price.distanceAsString());

        // last update
        holder.lastUpdate.setText("" + location.getParkingDateFormattedString());

        // lot size
        holder.lotSize.setText("Lot size: " + location.getParkingSpotsAvailable());

        holder.fullness.setText(location.getTMParkingStatus().getDescription());
        holder.location.setText(location.getCity() + ", " + location.getState());
        holder.highwayInfo.setText(location.getAddress());

        // Each branch sets the visibility of both the button and the reported-by view, so a
        // recycled row never keeps the state of the row it last showed.
        if(location.isParkingUpdateByManagementOnly())
        {
            holder.update.setVisibility(View.INVISIBLE);
            holder.reportedByTstop.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.update.setVisibility(View.VISIBLE);
            holder.update.setFocusable(true);
            holder.update.setClickable(true);
            // The location id travels in the button's tag as a Long and is cast back in onClick,
            // then unboxed to the long that showUpdateParkingDetails takes.
            holder.update.setTag(new Long(location.getId()));
            holder.update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        Long locationID = (Long)v.getTag();
                        listener.showUpdateParkingDetails(locationID);
                    }
                }
            });
            holder.reportedByTstop.setVisibility(View.INVISIBLE);
        }

        holder.fullCell.setClickable(true);
        holder.fullCell.setFocusable(true);
        // The row position is stored as an Integer tag, and the click handler reads the item at
        // that position again when the click happens.
        holder.fullCell.setTag(position);
        // Locations with coupons get the orange background and the special drilldown icon; all
        // others get the blue background and the regular icon.
        if (!location.hasCoupons()) {
            holder.fullCell.setBackgroundResource(R.drawable.search_cell_blue);
            holder.drilldownRegular.setVisibility(View.VISIBLE);
            holder.drilldownSpecial.setVisibility(View.INVISIBLE);
        } else {
            holder.fullCell.setBackgroundResource(R.drawable.search_cell_orange);
            holder.drilldownRegular.setVisibility(View.INVISIBLE);
            holder.drilldownSpecial.setVisibility(View.VISIBLE);
        }
        holder.fullCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    Integer locationIndex = (Integer) v.getTag();
                    TMPrice price = (TMPrice) getItem(locationIndex.intValue());
                    TMLocation location = price.getFuelPriceLocation();
                    listener.showLocationDetails(location);
                }
            }
        });
        return convertView;
    }

    /**
     * Holds the row's child views after the first lookup, so binding only sets values and never
     * searches the view tree again.
     */
    class Holder {
        ImageView indicator;
        TextView name;
        TextView distance;
        TextView lastUpdate;
        TextView lotSize;
        TextView highwayInfo;
        TextView location;
        TextView fullness;
        ImageView drilldownRegular;
        ImageView drilldownSpecial;
        RelativeLayout fullCell;
        Button update;
        View reportedByTstop;
    }

    /**
     * The click callbacks fire only when a listener was supplied, since both handlers check it for
     * null first.
     */
    public interface ParkingAdapterListener {
        void showLocationDetails(TMLocation location);

        void showUpdateParkingDetails(long locationID);
    }
}
