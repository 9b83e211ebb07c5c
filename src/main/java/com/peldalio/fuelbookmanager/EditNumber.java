/*
 * Lets a signed-in manager change one number of a location, either its phone number or its parking
 * spot count, and saves it off the main thread. onCreate reads the location id, the field kind and
 * the current value from the intent extras, then fills the title and the input. onSignedIn turns
 * Save on or off by the login controller's rights. onClick checks the trimmed input and starts
 * SaveNumberTask. The progress dialog that onClick opens is closed in onPostExecute, which either
 * finishes the screen or shows an error.
 */
package com.peldalio.fuelbookmanager;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalio.fuelbookmanager.controller.LoginController;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;

/**
 * Edits one number of a location: its phone number or its count of parking spots, as the caller's
 * EDIT_NUMBER_INTENT_FLAG says. The value shown by the caller comes in as the starting text.
 */
public class EditNumber extends SignedInActivity implements View.OnClickListener {

	private long _locationId;
	private boolean _isParkingSpots;
	private EditText _numberEditText;
	private View _saveButton;
	private ProgressDialog _progressDialog;

	/**
	 * params[0] is the trimmed value that onClick has already checked; the result is the
	 * controller's answer to the update.
	 */
	private class SaveNumberTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			TMLocationController locationController = new TMLocationController(_locationId, FuelbookApplicationType.MANAGER);
			// The update methods need the location loaded first.
			locationController.getLocation(EditNumber.this);
			if (_isParkingSpots) {
				return locationController.updateParkingSpots(EditNumber.this, params[0]);
			}
			return locationController.updatePhoneNumber(EditNumber.this, params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onClick assigns the dialog before execute, so it is set by the time this runs on the
			// main thread.
			_progressDialog.dismiss();
			if (result) {
				Toast.makeText(EditNumber.this, R.string.success, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				displayErrorAlertWithTitleAndMessageResources(R.string.error, R.string.number_post_error);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_number);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		_locationId = extras.getLong(FuelbookManagerApp.LOCATION_ID_INTENT_FLAG);
		// Calling equals on the constant means a missing flag, or any other value, selects the
		// phone number rather than throwing.
		_isParkingSpots = FuelbookManagerApp.EDIT_PARKING_SPOTS.equals(extras.getString(FuelbookManagerApp.EDIT_NUMBER_INTENT_FLAG));
		String value = extras.getString(FuelbookManagerApp.EDIT_NUMBER_VALUE);

		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(getString(_isParkingSpots ? R.string.parking_spots : R.string.phone) + ": "
				+ extras.getString(FuelbookManagerApp.LOCATION_NAME_INTENT_FLAG));

		_numberEditText = (EditText) findViewById(R.id.number_edit);
		_numberEditText.setInputType(_isParkingSpots ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_PHONE);
		// A location without a spot count shows the "not set" label, which is no number to edit.
		if (!(_isParkingSpots && getString(R.string.not_set).equals(value))) {
			_numberEditText.setText(value);
		}

		_saveButton = findViewById(R.id.number_save);
		_saveButton.setOnClickListener(this);
	}

	@Override
	protected void onSignedIn(LoginController loginController) {
		// SignedInActivity calls this on every resume, so a change in the manager's rights takes
		// effect when the screen returns.
		_saveButton.setEnabled(_isParkingSpots ? loginController.canEditParkingSpaces() : loginController.canEditPhoneNumber());
	}

	@Override
	public void onClick(View v) {
		if (v == _saveButton) {
			String value = _numberEditText.getText().toString().trim();
			// An empty count fails isSpotCount, so the empty check below is only reached for phone
			// numbers, where any non-blank text passes.
			if (_isParkingSpots && !isSpotCount(value)) {
				displayErrorAlertWithTitleAndExternalMessage(R.string.error,
						getString(R.string.parking_spots_error, FuelbookManagerApp.MAXIMUM_PARKING_SPACES));
			} else if (value.length() == 0) {
				displayErrorAlertWithTitleAndMessageResources(R.string.error, R.string.phone_error);
			} else {
				// The dialog cannot be cancelled, which keeps the screen blocked until the save
				// returns.
				_progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.saving), true, false);
				new SaveNumberTask().execute(value);
			}
		}
	}

	/**
	 * A whole number of spots from 0 to MAXIMUM_PARKING_SPACES.
	 */
	private boolean isSpotCount(String value) {
		// One to nine digits keeps parseInt below Integer.MAX_VALUE and rejects signs, spaces and
		// decimals: "25" goes on to the limit check, while "-3" and "" are rejected here.
		if (!value.matches("\\d{1,9}")) {
			return false;
		}
		return Integer.parseInt(value) <= FuelbookManagerApp.MAXIMUM_PARKING_SPACES;
	}
}
