/*
 * Shows service-location search results either as markers on a map or as a list, and layers a
 * detail panel and a "more" panel over them. On creation it registers with the shared search
 * controller as its delegate and starts loading the map. When a location listener is set, it also
 * shows a blocking progress dialog and asks for the device location. The location callback, or a
 * lack of permission, then starts a nearby search or a city/state search, chosen by the arguments.
 * Results arrive through the delegate callbacks and become markers once both the map and the
 * activity exist; otherwise a flag defers drawing to onMapReady.
 */
package com.peldalio.fuelbook.fragment;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.GoodyearWindowInfoAdapter;
import com.peldalio.fuelbook.data.TMServiceSearchController;
import com.peldalio.fuelbookshared.model.TMServiceLocation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as map callback, search delegate and list-item handler, so the list, detail and more
 * fragments all route their actions back here.
 */
public class ServiceLocationsResultFragment extends FBBaseFragment
        implements OnMapReadyCallback,
        TMServiceSearchController.TMServiceSearchControllerDelegate,
        TMServiceLocationListItemViewHolder.ServiceLocationListItemHandler {

    /**
     * Keys for the arguments bundle written by newInstance and read back through getArguments()
     * whenever a search or panel needs them.
     */
    public static final String GOODYEAR_PHONE_NUMBER = "goodyearPhoneNumber";
    public static final String IS_QUICK_SEARCH = "isQuickSearch";
    public static final String STATE = "state";
    public static final String CITY = "city";

    /**
     * Arguments go in a Bundle rather than fields so they survive the framework re-creating the
     * fragment; null state or city values are stored as given.
     */
    public static ServiceLocationsResultFragment newInstance(boolean isQuickSearch,
                                                             String state,
                                                             String city,
                                                             String phoneNumber) {
        ServiceLocationsResultFragment fragment = new ServiceLocationsResultFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_QUICK_SEARCH, isQuickSearch);
        bundle.putString(CITY, city);
        bundle.putString(STATE, state);
        bundle.putString(GOODYEAR_PHONE_NUMBER, phoneNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Set only in onLocationRetrieved, so it stays null until a fix arrives; getCurrentLocation
     * and the detail panel then receive null.
     */
    private Location lastLocation;
    /**
     * True from onMoreClicked until the next activityBackPressed; while true the options menu is
     * emptied.
     */
    private boolean isShowingMoreFragment = false;
    /**
     * Detail panel for one marker, null whenever it is not shown; the map listeners test it to
     * decide whether to add or remove the panel.
     */
    private TMServiceLocationViewFragment serviceLocationViewFragment;
    private ServiceLocationsListFragment serviceLocationsListFragment;
    private GoogleMap mMap;
    /**
     * Set when results arrive before the map or activity exists; onMapReady then draws the
     * controller's stored results and clears it.
     */
    private boolean addMarkersFromSearchController = false;
    /**
     * Links each drawn marker back to its location so an info-window tap can open the matching
     * detail panel.
     */
    private Map<Marker, TMServiceLocation> markerTMServiceLocationMap = new HashMap<>();
    private TMServiceSearchController searchController;
    /**
     * Records whether the list overlay is showing; the menu item toggles it and
     * onCreateOptionsMenu reads it for the item title.
     */
    private displayState state = displayState.map;

    private enum displayState {
        map, list
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_service_locations_result, container, false);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady, so search results may come in before mMap is
        // set.
        mapFragment.getMapAsync(this);

        searchController = FuelbookApp.getServiceSearchController();
        // Makes the shared controller report didFindServiceLocation and
        // searchRequestDidFailWithError to this fragment.
        searchController.setDelegate(this);

        // With no listener attached, no dialog is shown and no location is requested, so no search
        // starts from here.
        if (locationAwareFragmentListener != null) {
            _progressDialog = new ProgressDialog(getContext());
            _progressDialog.setTitle(R.string.search_please_wait);
            _progressDialog.setMessage(getResources().getString(R.string.search_loading));
            // Not cancelable, so it stays up until a search callback or noLocationPermission
            // dismisses it.
            _progressDialog.setCancelable(false);
            _progressDialog.show();

            locationAwareFragmentListener.requestLocation();
        }
        ((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called on this
        // fragment.
        setHasOptionsMenu(true);

        return view;
    }


    // Location callbacks
    @Override
    public void noLocationPermission() {
        // A non-quick search can still run by city and state, passing lastLocation even if it is
        // null; a quick search needs a position, so it only dismisses the dialog.
        if (! getArguments().getBoolean(IS_QUICK_SEARCH, false)) {
            searchController.findDealerLocationsNearCityStateZip(lastLocation,
                    getArguments().getString(STATE),
                    getArguments().getString(CITY),
                    null,
                    this);
        } else if (_progressDialog != null) {
            _progressDialog.dismiss();
        }
    }

    @Override
    public void onLocationRetrieved(Location location) {
        // Kept so detail panels and getCurrentLocation can later measure from it.
        lastLocation = location;

        if (getArguments().getBoolean(IS_QUICK_SEARCH, false)) {
            searchController.findDealerLocationsNearLocation(location, this);
        } else {
            searchController.findDealerLocationsNearCityStateZip(lastLocation,
                    getArguments().getString(STATE),
                    getArguments().getString(CITY),
                    null,
                    this);
        }
    }

    // OnMapReadyCallback
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The my-location layer is turned on only when the activity reports location permission.
        if (((FBBaseActivity) getActivity()).hasLocationPermissions()) {
            mMap.setMyLocationEnabled(true);
        }

        mMap.setInfoWindowAdapter(new GoodyearWindowInfoAdapter(getContext()));
        // Tapping a marker closes any open detail panel; returning false keeps the map's default
        // of centring the marker and showing its info window.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (serviceLocationViewFragment != null) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                            .remove(serviceLocationViewFragment)
                            .commit();
                    serviceLocationViewFragment = null;
                }

                return false;
            }
        });
        // Opens a detail panel for the tapped info window only when none is open, so a tap while a
        // panel is showing does nothing.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                final TMServiceLocation location = markerTMServiceLocationMap.get(marker);

                if (serviceLocationViewFragment == null) {
                    serviceLocationViewFragment = TMServiceLocationViewFragment.newInstance(
                            lastLocation != null ?
                                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()) :
                                    null,
                            location,
                            getArguments().getString(GOODYEAR_PHONE_NUMBER));
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                            .add(R.id.fragment_holder2, serviceLocationViewFragment)
                            .commit();
                    // The handler lets the panel's map, phone and more actions call back into this
                    // fragment.
                    serviceLocationViewFragment.setHandler(ServiceLocationsResultFragment.this);
                }
            }
        });
        // Tapping empty map space dismisses the detail panel the same way a marker tap does.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (serviceLocationViewFragment != null) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                            .remove(serviceLocationViewFragment)
                            .commit();
                    serviceLocationViewFragment = null;
                }
            }
        });

        // Draws results that arrived before the map was ready; they are reread from the
        // controller, not from a saved list.
        if (addMarkersFromSearchController) {
            addSearchResultsToMap(searchController.getServiceLocations());
            addMarkersFromSearchController = false;
        }
    }

    // Tm Sservice search controller
    @Override
    public void didFindServiceLocation(List<TMServiceLocation> serviceLocations) {
        // The dialog is dismissed before drawing because these results end the search started in
        // onCreateView.
        if (_progressDialog != null) {
            _progressDialog.dismiss();
        }

        addSearchResultsToMap(serviceLocations);
    }

    @Override
    public void searchRequestDidFailWithError(final String err) {
        // Dismissal and the alert are posted to the UI thread, as addSearchResultsToMap does for
        // markers.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }

                ((FBBaseActivity) getActivity()).alertWithTitleAndMessage("Goodyear Error", err);
            }
        });
    }

    @Override
    public void didRefreshServices(List<String> serviceList) {
    }


    // Internal Methods
    private void addSearchResultsToMap(final List<TMServiceLocation> searchResults) {
        // In the deferred case only the flag is set; the results are not stored here, and
        // onMapReady reads them back from the controller.
        if (mMap == null || getActivity() == null) {
            addMarkersFromSearchController = true;
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Lookup entries from the previous search are dropped before new markers are
                // added.
                markerTMServiceLocationMap.clear();

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (TMServiceLocation location : searchResults) {
                    LatLng latLng = new LatLng(location.getGeoLocation().getLatitude(),
                            location.getGeoLocation().getLongitude());
                    builder.include(latLng);
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .title(location.getName())
                            .snippet(String.format("%s, %s", location.getCity(), location.getState()))
                            .position(latLng));
                    markerTMServiceLocationMap.put(marker, location);
                }
                // LatLngBounds.Builder.build() needs at least one included point, so this step
                // runs only when searchResults is non-empty.
                if (!searchResults.isEmpty()) {
                    LatLngBounds bounds = builder.build();
                    // The padding is 20 dp converted to pixels, so on a display with density 2.0
                    // the bounds get 40 px of margin.
                    mMap.animateCamera(CameraUpdateFactory
                            .newLatLngBounds(bounds, (int) (20 * getResources().getDisplayMetrics().density)));
                }
            }
        });
    }

    /**
     * Passes the controller's distance-sorted list straight through.
     */
    public List<TMServiceLocation> getServiceLocationsOrderedByDistance() {
        return searchController.getServiceLocationsSortedByDistance();
    }

    /**
     * Builds a new LatLng on each call and returns null before any location fix.
     */
    public LatLng getCurrentLocation() {
        return (lastLocation != null) ?
                new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()) :
                null;
    }


    // ServiceLocationListItemHandler overrides
    @Override
    public void onMapClicked(Intent intent) {
        // The intent is started unchanged.
        startActivity(intent);
    }

    @Override
    public void onPhoneClicked(Intent intent) {
        // The phone intent starts only when the activity says the device can place calls;
        // otherwise it shows a no-phone alert.
        if (((FBBaseActivity) getActivity()).hasPhoneAbility()) {
            startActivity(intent);
        } else {
            ((FBBaseActivity) getActivity()).alertNoPhone();
        }
    }

    @Override
    public void onMoreClicked(TMServiceLocation serviceLocation) {
        // The more panel receives the current position, which may be null, plus the location and
        // the phone-number argument.
        ServiceLocationMoreFragment fragment = ServiceLocationMoreFragment.newInstance(
                getCurrentLocation(),
                serviceLocation,
                getArguments().getString(GOODYEAR_PHONE_NUMBER)
        );
        fragment.setHandler(this);

        // Added to the back stack so Back pops it; the four animations cover enter, exit,
        // pop-enter and pop-exit.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
                        R.anim.slide_in_right, R.anim.slide_out_right)
                .addToBackStack(null)
                .add(R.id.fragment_holder2, fragment)
                .commit();
        isShowingMoreFragment = true;
        // Rebuilding the menu with the flag set makes onCreateOptionsMenu clear it.
        getActivity().invalidateOptionsMenu();

        // Fades out the panel underneath over 500 ms after a 200 ms delay; the detail panel wins
        // over the list when both exist.
        if (serviceLocationViewFragment != null) {
            ObjectAnimator a = ObjectAnimator.ofFloat(serviceLocationViewFragment.getView(),
                    View.ALPHA, 1, 0);
            a.setDuration(500);
            a.setStartDelay(200);
            a.start();
        } else if (serviceLocationsListFragment != null) {
            ObjectAnimator a = ObjectAnimator.ofFloat(serviceLocationsListFragment.getView(),
                    View.ALPHA, 1, 0);
            a.setDuration(500);
            a.setStartDelay(200);
            a.start();
        }
    }

    @Override
    public boolean activityBackPressed() {
        if (isShowingMoreFragment) {
            if (serviceLocationViewFragment != null) {
                ObjectAnimator a = ObjectAnimator.ofFloat(serviceLocationViewFragment.getView(),
                        View.ALPHA, 0, 1);
                a.setDuration(500);
                a.start();
            } else if (serviceLocationsListFragment != null) {
                ObjectAnimator a = ObjectAnimator.ofFloat(serviceLocationsListFragment.getView(),
                        View.ALPHA, 0, 1);
                a.setDuration(500);
                a.start();
            }
            isShowingMoreFragment = false;
            getActivity().invalidateOptionsMenu();
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isShowingMoreFragment) {
            // While the more panel covers the screen, no menu items are offered.
            menu.clear();
        } else {

            inflater.inflate(R.menu.service_locations_result_activity, menu);
            // The title names the view the tap switches to, so in list state it reads "Map".
            if (state == displayState.list) {
                menu.getItem(0).setTitle("Map");
            } else {
                menu.getItem(0).setTitle("List");
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.mi_map_list_item) {
            if (state == displayState.map) {
                // The list fragment is created once and reused on later toggles.
                if (serviceLocationsListFragment == null) {
                    serviceLocationsListFragment = ServiceLocationsListFragment.newInstance(
                            getArguments().getString(GOODYEAR_PHONE_NUMBER));
                    serviceLocationsListFragment.createAdapter(this);
                    serviceLocationsListFragment.setHandler(this);
                }
                // Replace removes whatever holds the container, including a detail panel, which is
                // why that reference is cleared next.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                        .replace(R.id.fragment_holder2, serviceLocationsListFragment)
                        .commit();
                serviceLocationViewFragment = null;
                state = displayState.list;
                getActivity().invalidateOptionsMenu();
            } else {
                // Removing the list uncovers the map again; the list instance is kept for the next
                // toggle.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                        .remove(serviceLocationsListFragment)
                        .commit();
                state = displayState.map;
                getActivity().invalidateOptionsMenu();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
