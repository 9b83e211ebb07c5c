/*
 * Shows parking locations near the device's current position as a list. Creating the view asks the
 * location listener for a position, and onLocationRetrieved stores it and runs ParkingWebservice.
 * That task searches in the background, then on the UI thread shows either a list backed by a new
 * ParkingAdapter, an error view, or a none-found view. The adapter and the count banner text stay
 * in fields, so a recreated view restores them without searching again. Taps in the adapter call
 * back here and push detail fragments through fragmentListener.
 */
package com.peldalio.fuelbook.fragment;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.ParkingAdapter;
import com.peldalio.fuelbookshared.controller.ParkingSearchController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMLocation;

import java.util.ArrayList;

public class ParkingListFragment extends AdFragment implements ParkingAdapter.ParkingAdapterListener {

    private TextView _locationCountLabel;
    private ListView _listview;
    private View _parkingError;
    private View _parkingNoneAvailable;
    private View _parkingProgressBar;
    private TextView noPrivileges;

    /**
     * Stays null until a search returns at least one location; a non-null value is what lets
     * onCreateView restore the list instead of searching again.
     */
    private ParkingAdapter adapter = null;
    /**
     * Copy of the banner text, needed because a recreated view has a new label that does not carry
     * the earlier count.
     */
    private CharSequence locationCountText;

    /**
     * Set by onLocationRetrieved before the search task starts; the task reads it, and it is
     * passed on to the location details screen.
     */
    private Location currentLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.parking_list, container, false);

        bindAdUI(v);

        _locationCountLabel = v.findViewById(R.id.results_banner);
        _listview = v.findViewById(R.id.parking_listview);

        _parkingError = v.findViewById(R.id.parking_search_error);
        _parkingNoneAvailable = v.findViewById(R.id.parking_no_spots);
        _parkingProgressBar = v.findViewById(R.id.parking_pbar);

        noPrivileges = v.findViewById(R.id.parking_search_no_privileges);

        ((FBBaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setHasOptionsMenu(true);

        // Restore case: the fragment instance kept its results, so the adapter and banner text go
        // back into the new views and no location request is made.
        if (adapter != null) {
            _listview.setAdapter(adapter);
            _locationCountLabel.setText(locationCountText);
            showOrHideViews(true, false, false, false, false);
        } else if (locationAwareFragmentListener != null) {
            // No results yet, so ask for a position; the search itself starts in
            // onLocationRetrieved. With no listener attached, nothing is requested and no state
            // view is chosen.
            locationAwareFragmentListener.requestLocation();
        }

        return v;
    }

    public void onResume() {
        super.onResume();
        ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Nearby Parking");
    }
    @Override
    public void noLocationPermission() {
        // Only the no-permission message stays visible; the list, error, none-found views and the
        // banner are hidden.
        showOrHideViews(false, false, false, false, true);
    }

    @Override
    public void onLocationRetrieved(Location location) {
        currentLocation = location;

        (new ParkingWebservice()).execute();
    }

    @Override
    public void showUpdateParkingDetails(long parkingLocationId) {
        // Without a listener the tap is ignored.
        if (fragmentListener != null) {
            ParkingDetailFragment parkingDetailFragment = ParkingDetailFragment.newInstance(parkingLocationId);
            fragmentListener.addFragment(parkingDetailFragment);
        }
    }

    @Override
    public void showLocationDetails(TMLocation locationModel) {
        if (fragmentListener != null) {
            FuelbookLocationDetailsFragment fragment = FuelbookLocationDetailsFragment.newInstance(locationModel.getId(),
                    false,
                    false,
                    currentLocation,
                    locationModel);

            fragmentListener.addFragment(fragment);
        }
    }

    /**
     * Inner, non-static task, so it can read currentLocation in the background and update this
     * fragment's views and fields when it finishes.
     */
    class ParkingWebservice extends AsyncTask<Void, Void, ArrayList<TMLocation>> {
        @Override
        protected ArrayList<TMLocation> doInBackground(Void... params) {
            if (currentLocation != null) {
                return ParkingSearchController.getLocations(
                        FuelbookApp.getSharedApplication(),
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude(),
                        FuelbookApplicationType.NORMAL);
            }
            else {
                // With no stored position there is nothing to search; onPostExecute treats this
                // null like a null search result and shows the error view.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<TMLocation> locations) {
            // So the fragment doesn't crash if the user switched out of it.
            if ( !isAdded() || isDetached() ) {
                // Returning here also leaves adapter null, so a later onCreateView requests a
                // location and searches again.
                return;
            }

            // null means no result list at all and shows the error view; an empty list instead
            // means the search ran and found nothing.
            if ( locations == null ) {
                showOrHideViews(false, false, true, false, false);
            }
            else if ( locations.size() == 0 ) {
                showOrHideViews(false, false, false, true, false);
            }
            else {
                // This fragment is the adapter's listener, so item taps come back to
                // showUpdateParkingDetails or showLocationDetails.
                adapter = new ParkingAdapter(getActivity(), locations, ParkingListFragment.this);

                _listview.setAdapter(adapter);
                showOrHideViews(true, false, false, false, false);

                int locationCount = locations.size();

                // The size is at least 1 here: 3 gives "3 Locations Found", and 1 gives "1
                // Location Found".
                if ( locationCount > 1 ) {
                    _locationCountLabel.setText(locationCount + " Locations Found");
                }
                else {
                    _locationCountLabel.setText(locationCount + " Location Found");
                }
                // Saved so that a recreated view shows the same banner.
                locationCountText = _locationCountLabel.getText();
            }
        }
    }

    /**
     * Each flag makes one view visible or hidden, so callers pass exactly the state to show. The
     * banner follows the list or progress flag. The no-permission view uses GONE instead of
     * INVISIBLE, so it takes no layout space when hidden.
     */
    private void showOrHideViews(boolean list, boolean progress, boolean error, boolean noneAvailable, boolean NoPermissions) {
        if ( list ) {
            _listview.setVisibility(View.VISIBLE);
        }
        else {
            _listview.setVisibility(View.INVISIBLE);
        }

        if ( progress ) {
            _parkingProgressBar.setVisibility(View.VISIBLE);
        }
        else {
            _parkingProgressBar.setVisibility(View.INVISIBLE);
        }

        if ( error ) {
            _parkingError.setVisibility(View.VISIBLE);
        }
        else {
            _parkingError.setVisibility(View.INVISIBLE);
        }

        if ( noneAvailable ) {
            _parkingNoneAvailable.setVisibility(View.VISIBLE);
        }
        else {
            _parkingNoneAvailable.setVisibility(View.INVISIBLE);
        }

        if ( list || progress ) {
            _locationCountLabel.setVisibility(View.VISIBLE);
        }
        else {
            _locationCountLabel.setVisibility(View.INVISIBLE);
        }

        if ( NoPermissions ) {
            noPrivileges.setVisibility(View.VISIBLE);
        }
        else {
            noPrivileges.setVisibility(View.GONE);
        }
    }
}
