/*
 * Shows fuel prices on a child map fragment and, on demand, a child list fragment laid over it,
 * switched from an action-bar item. A FuelPriceSearchController is either reused from the app
 * (preloaded case) or built from power-search filters passed in as JSON arguments. When a location
 * arrives, or permission is refused during a power search, a background task runs the search.
 * sortListWithType then applies the chosen sort and pushes the displayed results to whichever
 * children exist. The sort ordinal, fuel filter, display state and menu flag are shared fields
 * that the menu callbacks read and change.
 */
package com.peldalio.fuelbook.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.controller.FuelPriceSearchController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMChain;
import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.peldalio.fuelbookshared.model.TMHighway;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.peldalio.fuelbookshared.model.TMService;
import com.peldalio.fuelbookshared.model.TMSortType;
import com.peldalio.fuelbookshared.model.TMState;
import com.peldalio.fuelbookshared.model.TMWLSortType;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class MapListSwitchableMasterFragment extends AdFragment implements FuelLocationsListFragment.Listener{

    /**
     * Read from the "PowerSearch" argument in onCreateView. It decides whether a refused location
     * permission still searches, and whether the worker calls powerSearch or quickSearch.
     */
    boolean mPowerSearch;

    /**
     * Starts as map because the map child is always added first; the list is placed in its own
     * holder on top of it.
     */
    private DisplayState state = DisplayState.map;
    private LocationsMapFragment locationsMapFragment;
    private FuelLocationsListFragment locationsListFragment;
    private Location currentLocation;
    /**
     * The position of a label in this list is used as the sort ordinal and compared with
     * TMSortType or TMWLSortType ordinals, so the label order must match the enum order.
     */
    private ArrayList<String> sortTypes;
    private int _sortOrdinal = 0;
    /**
     * Stays false until a sort or search has finished; while false, onCreateOptionsMenu clears the
     * menu instead of inflating it.
     */
    private boolean shouldDisplayMenu = false;

    /**
     * Null until the list reports a filter; while null, a white-label price sort falls back to
     * FUEL_RATE_SORT.
     */
    private TMFuelFilterType fuelFilterType;

    private final static String CAMERA_POSITION = "cameraPosition";
    /**
     * True means the app-wide controller already holds results to show. False means this fragment
     * must build its own controller and search once a location is known.
     */
    private final static String IS_PRELOADED = "isPreloaded";

    private final static String SEARCH_REQUEST_DURATION_KEY = "FLLA-SEARCH_REQUEST_DURATION";


    /**
     * Map-first entry point: it marks the results as preloaded, so onCreateView reuses the app
     * controller and no web search is started.
     */
    public static MapListSwitchableMasterFragment newInstance(CameraPosition cameraPosition) {
        MapListSwitchableMasterFragment fragment = new MapListSwitchableMasterFragment();

        Bundle args = new Bundle();
        args.putParcelable(CAMERA_POSITION, cameraPosition);
        args.putBoolean(IS_PRELOADED, true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null filter strings are left out of the bundle, so createSearchControllerFromIntent finds no
     * key and passes null for that filter. isListDefaultState is stored under IS_PRELOADED; when
     * it is false, the list is shown at once and a new search runs.
     */
    public static MapListSwitchableMasterFragment newInstance(boolean isPowerSearch, String selectedChainsJSON, String selectedHighwaysJSON, String selectedServicesJSON, String selectedStatesJSON, boolean isListDefaultState) {

        MapListSwitchableMasterFragment fragment = new MapListSwitchableMasterFragment();
        Bundle args = new Bundle();

        args.putBoolean("PowerSearch", isPowerSearch);
        if (selectedChainsJSON != null) {
            args.putString("PowerSearchChains", selectedChainsJSON);
        }
        if (selectedHighwaysJSON != null) {
            args.putString("PowerSearchHighways", selectedHighwaysJSON);
        }
        if (selectedServicesJSON != null) {
            args.putString("PowerSearchServices", selectedServicesJSON);
        }
        if (selectedStatesJSON != null) {
            args.putString("PowerSearchStates", selectedStatesJSON);
        }
        args.putBoolean(IS_PRELOADED, isListDefaultState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // White-label builds offer a different set of sort labels, and sortListWithType interprets
        // the ordinals differently for them.
        if (((FBBaseActivity)getActivity()).isWhiteLabel()){
            sortTypes = TMWLSortType.getArrayList(getResources());
        }else{
            sortTypes = TMSortType.getArrayList(getResources());
        }

        mPowerSearch = getArguments().getBoolean("PowerSearch", false);

        View view = inflater.inflate(R.layout.fragment_map_list_switchable_master, container, false);
        CameraPosition cameraPosition = (CameraPosition)getArguments().getParcelable(CAMERA_POSITION);
        // Children are added only on first creation, because on recreation the child fragment
        // manager restores them itself. In that case the fragment references and the menu flag are
        // not set again here.
        if (savedInstanceState == null) {
            locationsMapFragment = LocationsMapFragment.newInstance(cameraPosition);
            getChildFragmentManager().beginTransaction().add(R.id.map_frag_holder, locationsMapFragment).commit();
            // Not preloaded: build the controller from the arguments and show the list without
            // animation. The search itself waits for onLocationRetrieved.
            if (!getArguments().getBoolean(IS_PRELOADED, false)) {
                this.searchController = createSearchControllerFromIntent(getActivity());
                switchToList(false);
            } else {
                // Preloaded: sort the existing results straight away. The list child does not
                // exist yet, so only the map receives them.
                this.searchController = FuelbookApp.getSearchController();
                sortListWithType(_sortOrdinal);
                shouldDisplayMenu = true;
            }
            setHasOptionsMenu(true);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        if (((FBBaseActivity)getActivity()).isWhiteLabel()){
            ((FBBaseActivity)getActivity()).getSupportActionBar().setIcon(null);
        }
        // The PFJ white-label resource flag picks the "Diesel" title; every other build uses "Fuel
        // List".
        if (getContext().getResources().getBoolean(R.bool.is_pfj_white_label)){
            ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Diesel");
        }else{
            ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Fuel List");
        }
        // The item at position 0 is relabelled "Map" while the list is showing, so its title names
        // the view it will switch to.
        if (shouldDisplayMenu){
            inflater.inflate(R.menu.route_search_results, menu);
            if (state == DisplayState.list){
                menu.getItem(0).setTitle("Map");
            }
        }else{
            menu.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for a location on every resume; the answer comes back through onLocationRetrieved
        // or noLocationPermission.
        if (locationAwareFragmentListener != null) locationAwareFragmentListener.requestLocation();
    }

    @Override
    public void onLocationRetrieved(Location location) {
        currentLocation = location;

        if (searchController == null) {
            searchController = createSearchControllerFromIntent(getActivity());
        }

        // getBoolean without a default returns false when the key is missing, so a fragment
        // without that argument starts a fresh search. Preloaded fragments just hand the last
        // results and the location to their attached children.
        if (!getArguments().getBoolean(IS_PRELOADED))
        {
            WebserviceWorker worker = new WebserviceWorker(getActivity());
            worker.execute();
        } else
        {
            if ((locationsListFragment != null) && (locationsListFragment.isAdded()) && (!locationsListFragment.isDetached()))
            {
                locationsListFragment.setCurrentLocation(currentLocation);
                locationsListFragment.initializeListView(searchController.getLastResults());
            }

            if ((locationsMapFragment != null) && (locationsMapFragment.isAdded()) && (!locationsMapFragment.isDetached()))
            {
                locationsMapFragment.setCurrentLocation(currentLocation);
            }
        }
    }

    @Override
    public void noLocationPermission() {


        // Without a location only a power search can run, because powerSearch has a variant with
        // no coordinates. A quick search needs coordinates, so nothing happens.
        if (!mPowerSearch)
            return;

        if (searchController == null)
        {
            searchController = createSearchControllerFromIntent(getActivity());
        }

        if (!getArguments().getBoolean(IS_PRELOADED))
        {
            WebserviceWorker worker = new WebserviceWorker(getActivity());
            worker.execute();
        } else
        {
            if ((locationsListFragment != null) && (locationsListFragment.isAdded()) && (!locationsListFragment.isDetached()))
            {
                locationsListFragment.initializeListView(searchController.getLastResults());
            }

        }
    }

    /**
     * Builds a controller from the power-search arguments and the activity's discount fuel code;
     * the activity must be an FBBaseActivity for the cast to hold.
     */
    private FuelPriceSearchController createSearchControllerFromIntent(Activity activity)
    {
        Gson gson = new Gson();
        FuelbookApplicationType applicationType;
        try{
            // White-label builds search as QUICK. If the resource lookup throws, for example when
            // the fragment has no resources attached, it falls back to NORMAL.
            applicationType = getResources().getBoolean(R.bool.is_white_label) ? FuelbookApplicationType.QUICK : FuelbookApplicationType.NORMAL;
        } catch (Exception e){
            e.printStackTrace();
            applicationType = FuelbookApplicationType.NORMAL;
        }

        // Each filter is decoded only when its key is present, otherwise null. The cast to
        // ArrayList works because Gson builds an ArrayList for a List type.
        ArrayList<TMChain> selectedChains = (getArguments().containsKey("PowerSearchChains")) ? (ArrayList<TMChain>)gson.fromJson(getArguments().getString("PowerSearchChains"), new TypeToken<List<TMChain>>(){}.getType()) : null;
        ArrayList<TMHighway> selectedHighways = (getArguments().containsKey("PowerSearchHighways")) ? (ArrayList<TMHighway>)gson.fromJson(getArguments().getString("PowerSearchHighways"), new TypeToken<List<TMHighway>>(){}.getType()) : null;
        ArrayList<TMService> selectedServices = (getArguments().containsKey("PowerSearchServices")) ? (ArrayList<TMService>)gson.fromJson(getArguments().getString("PowerSearchServices"), new TypeToken<List<TMService>>(){}.getType()) : null;
        ArrayList<TMState> selectedStates = (getArguments().containsKey("PowerSearchStates")) ? (ArrayList<TMState>)gson.fromJson(getArguments().getString("PowerSearchStates"), new TypeToken<List<TMState>>(){}.getType()) : null;

        FuelPriceSearchController searchController = new FuelPriceSearchController(
                activity,
                ((FBBaseActivity)activity).getDiscountFuelCode(),
                applicationType,
                selectedStates,
                selectedHighways,
                selectedChains,
                selectedServices);

        // Default sort is distance for white label and fuel price otherwise. If the lookup throws,
        // the controller keeps its own default order.
        try
        {
            if (getResources().getBoolean(R.bool.is_white_label)){
                searchController.setSortByDistance();
            }else{
                searchController.setSortByFuelPrice();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return searchController;
    }

    /**
     * Does nothing without a fragmentListener, and in that case state stays map.
     */
    private void switchToList(boolean animated) {
        if (fragmentListener != null) {
            Gson gson = new Gson();
            FuelPriceSearchController activeController = (searchController != null) ? searchController : FuelbookApp.getSearchController();
            // Each filter that is null or empty becomes null, so the list fragment gets no key for
            // it, the same as having no filter.
            String selectedChainsJSON = ((activeController.getSelectedChains() != null) && (activeController.getSelectedChains().size() > 0)) ? gson.toJson(activeController.getSelectedChains()) : null;
            String selectedHighwaysJSON = ((activeController.getSelectedHighways() != null) && (activeController.getSelectedHighways().size() > 0)) ? gson.toJson(activeController.getSelectedHighways()) : null;
            String selectedServicesJSON = ((activeController.getSelectedServices() != null) && (activeController.getSelectedServices().size() > 0)) ? gson.toJson(activeController.getSelectedServices()) : null;
            String selectedStatesJSON = ((activeController.getSelectedStates() != null) && (activeController.getSelectedStates().size() > 0)) ? gson.toJson(activeController.getSelectedStates()) : null;

            // The list fragment is created once and reused on later toggles. Setting the listener
            // routes its filter and price callbacks back to this fragment.
            if (locationsListFragment == null)
            {
                locationsListFragment = FuelLocationsListFragment.newInstance(true, selectedChainsJSON, selectedHighwaysJSON, selectedServicesJSON, selectedStatesJSON, true);
                locationsListFragment.setListener(this);
            }
            if (animated) {
                getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom).replace(R.id.list_frag_holder, locationsListFragment).commit();
            } else {
                getChildFragmentManager().beginTransaction().replace(R.id.list_frag_holder, locationsListFragment).commit();
            }
            // 600 ms after the list is shown it is told to avoid animation; switchToMap resets the
            // flag to false before removing it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationsListFragment.setmNeedToAvoidAnimation(true);
                }
            }, 600);
            state = DisplayState.list;
        }
    }


    /**
     * locationsListFragment is never null here: state only becomes list inside switchToList after
     * the fragment is created, and this is only reached from list state.
     */
    private void switchToMap() {
        locationsListFragment.setmNeedToAvoidAnimation(false);
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom).remove(locationsListFragment).commit();
        state = DisplayState.map;
    }

    /**
     * The callback from the list narrows the controller's results to the filter, stores the
     * filter, then re-sorts with the current ordinal so both children refresh.
     */
    @Override
    public void setFuelFilterType(TMFuelFilterType filterType){
        searchController.filteredListForFilterType(filterType);
        fuelFilterType = filterType;
        sortListWithType(_sortOrdinal);
    }

    /**
     * Maps an ordinal to a comparator. Outside white label, DISTANCE picks DISTANCE_SORT, PRICE
     * picks FUEL_RATE_SORT and any other ordinal picks LESS_IFTA_SORT. In white label, anything
     * that is not DISTANCE sorts by price, using QF_COMPARATOR_FOR_PRICE(filter) once a filter is
     * set.
     */
    protected void sortListWithType(int sortOrdinal) {
        _sortOrdinal = sortOrdinal;
        if (((FBBaseActivity)getActivity()).isWhiteLabel()){
            if (_sortOrdinal == TMWLSortType.DISTANCE.ordinal()){
                searchController.sortedListForSortType(TMPrice.DISTANCE_SORT);
            }else{
                if (fuelFilterType == null){
                    searchController.sortedListForSortType(TMPrice.FUEL_RATE_SORT);
                }else{
                    searchController.sortedListForSortType(TMPrice.QF_COMPARATOR_FOR_PRICE(fuelFilterType));
                }
            }
        }else{
            if (_sortOrdinal == TMSortType.DISTANCE.ordinal()){
                searchController.sortedListForSortType(TMPrice.DISTANCE_SORT);
            }else if (_sortOrdinal == TMSortType.PRICE.ordinal()){
                searchController.sortedListForSortType(TMPrice.FUEL_RATE_SORT);
            }else{
                searchController.sortedListForSortType(TMPrice.LESS_IFTA_SORT);
            }
        }
        // Only an attached list gets the new results and ordinal, and that is also the point where
        // the menu becomes visible.
        if ((locationsListFragment != null) && (locationsListFragment.isAdded()) && (!locationsListFragment.isDetached())) {
            locationsListFragment.set_sortOrdinal(_sortOrdinal);
            locationsListFragment.setResults(searchController.getDisplayedResults());
            shouldDisplayMenu = true;
            setHasOptionsMenu(true);
        }
        // An attached map receives the filter type and the sorted results. A map that exists but
        // is not attached still gets the sorted results, without the filter.
        if ((locationsMapFragment != null) && (locationsMapFragment.isAdded()) && (!locationsMapFragment.isDetached())){
            locationsMapFragment.setFuelFilterType(fuelFilterType);
            locationsMapFragment.sortListWithType(sortOrdinal, searchController.getDisplayedResults());
        }else {
            if (locationsMapFragment != null){
                locationsMapFragment.sortListWithType(sortOrdinal, searchController.getDisplayedResults());
            }
        }
    }

    private enum DisplayState {map, list}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mi_list)
        {
            if (state == DisplayState.map)
            {
                switchToList(true);
            } else
            {
                switchToMap();
            }
            // Rebuilds the menu so onCreateOptionsMenu relabels the toggle for the new state.
            getActivity().invalidateOptionsMenu();
            return true;
        } else if (item.getItemId() == R.id.mi_sort)
        {
            // The popup is anchored to the activity view whose id matches the sort item, and it
            // lists one entry per sort label.
            PopupMenu popupMenu = new PopupMenu(getContext(), getActivity().findViewById(item.getItemId()));
            for (String sortName : sortTypes) {
                popupMenu.getMenu().add(sortName);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Converts the clicked label back to its index; for example, the second label
                    // gives 1. Choosing the sort that is already active does nothing.
                    int sortType = sortTypes.indexOf(item.getTitle().toString());
                    if (_sortOrdinal != sortType)
                    {
                        sortListWithType(sortType);
                    }
                    return true;
                }
            });
            popupMenu.show();
            return true;
        } else if (item.getItemId() == android.R.id.home)
        {
            getActivity().onBackPressed();
            return true;
        } else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The list's price callback re-applies the current sort, which pushes the controller's
     * displayed results to both children again.
     */
    @Override
    public void getPrices() {
        sortListWithType(_sortOrdinal);
    }


    /**
     * Called from the worker when no controller can be built; any exception thrown while showing
     * the dialog is ignored.
     */
    private void showSearchControllerUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.search_cannot_load_engine_title)
                .setMessage(R.string.search_cannot_load_engine_body)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        try {
            builder.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void hideAd() {
        // Ad changes are passed on only while the list is showing, since the ads are shown by the
        // list child.
        if (state == DisplayState.list) {
            if (locationsListFragment != null)
                locationsListFragment.hideAd();
        }
    }

    @Override
    public void updateAdView() {
        if (state == DisplayState.list) {
            if (locationsListFragment != null)
                locationsListFragment.updateAdView();
        }
    }



    /**
     * Runs the search off the main thread. onPostExecute reads the results back from the
     * controller through sortListWithType, not from the returned list.
     */
    private class WebserviceWorker extends AsyncTask<Void, Void, ArrayList<TMPrice>> {

        private Activity activity;

        public WebserviceWorker(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the list's progress bar only when the list is attached.
            if ((locationsListFragment != null) && (locationsListFragment.isAdded()) && (!locationsListFragment.isDetached())) {
                locationsListFragment._progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<TMPrice> doInBackground(Void... voids) {
            Location loc = null;
            if (currentLocation != null)
                loc = currentLocation;
            if (activity != null) {
                // Without a location, the power search runs without coordinates. With a location,
                // the existing controller is used only if it has filters; otherwise one is rebuilt
                // from the arguments.
                if(mPowerSearch){

                    if (loc == null){
                        // Power Search w/o a location
                        return searchController.powerSearch(activity);
                    }else{
                        // power search
                        if ((searchController != null) && (searchController.hasFilters())){
                            return searchController.powerSearch(activity, loc.getLatitude(), loc.getLongitude());
                        }else{
                            searchController = createSearchControllerFromIntent(activity);
                            if (searchController != null){
                                return searchController.powerSearch(activity, loc.getLatitude(), loc.getLongitude());
                            }else{
                                showSearchControllerUnavailableDialog();
                            }
                        }
                    }
                }else{
                    // A quick search needs a location; without one the task returns null and
                    // onPostExecute just re-sorts whatever the controller holds.
                    if (loc != null)
                    {
                        if (searchController == null)
                        {
                            searchController = createSearchControllerFromIntent(activity);
                        }
                        if (searchController != null)
                        {
                            return searchController.quickSearch(activity, loc.getLatitude(), loc.getLongitude());
                        } else
                        {
                            searchController = createSearchControllerFromIntent(activity);
                            return searchController.quickSearch(activity, loc.getLatitude(), loc.getLongitude());
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<TMPrice> result) {
            // The UI is touched only while this fragment is still attached. The list is cleared
            // first, then sortListWithType fills it and the map from the controller and the menu
            // is enabled.
            if ((isAdded()) && (!isDetached()))
            {
                if ((locationsListFragment != null) && (locationsListFragment.isAdded()) && (!locationsListFragment.isDetached()))
                {
                    locationsListFragment.setResults(new ArrayList<>());
                }

                sortListWithType(_sortOrdinal);
                shouldDisplayMenu = true;
                setHasOptionsMenu(true);
            }

        }
    }

}
