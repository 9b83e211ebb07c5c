/*
 * Shows the details of one managed location: phone number, coordinates, parking spot count and the
 * number of general, truck and food services. Each onResume checks the login, shows a blocking
 * progress dialog and runs LoadLocation, which fetches the location off the main thread and then
 * fills the text views. Because the load runs on every resume, values changed on the edit screens
 * appear on return. Taps on the rows open the service list for one type, the number editor for
 * phone or parking, or the coordinate editor, each receiving the location id and name in its
 * intent.
 */
package com.peldalio.fuelbookmanager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalio.fuelbookmanager.controller.LoginController;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMService;

public class LocationDetailsActivity extends FBLiveBaseActivity implements View.OnClickListener
{	
	private long _locationId;
	private String _locationName;
	
	/**
	 * Rows for each service type; clicks on them are matched by view id, while the three edit rows
	 * are matched by reference.
	 */
	RelativeLayout _general;
	RelativeLayout _truck;
	RelativeLayout _food;
	
	private View _changePhoneButton;
	private View _changeCoordinatesButton;
	private View _changeParkingButton;
	
	private TextView _generalServicesText;
	private TextView _truckServicesText;
	private TextView _foodServicesText;
	
	private TextView _phoneText;
	private TextView _parkingText;
	private TextView _coordinateText;
	
	/**
	 * Set only after a load that returned a location; until then they hold the field default 0.0,
	 * which is what the coordinate editor receives if it is opened earlier.
	 */
	public double _locationLatitude;
	public double _locationLongitude;
	
	/**
	 * Replaced with a new dialog on each resume and dismissed when the load finishes.
	 */
	private ProgressDialog _progressDialog;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                
        _general = (RelativeLayout) findViewById(R.id.general_services);
        _truck = (RelativeLayout) findViewById(R.id.truck_services);
        _food = (RelativeLayout) findViewById(R.id.food_services);
        
        _changePhoneButton = findViewById(R.id.phone_layout);
        _changeCoordinatesButton = findViewById(R.id.lat_long_layout);
        _changeParkingButton = findViewById(R.id.parking_layout);
		
		_generalServicesText = (TextView) findViewById(R.id.general_services_display);
		_truckServicesText = (TextView) findViewById(R.id.truck_services_display);
		_foodServicesText = (TextView) findViewById(R.id.food_services_display);
		
		_phoneText = (TextView) findViewById(R.id.phone_text);
		_parkingText = (TextView) findViewById(R.id.parking_text);
    	_coordinateText = (TextView) findViewById(R.id.latlong_text);
        
        _general.setOnClickListener(this);
        _truck.setOnClickListener(this);
        _food.setOnClickListener(this);
        
        _changeCoordinatesButton.setOnClickListener(this);
        _changeParkingButton.setOnClickListener(this);
        _changePhoneButton.setOnClickListener(this);
        
        Bundle extras = getIntent().getExtras();
        // Id and name are passed on unchanged to every screen opened from here; the name also goes
        // into the title as "<details label>: <name>".
        _locationId = extras.getLong(FuelbookManagerApp.LOCATION_ID_INTENT_FLAG);
        _locationName = extras.getString(FuelbookManagerApp.LOCATION_NAME_INTENT_FLAG);
        
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(getResources().getString(R.string.location_details) + ": "+ _locationName);
	}
	
	@Override
    public void onResume()
    {
        super.onResume();
        LoginController loginController = FuelbookManagerApp.getLoginController();
        
        if (loginController != null && loginController.isLoggedIn()) {
			// Cannot be cancelled, so the screen stays blocked until LoadLocation's onPostExecute
			// dismisses it.
			_progressDialog = new ProgressDialog(this);
			_progressDialog.setTitle(R.string.please_wait);
		  	_progressDialog.setMessage(getResources().getString(R.string.loading_details));
			_progressDialog.setCancelable(false);
			_progressDialog.show();
				
			new LoadLocation().execute();
	    } else {
	    	// Without a login the load is skipped and the screen returns to the main activity.
	    	FuelbookManagerApp.clearToTop(this);
	    }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logout, menu);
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
		int id = item.getItemId();
        switch (id) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.logout:
				// Ends the session first, then returns to the main activity.
				FuelbookManagerApp.getLoginController().logout();
	    		FuelbookManagerApp.clearToTop(this);
	    		return true;
	    	default:
	    		return super.onOptionsItemSelected(item);	                
        }
	}
	
	/**
	 * Only the six registered views reach this method; each branch starts one screen with the id
	 * and name, plus a value that tells the target what to list or edit.
	 */
	public void onClick(View view)
	{
		// Show the Services list with GENERAL Services
		if (view.getId() == _general.getId())
		{
			Intent intent = new Intent(this, ServiceList.class);
			intent.putExtra(FuelbookManagerApp.LOCATION_ID_INTENT_FLAG, _locationId);
			intent.putExtra(FuelbookManagerApp.LOCATION_NAME_INTENT_FLAG, _locationName);
			// The service type travels as the enum's toString text.
			intent.putExtra(FuelbookManagerApp.SERVICE_TYPE, TMService.ServiceType.GENERAL.toString());
			startActivity(intent); 
		}
		
		// Show the Service list with TRUCK services
		else if (view.getId() == _truck.getId())
		{
			Intent intent = new Intent(this, ServiceList.class);
			intent.putExtra(FuelbookManagerApp.LOCATION_ID_INTENT_FLAG, _locationId);
			intent.putExtra(FuelbookManagerApp.LOCATION_NAME_INTENT_FLAG, _locationName);
			intent.putExtra(FuelbookManagerApp.SERVICE_TYPE, TMService.ServiceType.TRUCK.toString());
			startActivity(intent); 
		}
		
		// Show the Service list with food Services
		else if (view.getId() == _food.getId())
		{
			Intent intent = new Intent(this, ServiceList.class);
			intent.putExtra(FuelbookManagerApp.LOCATION_ID_INTENT_FLAG, _locationId);
			intent.putExtra(FuelbookManagerApp.LOCATION_NAME_INTENT_FLAG, _locationName);
			intent.putExtra(FuelbookManagerApp.SERVICE_TYPE, TMService.ServiceType.FOOD.toString());
			startActivity(intent); 
		}
		
		// Edit the phone number
		else if (view == _changePhoneButton)
		{
			Intent intent = new Intent(this, EditNumber.class);
			intent.putExtra(FuelbookManagerApp.LOCATION_ID_INTENT_FLAG, _locationId);
			intent.putExtra(FuelbookManagerApp.LOCATION_NAME_INTENT_FLAG, _locationName);
			// EditNumber handles both phone and parking; EDIT_NUMBER_INTENT_FLAG picks which one,
			// and EDIT_NUMBER_VALUE carries the text shown now as the starting value.
			intent.putExtra(FuelbookManagerApp.EDIT_NUMBER_INTENT_FLAG, FuelbookManagerApp.EDIT_PHONE);
			intent.putExtra(FuelbookManagerApp.EDIT_NUMBER_VALUE, _phoneText.getText().toString());
			startActivity(intent);
		}
		
		// Edit the coordinates
		else if (view == _changeCoordinatesButton)
		{
			Intent intent = new Intent(this, UpdateGpsActivity.class);
			intent.putExtra(FuelbookManagerApp.LOCATION_ID_INTENT_FLAG, _locationId);
			intent.putExtra(FuelbookManagerApp.LOCATION_NAME_INTENT_FLAG, _locationName);
            intent.putExtra(FuelbookManagerApp.LOCATION_LATITUDE, _locationLatitude);
            intent.putExtra(FuelbookManagerApp.LOCATION_LONGITUDE, _locationLongitude);
			startActivity(intent);
		}
		
		// Edit the parking spots
		else if (view == _changeParkingButton)
		{
			Intent intent = new Intent(this, EditNumber.class);
			intent.putExtra(FuelbookManagerApp.LOCATION_ID_INTENT_FLAG, _locationId);
			intent.putExtra(FuelbookManagerApp.LOCATION_NAME_INTENT_FLAG, _locationName);
			intent.putExtra(FuelbookManagerApp.EDIT_NUMBER_INTENT_FLAG, FuelbookManagerApp.EDIT_PARKING_SPOTS);
			// Sends the displayed text, so after a load with an "unknown" count the editor
			// receives the not-set label rather than a number.
			intent.putExtra(FuelbookManagerApp.EDIT_NUMBER_VALUE, _parkingText.getText().toString());
			startActivity(intent);
		}
	}
	
	 private class LoadLocation extends AsyncTask<Void, Void, TMLocationController>
	{
		@Override
		protected TMLocationController doInBackground(Void... params)
		{
			TMLocationController locationController = new TMLocationController(_locationId,FuelbookApplicationType.MANAGER);
			locationController.setServiceController(TMWebService.getServiceController(LocationDetailsActivity.this, FuelbookApplicationType.MANAGER));
			// Runs the fetch on the background thread; the controller goes to onPostExecute, which
			// reads the location from it again.
			locationController.getLocation(LocationDetailsActivity.this);
			return locationController;
		}
		
		@Override
		protected void onPostExecute(TMLocationController locationController)
		{
			super.onPostExecute(locationController);
			
			// Dismissed before any view is filled, so the dialog also closes when no location came
			// back.
			if(_progressDialog != null)
			{
				_progressDialog.dismiss();
			}
			
			if (locationController != null)
			{
				TMLocation location = locationController.getLocation(LocationDetailsActivity.this);
				
				Resources res = getResources();
				
				// Only fill in the location fields when the location is available
				if (location != null)
				{
					_phoneText.setText(location.getPhoneNumber());
					// Shown as latitude, a comma and a space, then longitude, for example "41.5,
					// -87.6".
					_coordinateText.setText(location.getLatitude() + ", " + location.getLongitude());
					String parkingDisplayString = location.getParkingSpotsAvailable();
					
					// The literal "unknown" becomes the localized not-set string; any other value
					// is shown as returned.
					if(parkingDisplayString.equals("unknown"))
					{
						parkingDisplayString = res.getString(R.string.not_set);
					}
					
					_parkingText.setText(parkingDisplayString);
				}
				
				String generalDisplay = res.getString(R.string.general_services);
				// Each row is its label with the count in brackets: label L with 3 general
				// services gives "L (3)".
				generalDisplay += " (" + locationController.getServiceCountByType(TMService.ServiceType.GENERAL) + ")";
				_generalServicesText.setText(generalDisplay);
				
		        String truckDisplay = res.getString(R.string.truck_services);
				truckDisplay += " (" + locationController.getServiceCountByType(TMService.ServiceType.TRUCK) + ")";
		        _truckServicesText.setText(truckDisplay);
		        
		        String foodDisplay = res.getString(R.string.food_services);
		        foodDisplay += " (" + locationController.getServiceCountByType(TMService.ServiceType.FOOD) + ")";
		        _foodServicesText.setText(foodDisplay);

                // Kept as numbers for the coordinate editor's intent; without a location the
                // previous values stay.
                if (location != null)
                {
                    _locationLatitude = location.getLatitude();
                    _locationLongitude = location.getLongitude();
                }
			}
		}
	 }
}
