/*
 * Shows a fuel stop's address, lot size and current parking status, and lets a logged-in manager
 * report a new status. Each resume checks the login, shows a blocking progress dialog and runs
 * GetFullFuelstopDetails, which builds the shared _locationController in the background and fills
 * the views when it finishes. The four status buttons act as a radio group: a tap stores the
 * chosen TMParkingStatus in _currentParkingStatus and swaps the images. The update button then
 * sends that stored status through UpdateParking, which reuses the controller made by the load, so
 * a load must have run first.
 */
package com.peldalio.fuelbookmanager;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalio.fuelbookmanager.controller.LoginController;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMParkingStatus;
import com.peldalio.fuelbookshared.model.TMPrice;

public class Parking extends FBLiveBaseActivity implements View.OnClickListener {

	private TextView _titleBarText;
	private TextView _roadInfo;
	private TextView _cityStateText;
	private TextView _lotSize;
	private ImageButton _empty;
	private ImageButton _half;
	private ImageButton _busy;
	private ImageButton _full;
	private Button _update;
	/**
	 * Status shown as selected; it is set from the loaded location, overwritten by each
	 * status-button tap, and sent by the update button.
	 */
	private TMParkingStatus _currentParkingStatus;
	
	/**
	 * Created by GetFullFuelstopDetails on each load and used by UpdateParking, so it stays null
	 * until a load's background work has started.
	 */
	public TMLocationController	_locationController;
	public long 				_locationId;
	public ProgressDialog 		_progressDialog;

	private String _locationName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.parking);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		_titleBarText = (TextView)findViewById(R.id.fuelstop_name);
		_roadInfo = (TextView)findViewById(R.id.road_info);
		_cityStateText = (TextView)findViewById(R.id.city_state);
		_lotSize = (TextView)findViewById(R.id.lot_size);
		
		_empty = (ImageButton)findViewById(R.id.empty_lot);
		_half = (ImageButton)findViewById(R.id.medium_lot);
		_busy = (ImageButton)findViewById(R.id.busy_lot);
		_full = (ImageButton)findViewById(R.id.full_lot);
		_update = (Button)findViewById(R.id.update_parking_button);
		
		_empty.setOnClickListener(this);
		_half.setOnClickListener(this);
		_busy.setOnClickListener(this);
		_full.setOnClickListener(this);
		_update.setOnClickListener(this);
		
		// The id chooses which location the controller loads and later updates; both extras come
		// from the intent that started this screen.
		_locationId = getIntent().getExtras().getLong("com.peldalio.fuelbookmanager.fuelbookmanagerapp.id");
		_locationName = getIntent().getExtras().getString("com.peldalio.fuelbookmanager.fuelbookmanagerapp.name");
		
		TextView text = (TextView)findViewById(R.id.title_text);
		text.setText(getResources().getString(R.string.parking_title));
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		LoginController lc = FuelbookManagerApp.getLoginController();
		// With no login controller, or one that reports logged out, the app returns to the top of
		// the task instead of loading data.
		if (lc == null || (lc != null && !lc.isLoggedIn() ))
		{
			FuelbookManagerApp.clearToTop(this);
		}
		else
		{
			// onResume runs on every return to the foreground, so a dialog still showing from an
			// earlier run is dismissed before the field is replaced; otherwise it would stay on
			// screen with no reference left to dismiss it.
			if (_progressDialog != null && _progressDialog.isShowing())
				_progressDialog.dismiss();
			_progressDialog = new ProgressDialog(this);
			_progressDialog.setTitle("Please Wait");
			_progressDialog.setMessage("Loading Current Parking Info");
			// Not cancelable, so the user cannot act on stale views until onPostExecute of the
			// load dismisses it.
			_progressDialog.setCancelable(false);
			_progressDialog.show();
			
			new GetFullFuelstopDetails().execute();
		}
	}
	
/*
 	Menu
*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.logout, menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
	    {
	    	case android.R.id.home:
	    		finish();
	            return true;

	     	case R.id.logout:
	     		FuelbookManagerApp.getLoginController().logout();
				FuelbookManagerApp.clearToTop(this);
				return true;

			default:
				return super.onOptionsItemSelected(item);
	    }
	}
	
/*	Load Data
 */
	class GetFullFuelstopDetails extends AsyncTask<Void, Void, TMPrice> 
	{
		 @Override
		 protected TMPrice doInBackground(Void... params) 
		 {
			 TMPrice price = null;
			 // A new controller is made for each load and kept in the field so UpdateParking sends
			 // through the same location id.
			 _locationController = new TMLocationController(_locationId,  FuelbookApplicationType.MANAGER);
			 price = _locationController.getLocation(Parking.this);		
			 
			 return price;
		 }

		 protected void onPostExecute(TMPrice price)
		 {
			 super.onPostExecute(price);
			 
			 // Assumes a price that has a location. A failed load returns no price and only
			 // dismisses the dialog.
			 if (price == null)
			 {
				 if (_progressDialog != null)
					 _progressDialog.dismiss();
				 return;
			 }
			 TMLocation loc = price.getFuelPriceLocation();
			 
			 _titleBarText.setText(loc.getName());
			 _roadInfo.setText(loc.getAddress());
			 _cityStateText.setText(loc.getCity() + ", " + loc.getState());
			 // The count is appended as text; for example, 40 spots gives "Lot Size: 40".
			 _lotSize.setText("Lot Size: " + price.getFuelPriceLocation().getParkingSpotsAvailable());
			 
			 _currentParkingStatus = loc.getTMParkingStatus();
			 // All four images are reset first so only the matching one ends up selected; a status
			 // that matches none of the four leaves all of them unselected.
			 _empty.setImageResource(R.drawable.empty_radio_not_selected);
			 _half.setImageResource(R.drawable.half_radio_not_selected);
			 _busy.setImageResource(R.drawable.three_quarter_radio_not_selected);
			 _full.setImageResource(R.drawable.full_radio_not_selected);
			 // Statuses are compared by integer value; for example, a loaded HALF_FULL matches
			 // only the second branch, so only _half shows the selected image.
			 if (_currentParkingStatus.getIntValue() == TMParkingStatus.EMPTY.getIntValue())
				 _empty.setImageResource(R.drawable.empty_radio_selected);
			 else if (_currentParkingStatus.getIntValue() == TMParkingStatus.HALF_FULL.getIntValue())
				 _half.setImageResource(R.drawable.half_radio_selected);
			 else if (_currentParkingStatus.getIntValue() == TMParkingStatus.THREE_FOURTHS_FULL.getIntValue())
				 _busy.setImageResource(R.drawable.three_quarter_radio_selected);
			 else if (_currentParkingStatus.getIntValue() == TMParkingStatus.FULL.getIntValue())
				 _full.setImageResource(R.drawable.full_radio_selected);
			 
			 if (_progressDialog != null)
				 _progressDialog.dismiss();
		 }
		 
	}
	
	class UpdateParking extends AsyncTask<TMParkingStatus, Void, Void> 
	{
		 @Override
		 protected Void doInBackground(TMParkingStatus... params) 
		 {
			 // Sends the status passed to execute, which is _currentParkingStatus at the moment of
			 // the tap; nothing is returned to the UI.
			 _locationController.updateParking(Parking.this, params[0]);	

			 return null;
		 }

		 protected void onPostExecute(Void v)
		 {
			 super.onPostExecute(v);
			 
			 // The thank-you toast appears only when a dialog exists, and the update button
			 // creates one before it starts this task.
			 if (_progressDialog != null)
			 {
				 _progressDialog.dismiss();
				 Toast.makeText(Parking.this, "Thank you for helping the Fuelbook Community!", Toast.LENGTH_LONG).show();
			 }
		 }
		 
	}

/* 	Button Pressed
 */
 	public void onClick(View v) 
 	{
 		// Status taps only change the local selection and enable the update button; nothing is
 		// sent until the update button is pressed.
 		if (v.getId() == _empty.getId() || v.getId() == _half.getId() || v.getId() == _busy.getId() || v.getId() == _full.getId())
 		{
 			_update.setEnabled(true);
 			
 			if (v.getId() == _empty.getId())
 			{
 				_currentParkingStatus = TMParkingStatus.EMPTY;
 				_empty.setImageResource(R.drawable.empty_radio_selected);
 				_half.setImageResource(R.drawable.half_radio_not_selected);
 				_busy.setImageResource(R.drawable.three_quarter_radio_not_selected);
 				_full.setImageResource(R.drawable.full_radio_not_selected);
 			}
 			else if (v.getId() == _half.getId())
 			{
 				_currentParkingStatus = TMParkingStatus.HALF_FULL; 				
 				_empty.setImageResource(R.drawable.empty_radio_not_selected);
 				_half.setImageResource(R.drawable.half_radio_selected);
 				_busy.setImageResource(R.drawable.three_quarter_radio_not_selected);
 				_full.setImageResource(R.drawable.full_radio_not_selected);
 			}
 			else if (v.getId() == _busy.getId())
 			{
 				_currentParkingStatus = TMParkingStatus.THREE_FOURTHS_FULL;  				
 				_empty.setImageResource(R.drawable.empty_radio_not_selected);
 				_half.setImageResource(R.drawable.half_radio_not_selected);
 				_busy.setImageResource(R.drawable.three_quarter_radio_selected);
 				_full.setImageResource(R.drawable.full_radio_not_selected);
 			}
 			else if (v.getId() == _full.getId())
 			{
 				_currentParkingStatus = TMParkingStatus.FULL;  				
 				_empty.setImageResource(R.drawable.empty_radio_not_selected);
 				_half.setImageResource(R.drawable.half_radio_not_selected);
 				_busy.setImageResource(R.drawable.three_quarter_radio_not_selected);
 				_full.setImageResource(R.drawable.full_radio_selected);
 			}
 		}
 		else if (v.getId() == _update.getId())
 		{
 			_progressDialog = new ProgressDialog(this);
			_progressDialog.setTitle("Please Wait");
			_progressDialog.setMessage("Updating Parking Info");
			_progressDialog.setCancelable(false);
			_progressDialog.show();
			
 			// The status is passed as a parameter, so taps made while the request runs do not
 			// change what is sent.
 			new UpdateParking().execute(_currentParkingStatus);
 		}
 	}
	
}
