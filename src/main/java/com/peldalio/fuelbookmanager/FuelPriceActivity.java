/*
 * Lets a manager enter a new fuel price for one location, checks it against a price pattern, and
 * sends it in the background through UpdatePriceTask. The location id and the current price come
 * from the launching intent's extras. The running task is carried across a configuration change:
 * onRetainCustomNonConfigurationInstance returns it, onDestroy detaches it, and the next onCreate
 * picks it up, shows a progress dialog again and reattaches it. On success the screen shows a
 * toast and closes; on failure it shows an error dialog and stays open.
 */
package com.peldalio.fuelbookmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldalio.fuelbookmanager.controller.LoginController;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMLocation;

import java.util.regex.Pattern;

public class FuelPriceActivity extends FBLiveBaseActivity implements View.OnClickListener {
	private EditText _priceEditText;
	private View _saveButton;
	/**
	 * Location whose price is edited; read in onCreate and used by the background task to build
	 * its location controllers.
	 */
	private long _locationId;
	private ProgressDialog _progressDialog;
	private String _currentPrice;
	/**
	 * Non-null while an update is running or while its result has not yet reached a screen;
	 * onPostExecute clears it on the attached activity.
	 */
	private UpdatePriceTask _updateTask;
	/**
	 * The whole input must be one digit from 0 to 7, a dot, and one to three digits: "3.459" and
	 * "0.9" pass, while "3", "8.00" and "3.4599" fail.
	 */
	private static final String PRICE_REGEX = "^[0-7](\\.\\d{1,3})$";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.price_update);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
		Bundle extras = getIntent().getExtras();
		
		_locationId = extras.getLong(FuelbookManagerApp.LOCATION_ID_INTENT_FLAG);
		_currentPrice = extras.getString(FuelbookManagerApp.LOCATION_FUEL_PRICE_INTEN_FLAG);
		
		_priceEditText = (EditText) findViewById(R.id.fuel_price_edit);
		_priceEditText.setText(_currentPrice);
		// Puts the cursor after the prefilled price so typing continues at the end.
		_priceEditText.setSelection(_priceEditText.getText().length());
		
		_saveButton = findViewById(R.id.fuel_price_save);
		_saveButton.setOnClickListener(this);
		
		_progressDialog = null;
		// Non-null when this screen is recreated while an earlier update is still pending; a fresh
		// progress dialog is shown because onDestroy dismissed the old one.
		_updateTask = (UpdatePriceTask) getLastCustomNonConfigurationInstance();
		if (_updateTask != null) {
			_progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.price_progress_text), true, false);
			// If the task already finished while detached, attach replays its stored result at
			// once, which dismisses the dialog shown just above.
			_updateTask.attach(this);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Hands the running task to the next instance of this screen.
		return _updateTask;
	}

	@Override
	public void onDestroy() {
		if (_progressDialog != null) {
			_progressDialog.dismiss();
			_progressDialog = null;
		}
		if (_updateTask != null) {
			// Detaching makes a result that arrives before the next instance is stored instead of
			// being delivered to the destroyed screen.
			_updateTask.attach(null);
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();		
		LoginController loginController = FuelbookManagerApp.getLoginController();
		
		if (loginController != null && loginController.isLoggedIn()) {			
    	} else {
    		// Without a logged-in controller the screen returns to the main activity.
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
				FuelbookManagerApp.getLoginController().logout();
	    		FuelbookManagerApp.clearToTop(this);
	    		return true;
	    	default:
	    		return super.onOptionsItemSelected(item);	                
        }
	}

	public void onClick(View view) {
		if(view == _saveButton) {
			String price = _priceEditText.getText().toString();
			// Invalid input never starts a task; it only opens an alert dialog.
			if(isReasonableValue(price)) {
				_progressDialog = new ProgressDialog(this);
				_progressDialog.setTitle(R.string.please_wait);
			  	_progressDialog.setMessage(getResources().getString(R.string.price_progress_text));
				_progressDialog.setCancelable(false);
				_progressDialog.show();
				// call the AsyncTask
				_updateTask = new UpdatePriceTask();
				// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses
				// it.
				_updateTask.execute(price);
			} else {
				// warn the user
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.invalid_price_title)
				       .setMessage(R.string.invalid_price_details)
				       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.dismiss();
				           }
				       });
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	private boolean isReasonableValue(String value) {
		
		// The anchors in the pattern make find act as a whole-string match; the null and empty
		// checks return false before the pattern is compiled.
		return (value != null) && !value.equals("") && Pattern.compile(PRICE_REGEX).matcher(value).find();
	}
	
	private class UpdatePriceTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Starts bound to the creating screen; attach replaces it with the recreated screen or
		 * with null.
		 */
		private FuelPriceActivity _activity = FuelPriceActivity.this;
		private Boolean _result;

		void attach(FuelPriceActivity activity) {
			_activity = activity;
			// Replays a result that arrived while no screen was attached, so the new screen shows
			// it once.
			if (activity != null && _result != null) {
				onPostExecute(_result);
			}
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String price = params[0];
			
			TMLocationController locationController = new TMLocationController(_locationId, FuelbookApplicationType.MANAGER);
			locationController.getLocation(FuelPriceActivity.this);
			
			// Sends the price for the location just loaded; a false result skips the reload and is
			// returned unchanged.
			boolean result = locationController.updateFuelRateForRetail(FuelPriceActivity.this, price); 
			
			if(result == true) {
				// reload the location and store it as the managed location
				TMLocation location = new TMLocationController(_locationId, FuelbookApplicationType.MANAGER).getLocation(FuelPriceActivity.this);
				result = FuelbookManagerApp.getLoginController().updateManagedLocation(FuelPriceActivity.this, location);
			}
			return result;
		}

		protected void onPostExecute(Boolean result) {
			if (_activity == null) {
				// the screen is being recreated; the next instance receives the outcome on attach
				_result = result;
				return;
			}
			// Clearing the field stops a later retain from handing the finished task on.
			_activity._updateTask = null;
			if(_activity._progressDialog != null)
			{
				_activity._progressDialog.dismiss();
			}
			if (result) {
				Toast.makeText(_activity, R.string.success, Toast.LENGTH_SHORT).show();
				_activity.finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
	            builder.setTitle(R.string.error)
	                .setMessage(R.string.number_post_error)
	                .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
	            AlertDialog errorDialog = builder.create();
	            errorDialog.show();
			}
		}
	}
}
