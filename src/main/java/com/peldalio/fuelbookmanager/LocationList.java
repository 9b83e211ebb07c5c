/*
 * Shows the locations the logged-in manager controls and opens one when a row is tapped. Each
 * onResume checks the shared login controller and, if it is still logged in, runs LocationTask to
 * fetch the managed locations in the background. The result decides between three outcomes: going
 * back to the login screen, showing a no-results message, or filling the list. Tapping a row shows
 * a blocking progress dialog and runs GetLocationTask, which loads that location's full record,
 * stores it back into the login controller and opens LocationHomeActivity with the location's id
 * and name. The WebRequestableContext methods supply the controllers with values from resources
 * and from the "fuelbook" shared preferences.
 */
package com.peldalio.fuelbookmanager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldalio.fuelbookmanager.adapter.LocationAdapter;
import com.peldalio.fuelbookmanager.controller.LoginController;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.formasytems.fuelbook.WebRequestableContext;

import java.util.ArrayList;

import net.midario.apispecific.GingerBread;

public class LocationList extends FBLiveBaseActivity implements AdapterView.OnItemClickListener, WebRequestableContext {
	// attributes
	private ListView listView;
	
	/**
	 * Built only once the location list comes back non-empty; onItemClick reads rows from it, so
	 * row clicks are wired up at the same moment.
	 */
	private LocationAdapter _adapter;
	private ProgressBar _progressBar;
	private TextView _noResults;

	private TextView _welcomeMessage;
	private TextView _welcomeMessage2;
	
	private ProgressDialog _progressDialog;
	
	private LoginController _loginController;

	/**
	 * Fetches managed locations off the main thread; a null controller yields null, which
	 * onPostExecute treats the same as a null fetch result.
	 */
	private class LocationTask extends AsyncTask<Void, Void, ArrayList<TMLocation>> {
		protected ArrayList<TMLocation> doInBackground(Void... arg0) {
			ArrayList<TMLocation> ids = null;
			if( _loginController != null ) {
				ids = _loginController.getManagedLocations(LocationList.this);
			}
			return ids;
		}

		protected void onPostExecute(ArrayList<TMLocation> locations) {
			Log.d(TAG, "the location results: " + locations);
			// Null sends the user back to the login screen; FLAG_ACTIVITY_CLEAR_TOP drops the
			// screens above MainActivity if it is already in the back stack.
			if( locations == null ) {
				Intent i = new Intent(LocationList.this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			else if (locations.size() == 0) {
				// An empty list is a valid answer, so only the no-results text replaces the
				// progress bar.
				_progressBar.setVisibility(View.GONE);
				_noResults.setVisibility(View.VISIBLE);
			}
			else {
				_progressBar.setVisibility(View.GONE);
				_noResults.setVisibility(View.GONE);
				_welcomeMessage.setVisibility(View.VISIBLE);
				_welcomeMessage2.setVisibility(View.VISIBLE);
				// A fresh adapter is made on every resume, since LocationTask runs each time
				// onResume finds a logged-in controller.
				_adapter = new LocationAdapter(LocationList.this, locations);
				listView.setAdapter(_adapter);
				listView.setVisibility(View.VISIBLE);
				Log.d(TAG, "the listview adapaters items: " + listView.getAdapter().getCount());

				// The click listener is set only here, after _adapter has been assigned, so
				// onItemClick always finds an adapter in place.
				listView.setOnItemClickListener(LocationList.this);
				
				// The helper is called only when the SDK level is above 8.
				if (Build.VERSION.SDK_INT > 8) {
					GingerBread.turnOffOverScrollFooter(listView);
				}
			}
		}
    }
	
	/**
	 * Loads one location's full record by id for the manager application type, then hands it to
	 * the next screen.
	 */
	private class GetLocationTask extends AsyncTask<Long, Void, TMLocation> {
		/**
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected TMLocation doInBackground(Long... params) {
			long id = params[0];
			TMLocationController locController = new TMLocationController(id, FuelbookApplicationType.MANAGER);
			TMLocation location = locController.getLocation(LocationList.this);
			return location;
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(TMLocation result) {
			// The dialog is dismissed whether or not the load succeeded; on a null result the user
			// simply stays on the list.
			if( _progressDialog != null ) {
				_progressDialog.dismiss();
			}
			if( result != null ) {
				// The freshly loaded record is passed to the login controller before the next
				// screen opens.
				_loginController.updateManagedLocation(LocationList.this, result);
				Intent i = new Intent(LocationList.this, LocationHomeActivity.class);
				// These are the same id and name keys that MarketWatchLanding and MarketWatchList
				// read from their own intents.
				i.putExtra("com.peldalio.fuelbookmanager.fuelbookmanagerapp.id", result.getId());
				i.putExtra("com.peldalio.fuelbookmanager.fuelbookmanagerapp.name", result.getName());
				startActivity(i);
			}
		}
		
	}

    
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.location_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.location_list_view);
		// Stays null until LocationTask delivers a non-empty list.
		_adapter = null;
		_noResults = (TextView) findViewById(R.id.locations_no_results);
		_progressBar = (ProgressBar) findViewById(R.id.locations_progbar);
	
		_welcomeMessage = (TextView) findViewById(R.id.welcome_message);
		_welcomeMessage2 = (TextView) findViewById(R.id.welcome_message2);
		// The screen starts in the loading state, with only the progress bar visible until
		// LocationTask finishes.
		_progressBar.setVisibility(View.VISIBLE);
		_noResults.setVisibility(View.GONE);
		_welcomeMessage.setVisibility(View.GONE);
		_welcomeMessage2.setVisibility(View.GONE);

		// Read from the application object, where MainActivity's LoginTask stores its controller
		// after a successful login.
		_loginController = FuelbookManagerApp.getLoginController();
		_progressDialog = null;
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// check to see if the login controller persisted because the user should still be logged in.
		if (_loginController != null && _loginController.isLoggedIn()) {
			// do the location fetch task
			new LocationTask().execute();
		} else {
			// Without a logged-in controller the fetch is skipped and the app's clearToTop
			// handling runs instead.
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
			// Logs out the application-wide controller rather than the field, then leaves through
			// clearToTop.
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

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click position indexes the adapter directly, so the tapped row and the fetched id
		// refer to the same location.
		TMLocation location = (TMLocation) _adapter.getItem(position);
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setTitle(R.string.please_wait);
		_progressDialog.setMessage(getResources().getString(R.string.please_wait_getting_location));
		// The dialog is not cancelable, so the user cannot act again until GetLocationTask's
		// onPostExecute dismisses it.
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		new GetLocationTask().execute(location.getId());
	}


	/**
	 * @see com.formasytems.fuelbook.WebRequestableContext#isWhiteLabel()
	 */
	@Override
	public boolean isWhiteLabel() {
		return getResources().getBoolean(R.bool.is_white_label);
	}

	/**
	 * @see com.formasytems.fuelbook.WebRequestableContext#shouldDisplayAllTabs()
	 */
	@Override
	public boolean shouldDisplayAllTabs() {
		return getResources().getBoolean(R.bool.should_display_all_tabs);
	}

	/**
	 * @see com.formasytems.fuelbook.WebRequestableContext#apiKey()
	 */
	@Override
	public String apiKey() {
		return getResources().getString(R.string.api_key);
	}

	/**
	 * @see com.formasytems.fuelbook.WebRequestableContext#baseURL()
	 */
	@Override
	public String baseURL() {
		return getResources().getString(R.string.url_base);
	}

	/**
	 * @see com.formasytems.fuelbook.WebRequestableContext#appAPIKey()
	 */
	@Override
	public String appAPIKey() {
		return getResources().getString(R.string.app_api_key);
	}

	/**
	 * @see com.formasytems.fuelbook.WebRequestableContext#getDiscountFuelCode()
	 */
	@Override
	public String getDiscountFuelCode() {
		// Both discount values come from the private "fuelbook" preferences; a missing key gives
		// the default passed in each call, and for the token that default is null.
		SharedPreferences pref = getSharedPreferences("fuelbook", MODE_PRIVATE);
		return pref.getString("DiscountProgram", "");
	}

	/**
	 * @see com.formasytems.fuelbook.WebRequestableContext#getDiscountToken()
	 */
	@Override
	public String getDiscountToken() {
		SharedPreferences pref = getSharedPreferences("fuelbook", MODE_PRIVATE);
		return pref.getString("DiscountToken", null);
	}

}
