/*
 * Feeds service-location rows to a list in the order that the result fragment returns them by
 * distance. Binding is delegated to a TMServiceLocationListItemViewHolder. The holder gets the
 * fragment's current location, the click handler and a phone number for display.
 */
package com.peldalio.fuelbook.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.ServiceLocationsResultFragment;
import com.peldalio.fuelbook.fragment.TMServiceLocationListItemViewHolder;
import com.peldalio.fuelbookshared.model.TMServiceLocation;
import com.google.android.gms.maps.model.LatLng;

public class ServiceLocationAdapter extends ArrayAdapter<TMServiceLocation> {

    private TMServiceLocationListItemViewHolder.ServiceLocationListItemHandler handler;
    private LatLng startPoint;
    private String goodyearPhoneNumber;

    public ServiceLocationAdapter(ServiceLocationsResultFragment context, String goodyearPhoneNumber) {
        // The -1 resource id is never used for inflation, because getView inflates
        // service_location_list_item itself.
        super(context.getContext(), -1, context.getServiceLocationsOrderedByDistance());
        this.startPoint = context.getCurrentLocation();
        this.goodyearPhoneNumber = goodyearPhoneNumber;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TMServiceLocationListItemViewHolder viewHolder;

        if(convertView == null) {
            final View view = LayoutInflater.from(getContext()).inflate(R.layout.service_location_list_item, parent, false);
            // The handler is passed in only when the holder is created, so setHandler must be
            // called before rows are first built; holders that already exist keep the handler they
            // were given.
            viewHolder = new TMServiceLocationListItemViewHolder(view, startPoint, handler);
            view.setTag(viewHolder);
            convertView = view;
        }
        else {
            viewHolder = (TMServiceLocationListItemViewHolder) convertView.getTag();
        }

        // Every bind hands the item, the phone number and a false flag to the holder, which fills
        // the row's views.
        viewHolder.toViews(getContext(), getItem(position), goodyearPhoneNumber, false);

        return convertView;
    }

    public void setHandler(TMServiceLocationListItemViewHolder.ServiceLocationListItemHandler handler){
        this.handler = handler;
    }

}
