/*
 * Shows the details of one service location as a standalone fragment, reusing the list item layout
 * and TMServiceLocationListItemViewHolder. newInstance packs the optional starting point, the
 * location as Gson JSON and the phone number into arguments, and onCreateView unpacks them and has
 * the view holder fill the views. The handler must be set through setHandler before the view is
 * created, because it reaches the view holder only then.
 */
package com.peldalio.fuelbook.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.model.TMServiceLocation;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ServiceLocationMoreFragment extends Fragment {
    private static final String START_LAT = "startingLatitude";
    private static final String START_LONG = "startingLongitude";
    private static final String GOODYEAR_PHONE_NUMBER = "goodyearPhoneNumber";
    private static final String SERVICE_LOCATION_JSON = "serviceLocationJson";
    private LatLng startPoint = null;
    private TMServiceLocation serviceLocation = null;
    private TMServiceLocationListItemViewHolder.ServiceLocationListItemHandler handler;

    public static ServiceLocationMoreFragment newInstance(LatLng startLocation, TMServiceLocation serviceLocation, String goodyearPhoneNumber) {
        ServiceLocationMoreFragment toRet = new ServiceLocationMoreFragment();
        Gson gson = new GsonBuilder().create();
        Bundle args = new Bundle();
        if (startLocation != null) {
            args.putDouble(START_LAT, startLocation.latitude);
            args.putDouble(START_LONG, startLocation.longitude);
        }
        args.putString(SERVICE_LOCATION_JSON, gson.toJson(serviceLocation));
        args.putString(GOODYEAR_PHONE_NUMBER, goodyearPhoneNumber);
        toRet.setArguments(args);
        return toRet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View toRet = inflater.inflate(R.layout.service_location_list_item, container, false);
        // -1 is the default for a missing coordinate, so the start point stays null when
        // newInstance got no location. A stored latitude or longitude of exactly -1 is also read
        // as missing; for example, latitude 40.1 with longitude -1 gives no start point.
        if (getArguments().getDouble(START_LAT, -1) != -1 && getArguments().getDouble(START_LONG, -1) != -1)
            startPoint = new LatLng(getArguments().getDouble(START_LAT, -1), getArguments().getDouble(START_LONG, -1));

        Gson gson = new GsonBuilder().create();
        // Serialising the location to JSON lets it travel in the arguments Bundle, and the view
        // holder receives this rebuilt copy.
        serviceLocation = gson.fromJson(getArguments().getString(SERVICE_LOCATION_JSON), TMServiceLocation.class);

        TMServiceLocationListItemViewHolder locationViewHolder = new TMServiceLocationListItemViewHolder(toRet, startPoint, this.handler);
        locationViewHolder.toViews(getActivity(), serviceLocation, getArguments().getString(GOODYEAR_PHONE_NUMBER),true);
        return toRet;
    }

    public void setHandler(TMServiceLocationListItemViewHolder.ServiceLocationListItemHandler handler) {
        this.handler = handler;
    }
}
