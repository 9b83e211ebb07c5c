/*
 * Shows fuel price search results as a list, with a progress bar and a status text for loading,
 * connection error and empty results. The host feeds data through setResults, which picks the view
 * state and, when searchController is available, builds a FuelstopAdapter through
 * initializeListView; every onResume asks the Listener for prices again. Tapping a row opens
 * FuelbookLocationDetailsFragment through the base class's fragmentListener. In white-label builds
 * a radio group selects a fuel type, which is stored, sent to the Listener, reapplied to each new
 * adapter and used for a fuel-specific empty message.
 */
package com.peldalio.fuelbook.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.FuelstopAdapter;
import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.peldalio.fuelbookshared.model.TMSortType;

import java.util.List;

public class FuelLocationsListFragment extends AdFragment implements IFBBaseFragment {
	/**
	 * Callback supplied by the host: getPrices is called on every resume and setFuelFilterType on
	 * each radio selection.
	 */
	public interface Listener {
		public void getPrices();
		public void setFuelFilterType(TMFuelFilterType theFilter);
	}

	private FuelstopAdapter _adapter;
	private ListView listView;
	public View _progressBar;
	private TextView _noResults;
	boolean mPowerSearch;
	/**
	 * Compared against TMSortType.IFTA.ordinal() to switch the adapter and details screen into
	 * IFTA mode; the default of -1 matches no sort type, so IFTA mode stays off until set.
	 */
	private int _sortOrdinal = -1;
	private Location currentLocation;
	private Listener listener;
	private RadioButton _dieselButton;
	private RadioButton _gasButton;
	private RadioButton _defButton;
	private RadioButton _cngButton;
	private RadioButton _lngButton;
	private static final String IS_PRELOADED = "isPreloaded";

	/**
	 * Seeded from the isPreloaded argument in onCreateView and cleared by the first setResults
	 * call, so at most one empty result shows the spinner.
	 */
	private boolean showLoadingOnFirstEmpty = false;

	/**
	 * Stays null until a white-label radio button is checked; initializeListView only applies it
	 * when non-null.
	 */
	private TMFuelFilterType filterType = null;

	/** Current location passed on to the details screen */
	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}

	public void set_sortOrdinal(int _sortOrdinal) {
		this._sortOrdinal = _sortOrdinal;
	}

	/** Set listener that loads prices and receives the selected fuel filter */
	public void setListener(final Listener listener) {
		this.listener = listener;
	}

	/**
	 * Null strings are left out of the bundle entirely; onCreateView reads back PowerSearch and
	 * isPreloaded.
	 */
	public static FuelLocationsListFragment newInstance(boolean isPowerSearch, String chains, String highways,
			String services, String states, boolean isPreloaded) {
		FuelLocationsListFragment f = new FuelLocationsListFragment();

		Bundle args = new Bundle();
		args.putBoolean("PowerSearch", isPowerSearch);

		if (chains != null) {
			args.putString("PowerSearchChains", chains);
		}

		if (highways != null) {
			args.putString("PowerSearchHighways", highways);
		}

		if (services != null) {
			args.putString("PowerSearchServices", services);
		}

		if (states != null) {
			args.putString("PowerSearchStates", states);
		}

		args.putBoolean(IS_PRELOADED, isPreloaded);

		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fuelbook_list, container, false);

		// Assumes arguments exist, so the fragment must be created through newInstance.
		showLoadingOnFirstEmpty = getArguments().getBoolean(IS_PRELOADED);
		mPowerSearch = getArguments().getBoolean("PowerSearch", false);

		bindAdUI(view);
		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (fragmentListener != null) {
					// The row's TMPrice supplies the location id, the hide-prices flag and itself;
					// currentLocation is passed as last set, possibly null.
					TMPrice fuelPriceSearchResult = (TMPrice) listView.getAdapter().getItem(position);

					final FuelbookLocationDetailsFragment fragment = FuelbookLocationDetailsFragment.newInstance(fuelPriceSearchResult
							.getFuelPriceLocation().getId(), fuelPriceSearchResult.hideFuelPrices(), _sortOrdinal == TMSortType.IFTA
							.ordinal(), currentLocation, fuelPriceSearchResult);

					fragmentListener.addFragment(fragment, false);
				}
			}
		});

		((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On a fresh start the controller comes from the app holder; after recreation the base
		// class's onActivityCreated handles restoring it.
		if (savedInstanceState == null) {
			searchController = FuelbookApp.getSearchController();
		}

		_progressBar = view.findViewById(R.id.search_progbar);
		_noResults = (TextView) view.findViewById(R.id.search_no_results);

		// Radio views are bound only here, so filterResultsWithButtonIndex can only run in
		// white-label builds where the buttons are non-null.
		if (((FBBaseActivity) getActivity()).isWhiteLabel()) {
			_dieselButton = (RadioButton) view.findViewById(R.id.filter_diesel);
			_gasButton = (RadioButton) view.findViewById(R.id.filter_gas);
			_defButton = (RadioButton) view.findViewById(R.id.filter_def);
			_cngButton = (RadioButton) view.findViewById(R.id.filter_cng);
			_lngButton = (RadioButton) view.findViewById(R.id.filter_lng);
			RadioGroup filterGroup = (RadioGroup) view.findViewById(R.id.filter_group);
			filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					filterResultsWithButtonIndex(checkedId);
				}
			});

		}

		return view;
	}

	private void filterResultsWithButtonIndex(int checkedId) {
		filterType = null;

		// Any id not matching the first four buttons falls through to LNG, including the -1 a
		// RadioGroup reports when its check is cleared.
		if (checkedId == _dieselButton.getId()) {
			filterType = TMFuelFilterType.DIESEL;
		} else if (checkedId == _gasButton.getId()) {
			filterType = TMFuelFilterType.GAS;
		} else if (checkedId == _defButton.getId()) {
			filterType = TMFuelFilterType.DEF;
		} else if (checkedId == _cngButton.getId()) {
			filterType = TMFuelFilterType.CNG;
		} else {
			filterType = TMFuelFilterType.LNG;
		}

		if (listener != null) {
			listener.setFuelFilterType(filterType);
		}

		updateUIBasedOnFilterType(filterType);
	}

	private void updateUIBasedOnFilterType(TMFuelFilterType tmFuelFilterType) {
		// With stops in the adapter the message is hidden; with no adapter or zero stops the text
		// names the selected fuel, e.g. CNG gives "No CNG Available".
		if (_adapter != null && _adapter.getFuelStopsCount() > 0) {
			_noResults.setVisibility(View.INVISIBLE);
		} else {
			String title = "";
			// tmFuelFilterType is never null here because its only caller always assigns one of
			// the five types before calling.
			switch (tmFuelFilterType) {
				case DIESEL:
					title = "No Diesel Available";
					break;
				case GAS:
					title = "No Gasoline Available";
					break;
				case DEF:
					title = "No DEF Available";
					break;
				case CNG:
					title = "No CNG Available";
					break;
				case LNG:
					title = "No LNG Available";
					break;
			}
			_noResults.setText(title);
			_noResults.setVisibility(View.VISIBLE);
		}
		getActivity().invalidateOptionsMenu();
	}

	public void initializeListView(final List<TMPrice> fuelPriceResults) {
		// searchController must be non-null here; both the empty and non-empty paths in setResults
		// check it.
		searchController.setDisplayedResults(fuelPriceResults);

		// A new adapter is built for each result set, and the IFTA flag is evaluated again at that
		// point.
		_adapter = new FuelstopAdapter(getActivity(), fuelPriceResults, _sortOrdinal == TMSortType.IFTA.ordinal());
		listView.setAdapter(_adapter);
		listView.setVisibility(View.VISIBLE);

		if (((FBBaseActivity) getActivity()).isWhiteLabel()) {
			// Reapplies the chosen fuel type to the new results so the filter persists across
			// reloads.
			if (filterType != null) {
				_adapter.setFuelstops(fuelPriceResults, filterType, false);
			}

		}
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The title depends on a boolean resource rather than on the isWhiteLabel check used
		// elsewhere.
		if (getContext().getResources().getBoolean(R.bool.is_pfj_white_label)) {
			((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Diesel");
		} else {
			((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Fuel List");
		}

		// The retained adapter is reattached so earlier results show again before getPrices
		// delivers new ones.
		if (_adapter != null) {
			listView.setAdapter(_adapter);
		}

		if (listener != null) {
			listener.getPrices();
		}
	}

	private boolean mNeedToAvoidAnimation = false;

	public void setmNeedToAvoidAnimation(boolean mNeedToAvoidAnimation) {
		this.mNeedToAvoidAnimation = mNeedToAvoidAnimation;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Transitions are skipped only when the flag is set and the fragment was created
		// preloaded; the empty Animation has no duration set.
		if (mNeedToAvoidAnimation && getArguments().getBoolean(IS_PRELOADED)) {
			Animation nextAnimation = new Animation() {};
			return nextAnimation;
		} else {

			return super.onCreateAnimation(transit, enter, nextAnim);
		}
	}

	public void setResults(final List<TMPrice> fuelPriceResults) {
		// With isPreloaded true, a first call with null or an empty list shows the spinner instead
		// of a message; a second empty call then falls to the no-results branch.
		if ((fuelPriceResults == null || fuelPriceResults.size() == 0) && showLoadingOnFirstEmpty) {
			_progressBar.setVisibility(View.VISIBLE);
			_noResults.setVisibility(View.GONE);

			showLoadingOnFirstEmpty = false;
		} else {
			showLoadingOnFirstEmpty = false;

			// A null list shows the connection error text and builds no list, leaving the progress
			// bar and any earlier adapter as they were.
			if (fuelPriceResults == null) {
				_noResults.setVisibility(View.VISIBLE);
				_noResults.setText(R.string.connection_error_message);
			} else if (fuelPriceResults.size() == 0) {
				_progressBar.setVisibility(View.GONE);
				_noResults.setVisibility(View.VISIBLE);
				_noResults.setText(R.string.no_search_results);

				// Empty results still go through initializeListView, so the old list is replaced
				// by an empty adapter and the controller records an empty result.
				if (searchController == null) {
					showSearchControllerUnavailableDialog();
				} else {
					initializeListView(fuelPriceResults);
				}
			} else {
				_noResults.setVisibility(View.INVISIBLE);

				_progressBar.setVisibility(View.GONE);

				if (searchController == null) {
					showSearchControllerUnavailableDialog();
				} else {
					initializeListView(fuelPriceResults);
				}
			}
		}
	}

	private void showSearchControllerUnavailableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.search_cannot_load_engine_title)
				.setMessage(R.string.search_cannot_load_engine_body)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		try {
			// show can throw, for example when the activity is no longer running; the dialog is
			// then simply not shown.
			builder.show();
		} catch (Exception e) {
			// Failure to show the dialog is ignored
		}
	}

}
