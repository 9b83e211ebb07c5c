package com.peldalio.fuelbook.fragment;

import android.app.Activity;
import android.content.Context;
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

/**
 * The location model travels as a JSON string in the arguments, so the fragment can be recreated
 * from its Bundle alone.
 */
@SuppressWarnings("unused")
public class TMServiceLocationViewFragment extends Fragment
{
	// Parameter keys.
	private static final String START_LAT = "startingLatitude";
	private static final String START_LONG = "startingLongitude";
	private static final String SERVICE_LOCATION_JSON = "serviceLocationJson";
	private static final String GOODYEAR_PHONE_NUMBER = "goodyearPhoneNumber";
	
	private LatLng startPoint = null;
	private TMServiceLocation serviceLocation = null;
	private TMServiceLocationListItemViewHolder.ServiceLocationListItemHandler handler;

	public static TMServiceLocationViewFragment newInstance(LatLng startPoint, TMServiceLocation serviceLocation, String goodyearPhoneNumber)
	{
		TMServiceLocationViewFragment fragment = new TMServiceLocationViewFragment();
        
        Gson gson = new GsonBuilder().create();
        Bundle args = new Bundle();
        // Without a start point the coordinate keys are left out, and onCreateView then keeps
        // startPoint null.
        if (startPoint != null) {
		    args.putDouble(START_LAT, startPoint.latitude);
		    args.putDouble(START_LONG, startPoint.longitude);
        }
	    args.putString(SERVICE_LOCATION_JSON, gson.toJson(serviceLocation));
	    args.putString(GOODYEAR_PHONE_NUMBER, goodyearPhoneNumber);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Create and get our view.
		View serviceLocationFragmentView = inflater.inflate(R.layout.fragment_tm_service_location_view, container, false);

        // Check for a starting point.  If there is none, the start point stays null.
        if (getArguments().getDouble(START_LAT, -1) != -1 && getArguments().getDouble(START_LONG, -1) != -1)
		    this.startPoint = new LatLng(getArguments().getDouble(START_LAT, -1), getArguments().getDouble(START_LONG, -1));

		// Get the Service Location object we are supposed to view.
        Gson gson = new GsonBuilder().create();
		// A null location serializes to "null" and comes back as null; toViews then leaves the
		// view as inflated.
		this.serviceLocation = gson.fromJson(getArguments().getString(SERVICE_LOCATION_JSON), TMServiceLocation.class);

		// Get the root view of the service location fragment.  This is where this view handler derives its views from.
		View serviceLocationView = serviceLocationFragmentView.findViewById(R.id.service_location_card);
		
		// Create our view handler and supply it with our view and the starting location (if available).
		TMServiceLocationListItemViewHolder viewHandler = new TMServiceLocationListItemViewHolder(serviceLocationView, this.startPoint, this.handler);

		// Now bind the service location model object to the view handler.
		viewHandler.toViews(this.getActivity(), this.serviceLocation, getArguments().getString(GOODYEAR_PHONE_NUMBER), false);
				
		return serviceLocationFragmentView;
	}

	/**
	 * This replaces any handler that onAttach took from the activity only if it is called after
	 * attach.
	 */
	public void setHandler(TMServiceLocationListItemViewHolder.ServiceLocationListItemHandler handler)
	{
		this.handler = handler;
	}

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // If the activity we're attached to is a handler, use it as our handler.
        if (context instanceof Activity && context instanceof TMServiceLocationListItemViewHolder.ServiceLocationListItemHandler)
            this.handler = (TMServiceLocationListItemViewHolder.ServiceLocationListItemHandler)context;
    }
}
