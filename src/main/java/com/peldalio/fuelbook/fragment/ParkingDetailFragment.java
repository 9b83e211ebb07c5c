/*
 * Shows parking details for one stop, chosen by id, and lets the user report how full its lot is.
 * newInstance puts the id into the arguments, onCreateView reads it back and wires four occupancy
 * buttons plus an update button, and onResume shows a loading dialog and asks the host for a
 * location. Both location callbacks start GetFullFuelstopDetails, which builds the
 * TMLocationController, loads the stop and marks the matching occupancy button. Picking a level
 * enables the update button; pressing it sends the status through UpdateParking on that same
 * controller and, if the screen is still active, thanks the user and navigates back.
 */
package com.peldalio.fuelbook.fragment;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.utility.SoundHelper;
import com.peldalio.fuelbook.view.ParkingButton;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMParkingStatus;
import com.peldalio.fuelbookshared.model.TMPrice;

public class ParkingDetailFragment extends AdFragment implements View.OnClickListener, IFBBaseFragment {

    TextView _titleBarText;
    TextView _roadInfo;
    TextView _cityStateText;
    TextView _currentStatusText;
    /**
     * Created by GetFullFuelstopDetails and reused by UpdateParking, so an update depends on a
     * load having run first.
     */
    TMLocationController _locationController;
    private ParkingButton _empty;
    private ParkingButton _half;
    private ParkingButton _busy;
    private ParkingButton _full;
    private Button _update;
    private TextView _lotSize;
    /**
     * The stop id read from the "FuelstopId" argument; it selects which stop the controller loads.
     */
    private long _currentId;
    /**
     * Holds the last non-null result of GetFullFuelstopDetails.
     */
    private TMPrice _selectedParkingStop;
    Location currentLocation;
    private String mBestProvider;
    /**
     * True from onResume until onStop; UpdateParking checks it so the dialog, toast and back
     * navigation happen only while the fragment is still active.
     */
    private boolean isUserStillHere;
    /**
     * Written by a successful load and by the occupancy buttons, and read by the update button as
     * the status to send.
     */
    private TMParkingStatus _currentParkingStatus;

    /**
     * The argument key must match the one read in onCreateView; a fragment created any other way
     * has no arguments to read.
     */
    public static ParkingDetailFragment newInstance(long fuelstopId) {

        ParkingDetailFragment f = new ParkingDetailFragment();

        // Supply the fuelstop id as an argument.
        Bundle args = new Bundle();
        args.putLong("FuelstopId", fuelstopId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.parking_details, container, false);

        bindAdUI(rootView);

        _currentId = getArguments().getLong("FuelstopId");

        _titleBarText = (TextView) rootView.findViewById(R.id.fuelstop_name);
        _roadInfo = (TextView) rootView.findViewById(R.id.road_info);
        _cityStateText = (TextView) rootView.findViewById(R.id.city_state);

        _lotSize = (TextView) rootView.findViewById(R.id.lot_size);
        _currentStatusText = (TextView) rootView.findViewById(R.id.current_availability_text);

        _empty = (ParkingButton) rootView.findViewById(R.id.empty_lot);
        _half = (ParkingButton) rootView.findViewById(R.id.medium_lot);
        _busy = (ParkingButton) rootView.findViewById(R.id.busy_lot);
        _full = (ParkingButton) rootView.findViewById(R.id.full_lot);

        _update = (Button) rootView.findViewById(R.id.update_parking_button);


        _empty.setOnClickListener(this);
        _half.setOnClickListener(this);
        _busy.setOnClickListener(this);
        _full.setOnClickListener(this);
        _update.setOnClickListener(this);

        // The host must be an FBBaseActivity with a support action bar; the cast and the up-arrow
        // setup assume both.
        FBBaseActivity activity = (FBBaseActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        FBBaseActivity activity = (FBBaseActivity) getActivity();
        activity.getSupportActionBar().setTitle("Update Parking");

        // A new non-cancelable dialog appears on every resume and is closed in
        // GetFullFuelstopDetails.onPostExecute.
        _progressDialog = new ProgressDialog(getContext());
        _progressDialog.setTitle("Please Wait");
        _progressDialog.setMessage("Loading Current Parking Info");
        _progressDialog.setCancelable(false);
        _progressDialog.show();

        // The details load itself starts from onLocationRetrieved or noLocationPermission below.
        if (locationAwareFragmentListener != null && currentLocation == null) {
            locationAwareFragmentListener.requestLocation();
        }

        isUserStillHere = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isUserStillHere = false;
    }

    /**
     * Either outcome of the location request starts the same details load; the load builds its
     * controller with coordinates only when currentLocation is set.
     */
    @Override
    public void onLocationRetrieved(Location location) {
        new GetFullFuelstopDetails().execute();
    }

    @Override
    public void noLocationPermission() {
        new GetFullFuelstopDetails().execute();
    }

    @Override
    public void onClick(View v) {

        // All four level buttons share one path: enable update, record the status, then show
        // exactly one selected drawable and reset the other three. For example, tapping _busy sets
        // THREE_FOURTHS_FULL and marks only the three-quarter drawable as selected.
        if (v.getId() == _empty.getId() || v.getId() == _half.getId() || v.getId() == _busy.getId() || v.getId() == _full.getId()) {
            _update.setEnabled(true);

            if (v.getId() == _empty.getId()) {
                _currentParkingStatus = TMParkingStatus.EMPTY;
                _empty.setImageResource(R.drawable.empty_radio_selected);
                _half.setImageResource(R.drawable.half_radio_not_selected);
                _busy.setImageResource(R.drawable.three_quarter_radio_not_selected);
                _full.setImageResource(R.drawable.full_radio_not_selected);
            } else if (v.getId() == _half.getId()) {
                _currentParkingStatus = TMParkingStatus.HALF_FULL;
                _empty.setImageResource(R.drawable.empty_radio_not_selected);
                _half.setImageResource(R.drawable.half_radio_selected);
                _busy.setImageResource(R.drawable.three_quarter_radio_not_selected);
                _full.setImageResource(R.drawable.full_radio_not_selected);
            } else if (v.getId() == _busy.getId()) {
                _currentParkingStatus = TMParkingStatus.THREE_FOURTHS_FULL;
                _empty.setImageResource(R.drawable.empty_radio_not_selected);
                _half.setImageResource(R.drawable.half_radio_not_selected);
                _busy.setImageResource(R.drawable.three_quarter_radio_selected);
                _full.setImageResource(R.drawable.full_radio_not_selected);
            } else if (v.getId() == _full.getId()) {
                _currentParkingStatus = TMParkingStatus.FULL;
                _empty.setImageResource(R.drawable.empty_radio_not_selected);
                _half.setImageResource(R.drawable.half_radio_not_selected);
                _busy.setImageResource(R.drawable.three_quarter_radio_not_selected);
                _full.setImageResource(R.drawable.full_radio_selected);
            }
        } else if (v.getId() == _update.getId()) {
            SoundHelper.playOrangeButton(getContext());

            _progressDialog = new ProgressDialog(getContext());
            _progressDialog.setTitle("Please Wait");
            _progressDialog.setMessage("Updating Parking Info");
            _progressDialog.setCancelable(true);
            _progressDialog.show();

            String desc =
                    _currentParkingStatus.getDescription();
            _currentStatusText.setText(getResources().getString(R.string.currentAvailability) + " " + desc);
            // The chosen status goes in as the task parameter, and doInBackground reads it as
            // params[0].
            new UpdateParking().execute(_currentParkingStatus);
        }
    }

    /**
     * Runs the stop lookup off the main thread and replaces _locationController on every run, so
     * repeated resumes or location callbacks each build a new one.
     */
    class GetFullFuelstopDetails extends AsyncTask<Void, Void, TMPrice> {

        @Override
        protected TMPrice doInBackground(Void... params) {

            _locationController = null;

            if (currentLocation != null) {
                _locationController = new TMLocationController(_currentId, currentLocation.getLatitude(), currentLocation.getLongitude(), FuelbookApplicationType.NORMAL);
            } else {
                _locationController = new TMLocationController(_currentId, FuelbookApplicationType.NORMAL);
            }

            return _locationController.getLocation(getContext());
        }

        @Override
        protected void onPostExecute(TMPrice result) {
            // The task can outlive the fragment; once it is removed or detached, no views are
            // touched.
            if (!isAdded() || isDetached()) return;

            if (_progressDialog != null) {
                _progressDialog.dismiss();
            }

            if (result != null) {
                _selectedParkingStop = result;

                TMLocation location = _selectedParkingStop.getFuelPriceLocation();

                String streetAddress = location.getAddress();
                _titleBarText.setText(location.getName());
                _roadInfo.setText(streetAddress);

                String line2 =
                        location.getCity() + ", " +
                                location.getState() + " " +
                                location.getPostalCode();
                _cityStateText.setText(line2);

                _lotSize.setText("Lot Size: " + _selectedParkingStop.getFuelPriceLocation().getParkingSpotsAvailable());

                // The status from the server becomes the current selection, so pressing update
                // without tapping a level resends it.
                _currentParkingStatus = location.getTMParkingStatus();

                String desc = _currentParkingStatus.getDescription();
                _currentStatusText.setText(getResources().getString(R.string.currentAvailability) + " " + desc);

                // All four buttons are reset first, then at most one is selected by comparing int
                // values; a status that matches none of the four leaves all of them unselected.
                _empty.setImageResource(R.drawable.empty_radio_not_selected);
                _half.setImageResource(R.drawable.half_radio_not_selected);
                _busy.setImageResource(R.drawable.three_quarter_radio_not_selected);
                _full.setImageResource(R.drawable.full_radio_not_selected);

                if (_currentParkingStatus.getIntValue() == TMParkingStatus.EMPTY.getIntValue())
                    _empty.setImageResource(R.drawable.empty_radio_selected);
                else if (_currentParkingStatus.getIntValue() == (TMParkingStatus.HALF_FULL.getIntValue()))
                    _half.setImageResource(R.drawable.half_radio_selected);
                else if (_currentParkingStatus.getIntValue() == TMParkingStatus.THREE_FOURTHS_FULL.getIntValue())
                    _busy.setImageResource(R.drawable.three_quarter_radio_selected);
                else if (_currentParkingStatus.getIntValue() == TMParkingStatus.FULL.getIntValue())
                    _full.setImageResource(R.drawable.full_radio_selected);

            } else {
                // No connection
                getView().findViewById(R.id.parking_rater).setVisibility(View.INVISIBLE);

                // A null result hides the rater and update controls and replaces the instructions
                // with a connection error.
                _update.setVisibility(View.INVISIBLE);
                _currentStatusText.setVisibility(View.GONE);

                ((TextView) getView().findViewById(R.id.parking_rater_instructions)).setText(R.string.connection_error_message);
            }

        }
    }

    /**
     * Sends the chosen status through the controller built by the last details load.
     */
    class UpdateParking extends AsyncTask<TMParkingStatus, Void, Void> {

        @Override
        protected Void doInBackground(TMParkingStatus... params) {

            _locationController.updateParking(getContext(), params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // After onStop nothing further happens here: the dialog is not dismissed by this task,
            // no toast is shown, and back navigation is skipped.
            if (isUserStillHere && _progressDialog != null) {
                _progressDialog.dismiss();

                Toast.makeText(getContext(), "Thank you for helping the Fuelbook Community!", Toast.LENGTH_LONG).show();

                // Leaving via the activity's back press returns the user to the previous screen
                // once the report is sent.
                getActivity().onBackPressed();
            }


        }
    }
}
