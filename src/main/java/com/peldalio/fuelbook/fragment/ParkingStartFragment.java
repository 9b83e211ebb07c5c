/*
 * Entry screen for the parking search. Creating the view already asks the location listener for a
 * position, and a missing permission disables the search button. Tapping the button plays a sound
 * and pushes a new ParkingListFragment, which runs the actual search.
 */
package com.peldalio.fuelbook.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.utility.SoundHelper;

public class ParkingStartFragment extends AdFragment implements View.OnClickListener {

    private Button _search;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.parking_splash, container, false);

        bindAdUI(v);

        _search = v.findViewById(R.id.search_button);
        _search.setOnClickListener(this);

        if (locationAwareFragmentListener != null) {
            locationAwareFragmentListener.requestLocation();
        }

        return v;
    }

    @Override
    public void noLocationPermission() {
        // With the button disabled, onClick never fires, so the list fragment cannot be opened
        // without location permission.
        _search.setEnabled(false);
    }

    public void onResume() {
        super.onResume();

        ((FBBaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Parking");
    }

    public void onClick(View v) {
        // Only the search button is handled; clicks from any other view are ignored.
        if ( v.getId() == _search.getId()) {
            SoundHelper.playOrangeButton(getContext());

            // Without a listener the sound still plays, but no list screen is pushed.
            if (fragmentListener != null) {
                ParkingListFragment listFragment = new ParkingListFragment();
                fragmentListener.addFragment(listFragment);
            }
        }
    }
}
