/*
 * Runs the diesel search screen: tappable rows for state, highway, chain, services and route
 * filters, plus one search button. The shared FuelPriceSearchController comes from FuelbookApp on
 * each resume, or is built on an InitializeSearchController task when absent. Until it exists,
 * _isLoaded is false, and any tapped action is stored in doAfterLoading while a non-cancelable
 * progress dialog is shown. When the task finishes it marks the fragment loaded, refreshes the
 * rows and replays the stored action through makeRequest, using the codes handleRequest dispatches
 * on. Loaded actions publish the controller back to FuelbookApp and then open the next fragment
 * through fragmentListener.
 */
package com.peldalio.fuelbook.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.peldalio.fuelbook.EnterCodeActivity;
import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FBRoutingController;
import com.peldalio.fuelbook.utility.SoundHelper;
import com.peldalio.fuelbook.view.RoutingRow;
import com.peldalio.fuelbook.view.SearchFilterRowEditText;
import com.peldalio.fuelbookshared.controller.FuelPriceSearchController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMChain;
import com.peldalio.fuelbookshared.model.TMHighway;
import com.peldalio.fuelbookshared.model.TMService;
import com.peldalio.fuelbookshared.model.TMState;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * searchController, _progressDialog, fragmentListener, bindAdUI, makeRequest and handleRequest are
 * not declared here, so they come from AdFragment or its ancestors.
 */
public class FuelbookSearchFragment extends AdFragment implements View.OnClickListener {
    private static final String TAG = "FuelbookSearchFragment";

    private SearchFilterRowEditText stateFilterRow, highwayFilterRow, chainFilterRow, servicesFilterRow;
    private RoutingRow routeFilterRow;
    private Button searchButton;
    /**
     * Gates every action. It is false while the controller is being built, and then each action is
     * queued in doAfterLoading instead of running.
     */
    private volatile boolean _isLoaded;
    /**
     * Discount fuel code taken from the activity on each resume and again in the background task;
     * both paths hand it to the controller.
     */
    private String _code;

    /**
     * Action to replay once the controller is loaded. The distinct codes 400–408 let handleRequest
     * tell the actions apart.
     */
    private enum DoAfterLoading {
        doNothing(400), quickSearch(401), powerSearch(402), resetSearch(403), stateFilter(404), highwayFilter(405), chainFilter(406), servicesFilter(407), routing(408);

        private int value;

        DoAfterLoading(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Holds only one pending action, so a second tap before loading replaces the first. It is
     * reset to doNothing after the replay.
     */
    private DoAfterLoading doAfterLoading = DoAfterLoading.doNothing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search, container, false);

        chainFilterRow = (SearchFilterRowEditText) view.findViewById(R.id.select_chain_layout);
        chainFilterRow.setPipVisible(true);
        chainFilterRow.setEditTextEnabled(false);

        // The route row is set up like the filter rows: its pip is shown and its text field
        // disabled, so it only reacts to taps.
        routeFilterRow = (RoutingRow) view.findViewById(R.id.select_route_layout);
        routeFilterRow.setPipVisible(true);
        routeFilterRow.setEditTextEnabled(false);
        // White-label builds hide the chain row, its divider and the route row. Listeners are
        // still attached below, but hidden views receive no taps.
        if (((FBBaseActivity) getActivity()).isWhiteLabel()) {
            chainFilterRow.setVisibility(View.GONE);
            view.findViewById(R.id.select_chain_divider).setVisibility(View.GONE);
            routeFilterRow.setVisibility(View.GONE);
        }

        bindAdUI(view);

        stateFilterRow = (SearchFilterRowEditText) view.findViewById(R.id.select_state_layout);
        stateFilterRow.setPipVisible(true);
        stateFilterRow.setEditTextEnabled(false);

        highwayFilterRow = (SearchFilterRowEditText) view.findViewById(R.id.select_highway_layout);
        highwayFilterRow.setPipVisible(true);
        highwayFilterRow.setEditTextEnabled(false);

        servicesFilterRow = (SearchFilterRowEditText) view.findViewById(R.id.select_services_layout);
        servicesFilterRow.setPipVisible(true);
        servicesFilterRow.setEditTextEnabled(false);

        searchButton = (Button) view.findViewById(R.id.quick_search_button);
        // onClick decides at tap time whether this button runs the power search or the nearby
        // search.
        searchButton.setOnClickListener(this);

        stateFilterRow.addOnClickListener(this);
        highwayFilterRow.addOnClickListener(this);
        chainFilterRow.addOnClickListener(this);

        servicesFilterRow.addOnClickListener(this);
        routeFilterRow.addOnClickListener(this);
        // The badge decision is read only when the view is created, so a new click count shows up
        // on the next view creation.
        routeFilterRow.shouldShowBadge(shouldShowRoutingBadges());
        // Enables the options menu that carries the code-entry and reset items handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Reads "routingClicks" from the private "RoutingBadge" preferences, defaulting to 0. The
     * badge shows while the count is 0 through 3; after the fourth recorded click the count is 4
     * and the badge is hidden.
     */
    private boolean shouldShowRoutingBadges() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("RoutingBadge", Context.MODE_PRIVATE);
        int clicks = sharedPreferences.getInt("routingClicks", 0);
        return clicks <= 3;
    }

    /**
     * Increments the stored click count. apply() writes asynchronously, so the caller does not
     * wait for the disk.
     */
    private void recordRoutingClick() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("RoutingBadge", Context.MODE_PRIVATE);
        int clicks = sharedPreferences.getInt("routingClicks", 0);
        sharedPreferences = getActivity().getSharedPreferences("RoutingBadge", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("routingClicks", clicks + 1).apply();
    }

    /**
     * The nearby-search button is enabled according to location permission, so the UI is refreshed
     * when permission is missing.
     */
    @Override
    public void noLocationPermission() {
        updateSearchFiltersUI();
    }

    @Override
    public void onLocationRetrieved(Location location) {
        updateSearchFiltersUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume, isLoaded = " + _isLoaded);

        // get discount fuel code from Activity
        _code = ((FBBaseActivity) getActivity()).getDiscountFuelCode();

        // Must run after _code is read, because an existing controller receives _code through
        // setDiscountCode.
        setSearchController();

        // White-label builds show the app icon with an empty title; other builds show the title
        // "Diesel".
        if (((FBBaseActivity) getActivity()).isWhiteLabel()) {
            ((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            ((FBBaseActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.icon);
            ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("");
        } else {
            ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Diesel");
        }

        ((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Get the search controller from FuelbookApp, creating it in the background if it does not exist yet
     */
    private void setSearchController() {
        // When FuelbookApp has no controller, the fragment is marked not loaded and a background
        // build starts. Otherwise it is marked loaded immediately, given the current code, and the
        // UI is refreshed.
        searchController = FuelbookApp.getSearchController();

        if (searchController == null) {
            _isLoaded = false;
            InitializeSearchController isc = new InitializeSearchController(getActivity());
            isc.execute();
        } else {
            _isLoaded = true;
            searchController.setDiscountCode(_code);
            updateSearchFiltersUI();
        }
    }

    /**
     * Stored in _progressDialog so onPostExecute can dismiss it. Because it is not cancelable, the
     * user cannot tap further actions until loading ends.
     */
    private void showSearchProgressDialog() {
        _progressDialog = new ProgressDialog(this.getContext());
        _progressDialog.setTitle(R.string.search_please_wait);
        _progressDialog.setMessage(this.getResources().getString(R.string.search_loading));
        _progressDialog.setCancelable(false);
        _progressDialog.show();
    }

    /**
     * Copies this fragment's controller into FuelbookApp so the app-wide reference matches. A null
     * controller is never stored.
     */
    private void updateAppSearchController() {
        Log.d(TAG, "updateAppSearchController; searchController is: " + this.searchController);
        if (searchController != null) {
            FuelbookApp.setSearchController(searchController);
        }
    }

    /**
     * Sets the button label, each filter row and the route row from the controller and the routing
     * controller. Any exception is caught and printed, which can leave the UI only partly updated.
     */
    private void updateSearchFiltersUI() {
        Log.d(TAG, "updateSearchFiltersUI");
        try {
            if (searchController == null) {
                Log.d(TAG, "at updateSearchFiltersUI, the searchController is: " + searchController);
            } else {
                // With filters selected, the button reads "power search" and is always enabled.
                // Without filters, it reads "quick nearby search" and is enabled only if the
                // activity has location permission.
                if (searchController.hasFilters()) {
                    searchButton.setText(this.getResources().getString(R.string.power_search));
                    searchButton.setEnabled(true);
                } else {
                    searchButton.setText(this.getResources().getString(R.string.quick_nearby_search));
                    searchButton.setEnabled(((FBBaseActivity) this.getActivity()).hasLocationPermissions());
                }

                ArrayList<TMState> stateList = searchController.getSelectedStates();
                int size = stateList.size();

                if (size > 0) {
                    // The list's toString is trimmed of its first and last characters, so a list
                    // printing as "[A, B]" becomes "A, B".
                    String stateAbbrStr = stateList.toString();
                    stateAbbrStr = stateAbbrStr.substring(1, stateAbbrStr.length() - 1);
                    stateFilterRow.setResultText(stateAbbrStr);
                } else {
                    // An empty selection returns the row to its unfiltered state.
                    stateFilterRow.resetFilter();
                }

                // ---------------------------------------------
                // set the chains list
                // ---------------------------------------------
                ArrayList<TMChain> chainList = searchController.getSelectedChains();
                size = chainList.size();

                if (size > 0) {
                    String chainStr = chainList.toString();
                    chainStr = chainStr.substring(1, chainStr.length() - 1);
                    chainFilterRow.setResultText(chainStr);
                } else {
                    chainFilterRow.resetFilter();
                }

                // ---------------------------------------------
                // set the highway list
                // ---------------------------------------------
                ArrayList<TMHighway> highwayList = searchController.getSelectedHighways();
                size = highwayList.size();

                if (size > 0) {
                    String highwayStr = highwayList.toString();
                    highwayStr = highwayStr.substring(1, highwayStr.length() - 1);
                    highwayFilterRow.setResultText(highwayStr);
                } else {
                    highwayFilterRow.resetFilter();
                }

                // ---------------------------------------------
                // set the services list
                // ---------------------------------------------
                ArrayList<TMService> servicesList = searchController.getSelectedServices();
                size = servicesList.size();

                if (size > 0) {
                    String serviceStr = servicesList.toString();
                    serviceStr = serviceStr.substring(1, serviceStr.length() - 1);
                    servicesFilterRow.setResultText(serviceStr);
                } else {
                    servicesFilterRow.resetFilter();
                }
            }

            // This block runs even when searchController is null. Route info overrides the earlier
            // button state: the button then reads "power search" and is enabled, whatever the
            // filter and permission state.
            FBRoutingController controller = FuelbookApp.getRoutingController();
            if (controller != null && controller.hasRouteInfo()) {
                routeFilterRow.switchToRoutingView();
                searchButton.setText(this.getResources().getString(R.string.power_search));
                searchButton.setEnabled(true);
                routeFilterRow.setOrigin(controller.getOrigin());
                routeFilterRow.setDestination(controller.getDestination());
            } else {
                routeFilterRow.switchToNormalView();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        // The home item is ignored. The method returns true for every item, including unknown
        // ones.
        switch (item.getItemId()) {
            case android.R.id.home:
                break;
            case R.id.mi_code:
                // Opens the code-entry screen. Any code entered there is read again in onResume.
                Intent codeIntent = new Intent(getActivity(), EnterCodeActivity.class);
                getActivity().startActivity(codeIntent);
                break;
            case R.id.mi_reset:
                doResetSearch();
                break;
        }

        return true;
    }

    /**
     * When loaded, publishes the controller, turns off top-ten mode, plays the button sound and
     * opens the map/list master with no filter JSON. When not loaded, it queues quickSearch and
     * shows the progress dialog.
     */
    private void doQuickSearch() {
        if (_isLoaded) {
            Log.d(TAG, "onClick, quickSearch, and searchController is: " + this.searchController);
            this.updateAppSearchController();
            searchController.setTopTen(false);
            SoundHelper.playOrangeButton(this.getContext());

            // The first argument is false here, where the power search passes true; the four
            // filter JSON arguments are null.
            Fragment fragment = MapListSwitchableMasterFragment.newInstance(false, null, null, null, null, false);
            if (fragmentListener != null) {
                fragmentListener.addFragment(fragment);
            }

            // Log the nearby search analytic event
            if (getContext() != null) {
                FirebaseAnalytics.getInstance(this.getContext()).logEvent("search_nearby", null);
            }
        } else {
            doAfterLoading = DoAfterLoading.quickSearch;
            showSearchProgressDialog();
        }
    }

    /**
     * Serializes each non-empty selection to JSON with Gson; empty or null selections stay null.
     * It opens RouteSelectFragment when route info exists and the filtered map/list otherwise. The
     * power and total events are logged in both cases.
     */
    private void doPowerSearch() {
        if (_isLoaded) {
            Log.d(TAG, "initiating power search, and existing searchController is: " + this.searchController);
            updateAppSearchController();
            SoundHelper.playOrangeButton(getContext());

            Gson gson = new Gson();
            FuelPriceSearchController fsc = null;
            // Falls back to FuelbookApp's controller when the field is null.
            if (this.searchController != null) {
                fsc = this.searchController;
            } else {
                fsc = FuelbookApp.getSearchController();
            }

            fsc.setTopTen(false);

            String chainJSON = null;
            String highwayJSON = null;
            String serviceJSON = null;
            String stateJSON = null;

            // Select chains
            if (fsc.getSelectedChains().size() > 0) {
                ArrayList<TMChain> chains = fsc.getSelectedChains();
                chainJSON = gson.toJson(chains);
            }

            // Select highways
            if (fsc.getSelectedHighways() != null && fsc.getSelectedHighways().size() > 0) {
                ArrayList<TMHighway> highways = fsc.getSelectedHighways();
                highwayJSON = gson.toJson(highways);
            }

            // Select services
            if (fsc.getSelectedServices() != null && fsc.getSelectedServices().size() > 0) {
                ArrayList<TMService> services = fsc.getSelectedServices();
                serviceJSON = gson.toJson(services);
            }

            // Select states
            if (fsc.getSelectedStates() != null && fsc.getSelectedStates().size() > 0) {
                ArrayList<TMState> states = fsc.getSelectedStates();
                stateJSON = gson.toJson(states);
            }

            // With route info present, the filter JSON built above is not passed on; the route
            // selection screen opens instead.
            if (FuelbookApp.getRoutingController() != null && FuelbookApp.getRoutingController().hasRouteInfo()) {
                // Log the route search analytic event
                if (getContext() != null) {
                    FirebaseAnalytics.getInstance(this.getContext()).logEvent("search_route", null);
                }

                Fragment fragment1 = new RouteSelectFragment();
                if (fragmentListener != null) {
                    fragmentListener.addFragment(fragment1);
                }
            } else {
                Fragment fragment = MapListSwitchableMasterFragment.newInstance(true, chainJSON, highwayJSON, serviceJSON, stateJSON, false);

                if (fragmentListener != null) {
                    fragmentListener.addFragment(fragment);
                }
            }

            // Log the search analytic event
            if (getContext() != null) {
                FirebaseAnalytics.getInstance(getContext()).logEvent("search_power", null);
                FirebaseAnalytics.getInstance(getContext()).logEvent("search_total", null);
            }
        } else {
            doAfterLoading = DoAfterLoading.powerSearch;
            showSearchProgressDialog();
        }
    }

    /**
     * Clears the filters and route info on the app-wide controllers, then refreshes the rows.
     * While not loaded, it queues resetSearch instead.
     */
    private void doResetSearch() {
        if (_isLoaded) {
            SoundHelper.playOrangeButton(this.getContext());

            // This local shadows the field and reads FuelbookApp's controller. After
            // setSearchController or the background task, that is the same object as the field.
            FuelPriceSearchController searchController = FuelbookApp.getSearchController();
            if (searchController != null) {
                searchController.resetFilters();
            }
            FBRoutingController fbRoutingController = FuelbookApp.getRoutingController();
            if (fbRoutingController != null) {
                fbRoutingController.resetRouteInfo();
            }
            updateSearchFiltersUI();
        } else {
            doAfterLoading = DoAfterLoading.resetSearch;
            showSearchProgressDialog();
        }
    }

    /**
     * The routing click is recorded only when a listener actually receives the RoutingFragment.
     */
    private void showRouting() {
        if (_isLoaded) {
            if (fragmentListener != null) {
                Fragment fragment = new RoutingFragment();

                fragmentListener.addFragment(fragment);
                recordRoutingClick();
            }
        } else {
            doAfterLoading = DoAfterLoading.routing;
            showSearchProgressDialog();
        }
    }

    /**
     * Publishes the controller before opening the list, so FuelbookApp holds this fragment's
     * controller when the list fragment is created.
     */
    private void showFilter(SearchFilterListFragment.filterType filterType) {
        if (_isLoaded) {
            Log.d(TAG, "search filter list activity states");
            updateAppSearchController();
            SearchFilterListFragment sflf = SearchFilterListFragment.newInstance(filterType);
            if (fragmentListener != null) {
                fragmentListener.addFragment(sflf);
            }
        } else {
            // Maps the filter type to its pending action, so the same row opens after loading
            // ends.
            switch (filterType) {
                case state:
                    doAfterLoading = DoAfterLoading.stateFilter;
                    break;
                case highway:
                    doAfterLoading = DoAfterLoading.highwayFilter;
                    break;
                case chain:
                    doAfterLoading = DoAfterLoading.chainFilter;
                    break;
                case service:
                    doAfterLoading = DoAfterLoading.servicesFilter;
                    break;
            }
            showSearchProgressDialog();
        }
    }

    /**
     * Views are matched by identity. The button runs the power search if filters are selected or
     * route info exists, the same test updateSearchFiltersUI uses for the label.
     */
    @Override
    public void onClick(View v) {
        if (v == searchButton) {
            if ((searchController != null && searchController.hasFilters()) || ((FuelbookApp.getRoutingController() != null && FuelbookApp.getRoutingController().hasRouteInfo()))) {
                doPowerSearch();
            } else {
                doQuickSearch();
            }
        } else if (v == stateFilterRow) {
            showFilter(SearchFilterListFragment.filterType.state);
        } else if (v == highwayFilterRow) {
            showFilter(SearchFilterListFragment.filterType.highway);
        } else if (v == chainFilterRow) {
            showFilter(SearchFilterListFragment.filterType.chain);
        } else if (v == servicesFilterRow) {
            showFilter(SearchFilterListFragment.filterType.service);
        } else if (v == routeFilterRow) {
            showRouting();
        }
    }

    /**
     * Dispatches on the DoAfterLoading codes. doNothing (400) has no branch. Each target method
     * checks _isLoaded again, so a call made while not loaded queues the action.
     */
    @Override
    protected void handleRequest(int requestCode) {
        if (requestCode == DoAfterLoading.quickSearch.getValue()) {
            doQuickSearch();
        } else if (requestCode == DoAfterLoading.chainFilter.getValue()) {
            showFilter(SearchFilterListFragment.filterType.chain);
        } else if (requestCode == DoAfterLoading.highwayFilter.getValue()) {
            showFilter(SearchFilterListFragment.filterType.highway);
        } else if (requestCode == DoAfterLoading.powerSearch.getValue()) {
            doPowerSearch();
        } else if (requestCode == DoAfterLoading.resetSearch.getValue()) {
            doResetSearch();
        } else if (requestCode == DoAfterLoading.stateFilter.getValue()) {
            showFilter(SearchFilterListFragment.filterType.state);
        } else if (requestCode == DoAfterLoading.servicesFilter.getValue()) {
            showFilter(SearchFilterListFragment.filterType.service);
        } else if (requestCode == DoAfterLoading.routing.getValue()) {
            showRouting();
        }
    }

    /**
     * An inner, non-static class, so it writes this fragment's _code, searchController and
     * _isLoaded and can call its methods directly.
     */
    class InitializeSearchController extends AsyncTask<Void, Void, Boolean> {
        private Activity activity;

        InitializeSearchController(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(TAG, "initializing search controller doInBackground");
            // The code is read again from the activity here, on the background thread, rather than
            // reusing the value from onResume.
            _code = ((FBBaseActivity) activity).getDiscountFuelCode();

            Log.d(TAG, "the fuelcode is: " + _code);

            // White-label builds create the controller as QUICK, all others as NORMAL.
            FuelbookApplicationType applicationType = ((FBBaseActivity) activity).isWhiteLabel() ? FuelbookApplicationType.QUICK : FuelbookApplicationType.NORMAL;
            FuelPriceSearchController controller = new FuelPriceSearchController(activity, _code, applicationType);

            // The new controller is stored on the fragment and then in FuelbookApp, before
            // onPostExecute marks the fragment loaded.
            searchController = controller;
            updateAppSearchController();

            FuelbookApp.getSearchController();
            // true is the only value returned, so when the task completes the result checks in
            // onPostExecute pass.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the fragment is no longer attached, the dialog, the pending action and _isLoaded
            // are left untouched.
            if (!FuelbookSearchFragment.this.isAdded() || FuelbookSearchFragment.this.isDetached())
                return;

            try {
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                    _progressDialog = null;
                }
            } catch (Exception e) {
            }

            if (result != null) {
                if (result) {
                    // mark this fragment as loaded.
                    _isLoaded = true;
                    updateSearchFiltersUI();
                    // Replays the single pending action with its matching code, then clears it so
                    // it runs only once.
                    if (doAfterLoading != DoAfterLoading.doNothing) {
                        switch (doAfterLoading) {
                            case quickSearch:
                                makeRequest(DoAfterLoading.quickSearch.getValue());
                                break;
                            case powerSearch:
                                makeRequest(DoAfterLoading.powerSearch.getValue());
                                break;
                            case resetSearch:
                                makeRequest(DoAfterLoading.resetSearch.getValue());
                                break;
                            case stateFilter:
                                makeRequest(DoAfterLoading.stateFilter.getValue());
                                break;
                            case highwayFilter:
                                makeRequest(DoAfterLoading.highwayFilter.getValue());
                                break;
                            case chainFilter:
                                makeRequest(DoAfterLoading.chainFilter.getValue());
                                break;
                            case servicesFilter:
                                makeRequest(DoAfterLoading.servicesFilter.getValue());
                                break;
                            case routing:
                                makeRequest(DoAfterLoading.routing.getValue());
                                break;
                            case doNothing:
                                break;
                        }
                        doAfterLoading = DoAfterLoading.doNothing;
                    }
                }
            }
        }
    }
}
