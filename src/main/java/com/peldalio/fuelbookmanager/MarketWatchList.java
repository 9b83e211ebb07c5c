/*
 * Lists fuel prices near one location, identified by the id and name in the intent extras, with a
 * spinner to re-sort them. FetchMarketWatchResults loads the location's record, resets
 * MarketWatchController and asks it for prices near the location's latitude and longitude. It then
 * shows either the list or a no-results message. The fetch starts in onCreate; if it finishes
 * while the screen is stopped, _userGone makes it skip the views and set _refetchOnResume, so the
 * next onResume runs it again. Sorting only reorders the existing adapter: spinner position 0
 * sorts by price and any other position sorts by distance.
 */
package com.peldalio.fuelbookmanager;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldalio.fuelbookmanager.adapter.MarketWatchAdapter;
import com.peldalio.fuelbookmanager.adapter.SortSpinnerAdapter;
import com.peldalio.fuelbookmanager.controller.LoginController;
import com.peldalio.fuelbookmanager.controller.MarketWatchController;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.peldalio.fuelbookshared.model.TMSortType;
import com.formasytems.fuelbook.WebRequestableContext;

import java.util.ArrayList;

public class MarketWatchList extends FBLiveBaseActivity implements AdapterView.OnItemSelectedListener, WebRequestableContext {

	// UI components
	private ProgressBar _progressbar;
	private TextView _noResults;
	private ListView listView;	
	private Spinner _sortSpinner;

	/**
	 * Null until a fetch returns a non-empty list; the sort spinner is shown only in that same
	 * branch.
	 */
	private MarketWatchAdapter _adapter;
	
	// class members
	private int _currentSortType;
	
	/**
	 * True between onStop and onResume; it decides whether a finished fetch updates the views or
	 * flags a refetch.
	 */
	private boolean _userGone;
	
	/**
	 * Set when a fetch finished while the user was gone, so it runs again on resume.
	 */
	private boolean _refetchOnResume;
	
	private long _locationId;
	private String _locationName;
	
	class FetchMarketWatchResults extends AsyncTask<Void, Void, ArrayList<TMPrice>> {

		@Override
		protected ArrayList<TMPrice> doInBackground(Void... params) {
			// The location is loaded by id for the manager application type to get its
			// coordinates; without it there is no point to search around.
			TMLocationController locationController = new TMLocationController(_locationId, FuelbookApplicationType.MANAGER);
			TMLocation location = locationController.getLocation(MarketWatchList.this);
			if( location == null ) {
				return null;
			}
			// The static controller is reset before every nearby search, including refetches
			// started from onResume.
			MarketWatchController.resetController();
			ArrayList<TMPrice> nearby = MarketWatchController.getNearbyPrices(MarketWatchList.this, location.getLatitude(), location.getLongitude());
			return nearby;
		}

		@Override
		protected void onPostExecute(ArrayList<TMPrice> result) {
			super.onPostExecute(result);
			// Views are touched only while the screen is visible; otherwise the result is dropped
			// and a refetch is flagged.
			if( !_userGone ) {
				// Null and empty results are treated alike: both clear the list and show the
				// no-results text.
				if (result != null && result.size() != 0) {
					_sortSpinner.setVisibility(View.VISIBLE);
					_progressbar.setVisibility(View.GONE);
					_noResults.setVisibility(View.GONE);
					_adapter = new MarketWatchAdapter(MarketWatchList.this, result);
					listView.setVisibility(View.VISIBLE);
					listView.setAdapter(_adapter);
				}
				else {
					// The adapter is removed from the list view, while the _adapter field keeps
					// any earlier value.
					listView.setAdapter(null);
					_progressbar.setVisibility(View.GONE);
					_noResults.setVisibility(View.VISIBLE);
					_sortSpinner.setVisibility(View.GONE);
				}
			}
			else {
				_refetchOnResume = true;
			}
		}
		
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_watch_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Set before the spinner gets its selection, so the first selection callback at position 1
		// matches it and sorts nothing.
		_currentSortType = 1;
		
		_progressbar = (ProgressBar) findViewById(R.id.search_progbar);
		_noResults = (TextView) findViewById(R.id.search_no_results);
		
		Bundle bundle = getIntent().getExtras();
		_locationId = bundle.getLong("com.peldalio.fuelbookmanager.fuelbookmanagerapp.id");
		_locationName = bundle.getString("com.peldalio.fuelbookmanager.fuelbookmanagerapp.name");
		
		TextView title = (TextView) findViewById(R.id.title_text);
		String titleText = getResources().getString(R.string.market_watch) + ": " + _locationName;
		title.setText(titleText);
		
		_sortSpinner = (Spinner) findViewById(R.id.sort_by_spinner);
		ArrayList<String> list = TMSortType.getArrayList(getResources());
		// The entry at index 2 is removed from the choices; onItemSelected maps position 0 to
		// price sorting and every other position to distance.
		list.remove(2);
		SortSpinnerAdapter spinnerAdapter = new SortSpinnerAdapter(this, R.layout.spinner_with_drilldown,
				R.id.spinner_choice, R.layout.dropdown_checked_cell, list);
		_sortSpinner.setAdapter(spinnerAdapter);
		_sortSpinner.setSelection(_currentSortType);
		_sortSpinner.setOnItemSelectedListener(this);
		
		_userGone = false;
		_adapter = null;
		listView = (ListView) findViewById(R.id.market_list_view);
		// The fetch runs once per creation, and on resume only if its results arrived while the
		// screen was stopped. Otherwise returning to the screen keeps the old results.
		FetchMarketWatchResults fetchSearchResults = new FetchMarketWatchResults();
		fetchSearchResults.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared before the refetch check, so the refetched results are allowed to update the
		// views.
		_userGone = false;
		// For example, a fetch that finishes after onStop sets the flag; the next onResume clears
		// it and starts exactly one new fetch.
		if( _refetchOnResume ) {
			_refetchOnResume = false;
			new FetchMarketWatchResults().execute();
		}
		
		LoginController lc = FuelbookManagerApp.getLoginController();
		// Login is checked after any refetch has started; a missing or logged-out controller sends
		// the user away through clearToTop.
		if( lc == null || !lc.isLoggedIn() ) {
			FuelbookManagerApp.clearToTop(this);
		}
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		_userGone = true;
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
		// Reads from the private "fuelbook" preferences; a missing key gives the default passed in
		// each call, and for the token that default is null.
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

	/**
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Selecting the current position again is ignored, so the list is re-sorted only when the
		// position actually changes.
		if( _currentSortType != position ) {
			_currentSortType = position;
			if (_currentSortType == 0) {
				_adapter.sortByPrice();
			}
			else {
				_adapter.sortByDistance();
			}
		}
	}

	/**
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

}
