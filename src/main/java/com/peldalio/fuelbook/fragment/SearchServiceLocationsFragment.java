/*
 * Runs the service-location search screen, where the user enters a city, picks a state and
 * optional services, and then searches that area, runs a nearby search or opens the dialer with a
 * stored phone number. Search filters live in a TMServiceSearchController that is shared app-wide
 * through FuelbookApp. If no controller exists yet, InitializeServiceSearchController builds one
 * in the background, fetches the configuration that supplies the phone number and caches that
 * number in SharedPreferences. Until loading finishes, hasLoaded is false, so tapping state,
 * services, quick search or call shows a blocking progress dialog and records one pending action.
 * onPostExecute then dismisses the dialog, sets hasLoaded and replays the pending action as a
 * request code, which handleRequest turns back into the matching method.
 */
package com.peldalio.fuelbook.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.newmodel.TMConfiguration;
import com.peldalio.fuelbook.data.TMServiceSearchController;
import com.peldalio.fuelbook.view.CenteredDrawableButton;
import com.peldalio.fuelbook.view.SearchFilterRowEditText;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SearchServiceLocationsFragment extends FBBaseFragment {
    /**
     * Request codes for replaying pending actions, which onPostExecute passes to makeRequest and
     * handleRequest maps back to a method. For example, a state tap before loading ends stores
     * showStateSelect, which becomes 345 and then runs selectState again with hasLoaded now true.
     */
    private final static int SHOW_STATE = 345;
    private final static int SHOW_SERVICE = 346;
    private static final int QUICK_SEARCH = 347;
    private final static int CALL_GOODYEAR = 348;

    /**
     * A single slot for an action the user asked for while waiting. A second request before
     * loading ends overwrites the first, and onPostExecute resets the slot to doNothing after
     * replaying it.
     */
    private enum DoActionAfterLoad {
        showStateSelect,
        showServiceSelect,
        launchQuickSearch,
        callPhoneNumber,
        doNothing,
    }

    /**
     * Key in the SearchServiceLocations preferences file under which the fetched phone number is
     * cached between visits.
     */
    private final static String GOODYEAR_NUMBER = "goodyearNumber";
    private TMServiceSearchController searchController;
    /**
     * Stays false until a controller is available, either reused from FuelbookApp or built by the
     * background task. Every action that needs the controller checks this flag first.
     */
    private boolean hasLoaded = false;
    /**
     * Seeded from the cached preference in onCreateView and replaced when the configuration fetch
     * finds a number. It is passed on to each result fragment.
     */
    private String goodyearPhoneNumber = null;
    private DoActionAfterLoad doActionAfterLoad = DoActionAfterLoad.doNothing;
    private Button findDealerButton;
    private Button quickNearbySearchButton;
    private CenteredDrawableButton callGoodyearButton;
    private SearchFilterRowEditText selectCityRow;
    private SearchFilterRowEditText selectStateRow;
    private SearchFilterRowEditText selectServicesRow;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View toRet = inflater.inflate(R.layout.find_service_locations, container, false);
        ((FBBaseActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.icon);

        findDealerButton = (Button) toRet.findViewById(R.id.find_dealer_button);
        quickNearbySearchButton = (Button) toRet.findViewById(R.id.quick_search_button);
        callGoodyearButton = toRet.findViewById(R.id.call_goodyear_button);
        VectorDrawableCompat phone = VectorDrawableCompat.create(this.getResources(), R.drawable.phone_icon, getActivity().getTheme());
        phone.setTint(ContextCompat.getColor(getContext(), R.color.service_locations_yellow));
        callGoodyearButton.setCenterDrawable(phone);
        // Reading the cached number here lets the call button dial at once on later visits, even
        // while the controller is still loading.
        goodyearPhoneNumber = getActivity().getSharedPreferences("SearchServiceLocations", Context.MODE_PRIVATE).getString(GOODYEAR_NUMBER, null);

        selectCityRow = (SearchFilterRowEditText) toRet.findViewById(R.id.city_input_layout);
        selectCityRow.setOptionalVisibility(false);

        selectCityRow.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The dealer search stays disabled until the city has at least one character and a
                // state is selected, because searchByCityStateZip reads the selected state's
                // abbreviation without a null check.
                findDealerButton.setEnabled(selectCityRow.getText().length() > 0 && (searchController != null && searchController.getSelectedState() != null));
            }
        });

        selectStateRow = (SearchFilterRowEditText) toRet.findViewById(R.id.select_state_layout);
        selectStateRow.setPipVisible(true);
        selectStateRow.setOptionalVisibility(false);
        // The state and services rows are pick-only, so typing is disabled and a tap opens the
        // filter list instead.
        selectStateRow.setEditTextEnabled(false);

        selectServicesRow = (SearchFilterRowEditText) toRet.findViewById(R.id.select_services_layout);
        selectServicesRow.setPipVisible(true);
        selectServicesRow.setEditTextEnabled(false);

        // Must run after the rows are found, because reusing an existing controller resets those
        // rows through updateSearchFiltersUI.
        setSearchController();

        findDealerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button logs an analytics event and hides the keyboard before acting.
                SearchServiceLocationsFragment.this.sendAnalytics("didTapFindDealer");
                dismissSoftInputIfNeeded();
                searchByCityStateZip();
            }
        });

        quickNearbySearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchServiceLocationsFragment.this.sendAnalytics("didTapQuickNearbySearch");
                dismissSoftInputIfNeeded();
                // With permission, the search runs now. Otherwise the quick search is parked and a
                // location is requested, and onLocationRetrieved resumes it. Without a location
                // listener the tap does nothing beyond logging.
                if (((FBBaseActivity) getActivity()).hasLocationPermissions()) {
                    quickSearch();
                } else if (locationAwareFragmentListener != null) {
                    doActionAfterLoad = DoActionAfterLoad.launchQuickSearch;
                    locationAwareFragmentListener.requestLocation();
                }
            }
        });

        callGoodyearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchServiceLocationsFragment.this.sendAnalytics("didTapGoodyearRoadService");
                callGoodyear();
            }
        });

        selectStateRow.addOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the tapped row's window token to close the keyboard before the picker
                // screen is pushed.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                selectState();
            }
        });


        selectServicesRow.addOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                selectServices();
            }
        });

        setHasOptionsMenu(true);
        return toRet;
    }

    /**
     * Uses the root view's window token, so it only works while the fragment's view exists.
     */
    private void dismissSoftInputIfNeeded() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    @Override
    public void noLocationPermission() {
        // A nearby search needs location, so the button is turned off when permission is refused.
        quickNearbySearchButton.setEnabled(false);
    }

    @Override
    public void onLocationRetrieved(Location location) {
        // Only a quick search parked by the button reacts to a location fix. quickSearch may park
        // it again if loading has not finished.
        if (doActionAfterLoad == DoActionAfterLoad.launchQuickSearch) {
            doActionAfterLoad = DoActionAfterLoad.doNothing;
            quickSearch();
        }
    }

    @Override
    public void onPause() {
        //save things to cache
        super.onPause();
        // Copies the typed city into the controller so that onResume, or a later screen reusing
        // the controller, can restore it.
        if (searchController != null) {
            searchController.setCity(selectCityRow.getText());
        }
    }

    /**
     * Sends one analytics event off the main thread, and params[0] is the event name given to
     * sendAnalytics.
     */
    private class AnalyticsTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            TMWebService.sendGoodyearAnalytics(getContext(), params[0], FuelbookApplicationType.NORMAL);
            return null;
        }
    }

    @Override
    public void onResume() {
        //update things from cache
        super.onResume();
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_activity_find_service_locations));
        ((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Refills the rows from the controller, which the filter list screen may have changed. A
        // missing state or an empty services set clears that row, but a null city leaves the city
        // row as it was.
        if (searchController != null) {
            if (searchController.getSelectedState() != null) {
                selectStateRow.setResultText(searchController.getSelectedState().getAbbrevitation());
            } else {
                selectStateRow.resetFilter();
            }

            if (searchController.getSelectedServices().size() > 0) {
                selectServicesRow.setResultText(searchController.selectedServicesAsString());
            } else {
                selectServicesRow.resetFilter();
            }
            if (searchController.getCity() != null) {
                selectCityRow.setResultText(searchController.getCity());
            }
        }
        // Applies the same enablement rule as the city text watcher, now against the restored
        // values.
        findDealerButton.setEnabled(selectCityRow.getText().length() > 0 && (searchController != null && searchController.getSelectedState() != null));
    }

    @Override
    protected void handleRequest(int request) {
        if (request == SHOW_STATE) {
            selectState();
        } else if (request == SHOW_SERVICE) {
            selectServices();
        } else if (request == QUICK_SEARCH) {
            quickSearch();
        } else if (request == CALL_GOODYEAR) {
            callGoodyear();
        }
    }

    private void sendAnalytics(String name) {
        new AnalyticsTask().execute(name);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Clear all resets the controller's parameters and blanks the rows. Every item, including
        // unhandled ones, is reported as consumed by returning true.
        if (itemId == R.id.clear_all) {
            if (searchController != null) {
                searchController.resetSearchParameters();
                updateSearchFiltersUI();
            }
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reset_filters, menu);
    }

    /**
     * Clears only the rows and marks services as optional again. Controller values are untouched
     * here, so onResume refills the rows from whatever the controller still holds.
     */
    private void updateSearchFiltersUI() {
        selectServicesRow.resetFilter();
        selectServicesRow.setOptionalVisibility(true);
        selectStateRow.resetFilter();
        selectCityRow.resetFilter();
    }


    /**
     * When the controller is ready, this opens results in nearby mode (true, with no state or
     * city). Otherwise it shows a non-cancelable wait dialog and parks the search for
     * onPostExecute.
     */
    private void quickSearch() {
        if (hasLoaded) {
            if (fragmentListener != null) {
                ServiceLocationsResultFragment tmServiceResultFragment = ServiceLocationsResultFragment.newInstance(true, null, null, goodyearPhoneNumber);
                fragmentListener.addFragment(tmServiceResultFragment);
            }
        } else {
            _progressDialog = new ProgressDialog(getContext());
            _progressDialog.setTitle(R.string.search_please_wait);
            _progressDialog.setMessage(getResources().getString(R.string.search_loading));
            _progressDialog.setCancelable(false);
            _progressDialog.show();
            doActionAfterLoad = DoActionAfterLoad.launchQuickSearch;
        }
    }

    /**
     * Precondition: searchController and its selected state are non-null, which the
     * findDealerButton enablement rule ensures before this can be tapped.
     */
    private void searchByCityStateZip() {
        if (fragmentListener != null) {
            ServiceLocationsResultFragment tmServiceResultFragment = ServiceLocationsResultFragment.newInstance(false, searchController.getSelectedState().getAbbrevitation(), selectCityRow.getText(), goodyearPhoneNumber);
            fragmentListener.addFragment(tmServiceResultFragment);
        }
    }

    private void callGoodyear() {
        // Waits only when loading is unfinished and no cached number exists. In every other case
        // it opens the dialer with the number prefilled; ACTION_DIAL leaves placing the call to
        // the user.
        if (!hasLoaded && goodyearPhoneNumber == null) {
            doActionAfterLoad = DoActionAfterLoad.callPhoneNumber;
            _progressDialog = new ProgressDialog(getContext());
            _progressDialog.setTitle(R.string.search_please_wait);
            _progressDialog.setMessage(getResources().getString(R.string.search_loading));
            _progressDialog.setCancelable(false);
            _progressDialog.show();
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + goodyearPhoneNumber));
            startActivity(intent);

        }
    }


    private void selectState() {
        if (hasLoaded) {
            if (fragmentListener != null) {
                // Writes back the current city and publishes the controller app-wide before the
                // state list is pushed, so FuelbookApp holds this screen's values.
                updateAppSearchController();
                SearchFilterListFragment stateFragment = SearchFilterListFragment.newInstance(SearchFilterListFragment.filterType.singleState);
                fragmentListener.addFragment(stateFragment);
            }
        } else {
            doActionAfterLoad = DoActionAfterLoad.showStateSelect;
            _progressDialog = new ProgressDialog(getContext());
            _progressDialog.setTitle(R.string.search_please_wait);
            _progressDialog.setMessage(getResources().getString(R.string.search_loading));
            _progressDialog.setCancelable(false);
            _progressDialog.show();
        }
    }

    private void selectServices() {
        if (hasLoaded) {
            if (fragmentListener != null) {
                updateAppSearchController();
                SearchFilterListFragment servicesFragment = SearchFilterListFragment.newInstance(SearchFilterListFragment.filterType.goodyearServices);
                fragmentListener.addFragment(servicesFragment);
            }
        } else {
            doActionAfterLoad = DoActionAfterLoad.showServiceSelect;
            _progressDialog = new ProgressDialog(getContext());
            _progressDialog.setTitle(R.string.search_please_wait);
            _progressDialog.setMessage(getResources().getString(R.string.search_loading));
            _progressDialog.setCancelable(false);
            _progressDialog.show();
        }
    }

    /**
     * An empty city is stored as null, so onResume will not put an empty string back into the row.
     */
    private void updateAppSearchController() {
        if (searchController != null) {
            searchController.setCity((selectCityRow.getText().length() > 0 ? selectCityRow.getText() : null));
            FuelbookApp.setServiceSearchController(searchController);
        }
    }

    /**
     * A controller already held by FuelbookApp is reused and counts as loaded at once. Only when
     * none exists is the background task started, and hasLoaded stays false until that task
     * finishes.
     */
    private void setSearchController() {
        this.searchController = FuelbookApp.getServiceSearchController();
        if (this.searchController == null) {
            new SearchServiceLocationsFragment.InitializeServiceSearchController().execute();
        } else {
            this.hasLoaded = true;
            updateSearchFiltersUI();
        }
    }

    /**
     * Builds the controller off the main thread, publishes it, clears its parameters and then
     * fetches the configuration list for the phone number. The UI follow-up runs in onPostExecute.
     */
    class InitializeServiceSearchController extends AsyncTask<Void, Void, Boolean> {
        SharedPreferences sp;

        @Override
        protected void onPreExecute() {
            // The preferences handle is taken here, on the main thread while the activity is
            // present, for doInBackground to use.
            sp = getActivity().getSharedPreferences("SearchServiceLocations", Context.MODE_PRIVATE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A null context skips all work, and the result then only reports whether a controller
            // already existed.
            if (getContext() != null) {
                if (searchController == null) {
                    searchController = new TMServiceSearchController(getContext());
                } else {
                    searchController.refreshControllersFromWebService(getContext());
                    searchController.refreshControllersFromWebService(getContext());
                    searchController.refreshControllersFromWebService(getContext());
                }

                if (searchController != null) {
                    updateAppSearchController();
                    // Parameters are reset right after publishing, so a newly built controller
                    // starts with no state, city or services.
                    searchController.resetSearchParameters();
                }

                String resultsString = TMWebService.getTMConfiguration(FuelbookApp.getSharedApplication(), FuelbookApplicationType.NORMAL);

                Gson gson = new GsonBuilder().create();
                try {
                    // Only the first configuration entry is used, and a null or empty array leaves
                    // the cached number unchanged. commit writes synchronously, which is
                    // acceptable on this background thread.
                    TMConfiguration[] items = gson.fromJson(resultsString, TMConfiguration[].class);
                    if (items != null && items.length > 0) {
                        goodyearPhoneNumber = items[0].getGoodyearPhoneNumber();
                        sp.edit().putString(GOODYEAR_NUMBER, goodyearPhoneNumber).commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    //ignorable
                }
            }
            return (searchController != null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // When the fragment is no longer added, nothing here runs, so hasLoaded stays false
            // and the pending action is kept.
            if (isAdded() && !isDetached()) {
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }
                hasLoaded = true;
                // doNothing has no case, so nothing is replayed when no action was parked.
                switch (doActionAfterLoad) {
                    case showStateSelect:
                        makeRequest(SHOW_STATE);
                        break;
                    case showServiceSelect:
                        makeRequest(SHOW_SERVICE);
                        break;
                    case launchQuickSearch:
                        makeRequest(QUICK_SEARCH);
                        break;
                    case callPhoneNumber:
                        makeRequest(CALL_GOODYEAR);
                        break;
                }
                doActionAfterLoad = DoActionAfterLoad.doNothing;
            }
        }

    }
}
