/*
 * Acts as the entry screen for one location's market tools, opened with the location id and name
 * in its intent extras. On resume it checks the application-wide login controller. A user allowed
 * to edit fuel prices gets a background GetPriceTask, which reads that location's retail price and
 * writes it into the update button's label; for other users that button is hidden. The two buttons
 * open MarketWatchList or FuelPriceActivity, passing on the id and name, plus the last fetched
 * price for the price screen.
 */
package com.peldalio.fuelbookmanager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldalio.fuelbookmanager.controller.LoginController;
import com.peldalio.fuelbookshared.model.TMLocation;

import net.midario.khtoolbox.foundation.KHMath;

public class MarketWatchLanding extends FBLiveBaseActivity implements View.OnClickListener {
	
	// UI components
	private Button _searchButton;
	/**
	 * Its label shows the current price once GetPriceTask succeeds.
	 */
	private Button _updatePriceButton;
	
	private long _locationId;
	private String _locationName;
	/**
	 * Null until GetPriceTask returns a price, and passed on as-is to FuelPriceActivity.
	 */
	private String _currentPrice;
	
	private ProgressDialog _progressDialog;
	
	// inner classes
	private class GetPriceTask extends AsyncTask<Void, Void, String> {

		/**
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(Void... params) {
			// Looks the location up through the login controller by the intent's id; if no
			// location is found, the result is null and the button keeps its label.
			LoginController loginController = FuelbookManagerApp.getLoginController();
			TMLocation location = loginController.getManagedLocationWithId(MarketWatchLanding.this, _locationId);
			if( location != null ) {
				// The retail price is converted to a string here, so onPostExecute can put it
				// straight into the label.
				String price = KHMath.doubleToString(location.getFuelPriceRetail(), 3);
				return price;
			}
			return null;
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String result) {
			if( _progressDialog != null ) {
				_progressDialog.dismiss();
			}
			if( result != null ) {
				_currentPrice = result;
				// The label is the localized prefix, a colon and the price; for example, a result
				// of "3.499" is shown after the ": ".
				String title = getResources().getString(R.string.market_update_price) + ": " + _currentPrice;
				_updatePriceButton.setText(title);
			}
		}
		
	}
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.market_watch);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		_searchButton = (Button) findViewById(R.id.search_button);
		_searchButton.setOnClickListener(this);
		_updatePriceButton = (Button) findViewById(R.id.update_price_button);
		_updatePriceButton.setOnClickListener(this);
		
		// Requires the launching intent to carry the id and name extras under these keys.
		_locationId = getIntent().getExtras().getLong("com.peldalio.fuelbookmanager.fuelbookmanagerapp.id");
		_locationName = getIntent().getExtras().getString("com.peldalio.fuelbookmanager.fuelbookmanagerapp.name");

		TextView title = (TextView) findViewById(R.id.title_text);
		String titleText = getResources().getString(R.string.market_watch) + ": " + _locationName;
		title.setText(titleText);
		
		_progressDialog = null;
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// check to see if the login controller persisted because the user should still be logged in.
		LoginController lc = FuelbookManagerApp.getLoginController();
		if (lc != null && lc.isLoggedIn()) {
			// fetch the current price only if the user may edit it
			if( lc.canEditFuelPrice() ) {
				// The dialog is configured here, and GetPriceTask's onPostExecute dismisses it
				// when the task finishes.
				_progressDialog = new ProgressDialog(this);
				_progressDialog.setTitle(R.string.please_wait);
				_progressDialog.setMessage(getResources().getString(R.string.price_progress_text));
				_progressDialog.setCancelable(false);

				GetPriceTask priceTask = new GetPriceTask();
				priceTask.execute();
			}
			else {
				// INVISIBLE rather than GONE keeps the button's space in the layout.
				_updatePriceButton.setVisibility(View.INVISIBLE);
			}
		} else {
			// Without a logged-in controller no price is fetched, and clearToTop runs instead.
			FuelbookManagerApp.clearToTop(this);
		}
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater in = getMenuInflater();
		in.inflate(R.menu.logout,  menu);
		return true;
	}

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * @see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.logout:
			// Logs out the application-wide controller before clearToTop.
			FuelbookManagerApp.getLoginController().logout();
			FuelbookManagerApp.clearToTop(this);
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// A view matches at most one of the two buttons, so each click opens at most one screen.
		if( v == _searchButton ) {
			Intent i = new Intent(MarketWatchLanding.this, MarketWatchList.class);
			i.putExtra("com.peldalio.fuelbookmanager.fuelbookmanagerapp.id", _locationId);
			i.putExtra("com.peldalio.fuelbookmanager.fuelbookmanagerapp.name", _locationName);
			startActivity(i);
		}
		if( v == _updatePriceButton ) {
			Intent i = new Intent(MarketWatchLanding.this, FuelPriceActivity.class);
			i.putExtra("com.peldalio.fuelbookmanager.fuelbookmanagerapp.id", _locationId);
			i.putExtra("com.peldalio.fuelbookmanager.fuelbookmanagerapp.name", _locationName);
			// May still be null if the price task has not finished or found no location.
			i.putExtra("com.peldalio.fuelbookmanager.fuelbookmanagerapp.fuel_price", _currentPrice);
			startActivity(i);
		}
	}

}
