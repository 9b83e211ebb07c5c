/*
 * Shows route search results as price pins on a map along the selected route, with tabs that
 * switch between the first ten results and all of them. onCreateView picks a camera position (the
 * one saved in onPause, the argument, or a default), adds or reuses the child map fragment and
 * requests the map. onMapReady draws the route polyline, registers the click listeners and draws
 * any results that arrived before the map was ready. The markers list is kept in the same order as
 * results, so a marker's index is its result's index. Tapping a marker opens an info window at the
 * bottom, and tapping the map, or a sort change that drops the selected result, closes it.
 */
package com.peldalio.fuelbook.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.view.RoutePriceMarker;
import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.peldalio.fuelbookshared.model.TMSortType;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * This fragment represents the map view on the route results
 */
public class LocationsMapFragment extends AdFragment implements OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener,
    GoogleMap.OnMapClickListener,
    RouteSearchInfoChildFragment.RouteSearchInfoChildFragmentListener {

	/**
	 * Bundle key shared by newInstance, which stores the camera position, and onCreateView, which
	 * reads it back.
	 */
	private static final String CAMERA_POSITION = "cameraPosition";
    protected GoogleMap mMap;

    private Location currentLocation;
    /**
     * Chooses which price amount the pins show, and is passed on to the info window and the
     * details screen; sortListWithType recomputes it from the sort type.
     */
    private boolean isLessIfta;
    /**
     * When set on a white-label app, pins show the price for this fuel type instead of the general
     * amount.
     */
    TMFuelFilterType fuelFilterType;

    /** This is a reference to the info window that shows at the bottom of the map when you tap a marker **/
	private RouteSearchInfoChildFragment routeSearchInfoChildFragment;

	// these are the markers on the map
    private ArrayList<Marker> markers;
    /**
     * Saved in onPause so a recreated view reopens where the user left the map; onCreateView only
     * reads the arguments while this is null.
     */
    protected CameraPosition cameraPosition;
    /**
     * Set whenever results cannot be drawn yet, so that onMapReady draws them once the map exists.
     */
    private boolean addMarkersOnLoad;
    /**
     * Kept so a re-sort can find the selected result's new index in the new list.
     */
    private TMPrice selectedPrice; // this is the result whose marker is represented by the info window

    private List<TMPrice> results;
    /**
     * Tab 0 selects top ten; any other tab selects all results.
     */
    private boolean isTopTen = true; // this is whether 10 symbols should be drawn or all
    /**
     * The camera fits itself to the markers at most once; this starts false when a camera position
     * came in the arguments.
     */
    private boolean shouldAnimateToLatLng = true;
    /**
     * Becomes true only in onMapReady when a search controller exists; until then addMarkersToMap
     * only defers drawing.
     */
    private boolean mapHasLoaded = false;

    public LocationsMapFragment() {
        markers = new ArrayList<Marker>();
    }

	public void setCurrentLocation(Location location) {
        currentLocation = location;
    }

	public void setLessIfta(boolean lessIFTA) {
        this.isLessIfta = lessIFTA;
    }

	public void setFuelFilterType(TMFuelFilterType fuelFilterType) {
        this.fuelFilterType = fuelFilterType;
    }

	/**
	 * A null position is still put in the bundle, so getParcelable returns null and onCreateView
	 * falls back to the default camera.
	 */
	public static LocationsMapFragment newInstance(CameraPosition cameraPosition) {
		// A camera position comes only with the route search's results, which have their own fragment.
		LocationsMapFragment fragment = cameraPosition != null ? new RouteSearchResultsFragment() : new LocationsMapFragment();
		Bundle args = new Bundle();
		args.putParcelable(CAMERA_POSITION, cameraPosition);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Measures with UNSPECIFIED specs so the view takes its natural size, lays it out at that size
	 * and draws it into a bitmap of the same size, which becomes a marker icon; the view does not
	 * need to be on screen.
	 */
	public static Bitmap createDrawableFromView(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}

	@Override
	public void onInfoWindowClicked(int position) {
        // The position is the index that onMarkerClick gave the info window, which equals the
        // result's index in results.
        TMPrice clickedPrice = results.get(position);
        if (fragmentListener != null) {
            FuelbookLocationDetailsFragment fragment = FuelbookLocationDetailsFragment.newInstance(
                clickedPrice.getFuelPriceLocation().getId(),
				clickedPrice.hideFuelPrices(),
                isLessIfta,
                currentLocation,
                clickedPrice
            );
            // Nothing opens when no fragment listener is set.
            fragmentListener.addFragment(fragment, false);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View container1 = inflater.inflate(R.layout.fragment_route_results, container, false);

		// setup switching between the top ten and all results
        TabLayout tabLayout = (TabLayout)container1.findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Redraws with the current results, so switching tabs removes or adds the markers
                // past the tenth.
                isTopTen = tab.getPosition() == 0;
                addMarkersToMap(results);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

		// setup the google map
        if(cameraPosition == null) {
		    cameraPosition = getArguments().getParcelable(CAMERA_POSITION);
	        if (cameraPosition == null) {
	            // Without an argument, the map starts on a fixed point at zoom 5, and
	            // shouldAnimateToLatLng stays true so the first drawn markers move the camera to
	            // fit them.
	            cameraPosition = CameraPosition.builder().target(new LatLng(44.967222222222226, -103.77166666666666)).zoom(5).build();
	        }
            else {
                // A given camera position is kept as is, so the camera never auto-fits to the
                // markers.
                shouldAnimateToLatLng = false;
            }
        }

        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_frag);
        // Reuses the map fragment that the child manager still holds, so a recreated view does not
        // add a second map.
        if (fragment == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.useViewLifecycleInFragment(true);
            options.camera(cameraPosition);
            fragment = SupportMapFragment.newInstance(options);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.map_frag, fragment, "mapFrag")
                    .commit();
        }

        // onMapReady runs once the map is available.
        fragment.getMapAsync(this);

		if(((FBBaseActivity)getActivity()).isWhiteLabel()) {
			container1.findViewById(R.id.routing_disclaimer).setVisibility(View.GONE);
		}

        ((FBBaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Route");

		return container1;
	}


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The my-location layer is only enabled with the fine location permission, since enabling
        // it without that permission throws a SecurityException.
        boolean permissionFl = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        mMap.setMyLocationEnabled(permissionFl);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        searchController = FuelbookApp.getSearchController();
        if (searchController != null) {
            // Restores the saved or initial camera on the map instance.
            if(cameraPosition != null) {
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            List<LatLng> route = searchController.getSelectedRoute();
            LatLngBounds.Builder builder = LatLngBounds.builder();
            if(route != null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.addAll(route);
                polylineOptions.color(getResources().getColor(R.color.routing_blue));


                // Guards get(0) and the last-element lookup against an empty route.
                if (searchController.getSelectedRoute().size() > 0) {
                    builder.include(searchController.getSelectedRoute().get(0));
                    builder.include(searchController.getSelectedRoute().get(searchController.getSelectedRoute().size()-1));
                }

                mMap.addPolyline(polylineOptions);
            }

			mMap.setOnMarkerClickListener(this);
		    mMap.setOnMapClickListener(this);
            // Without a search controller the map never counts as loaded, so markers stay
            // deferred.
            mapHasLoaded = true;
        }

        // Draws results that setResults delivered before the map was ready.
        if(addMarkersOnLoad) {
            addMarkersToMap(results);
        }
    }

	/**
	 * Only stores the results and flags them; drawing happens in onMapReady, a tab change or a
	 * sort change.
	 */
	public void setResults(List<TMPrice> results) {
        this.results = results;
        addMarkersOnLoad = true;
    }

	/**
	 * Replaces all pins with one pin per result shown by the current tab, then fits the camera to
	 * them once; if the map is not ready it only flags the results for onMapReady.
	 */
	private void addMarkersToMap(List<TMPrice> results) {
        this.results = results;
        if(mapHasLoaded) {
        	if (mMap != null) {
				// update the camera to animate to the correct lat/lng

				// create a latlngbounds object to encapsulate all prices we care about
                LatLngBounds.Builder builder = LatLngBounds.builder();

                // first, make sure we remove all markers currently on the map
                for (Marker oldMarker : markers) {
                    // Old pins are removed first so a redraw does not stack new pins on top of old
                    // ones.
                    oldMarker.remove();
                }
				markers.clear();

				// second, go through the results and draw all current markers
                boolean foundResult = false;
                // In top-ten mode the bound is min(10, size): 25 results draw 10 pins and 4
                // results draw 4; null results draw nothing.
                for (int i = 0; results != null && i < (isTopTen ? Math.min(10, results.size()) : results.size()); i++) {
                    TMPrice result = results.get(i);
                    RoutePriceMarker pricePin = new RoutePriceMarker(getContext());
                    // Ranking is zero-based, matching the result index.
                    pricePin.setRanking(i);

           			if(((FBBaseActivity)getActivity()).isWhiteLabel() && fuelFilterType != null) {
						// -1 is passed when the result hides its fuel prices.
						double price = -1;
						if(!result.hideFuelPrices()) {
							price = result.getFuelPriceAmountForFuelType(fuelFilterType);
						}
						pricePin.setPrice(price);


                    } else {
						double price = -1;
						if(!result.hideFuelPrices()) {
							price = isLessIfta ? result.getFuelPriceAmountLessIFTA() : result.getFuelPriceAmount();
						}
						pricePin.setPrice(price);
					}
                    pricePin.setLessIFTAVisibility(isLessIfta);
                    pricePin.setSpecialsVisibility(result.getFuelPriceLocation().hasCoupons());

                    MarkerOptions options = new MarkerOptions();
                    LatLng latLng = new LatLng(result.getFuelPriceLocation().getLatitude(), result.getFuelPriceLocation().getLongitude());
                    options.position(latLng);

                    builder.include(latLng);

                    options.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(pricePin)));
                    // The first result gets zIndex 10 and the tenth gets 1; later pins keep the
                    // default, so the top ten stay above them.
                    if (i < 10) {
                        options.zIndex(10 - i); // marker 1 should be 'on top'
                    }

                    Marker marker = mMap.addMarker(options);
                    // Appended in the same order as results, which onMarkerClick relies on to map
                    // a marker back to its result.
                    markers.add(marker);

                    foundResult = true;
                }

                // third, now that all markers are on the map, we need to update the camera
                if (foundResult && shouldAnimateToLatLng) {
                    shouldAnimateToLatLng = false;
                    // Building bounds needs at least one point, hence the foundResult check; the
                    // 80 dp padding becomes pixels, so at density 2 it is 160 px.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) (80 * getResources().getDisplayMetrics().density)));
                }
            } else {
                // Deferred until the map instance exists.
                addMarkersOnLoad = true;
            }
        } else {
            addMarkersOnLoad = true;
        }
    }

    /**
     * Updates the info window and the markers after the sort type has changed
     */
	protected void sortListWithType(int ordinal, List<TMPrice> results) {
        // Every sort type other than distance or price shows amounts less IFTA.
        isLessIfta = ordinal != TMSortType.DISTANCE.ordinal() && ordinal != TMSortType.PRICE.ordinal();

        this.results = results;
        // Runs before the redraw so the open info window is matched against the new list and
        // closed or re-indexed.
        updateInfoFragmentAfterMarkersChange(selectedPrice);
		addMarkersToMap(results);
    }

    @Override
    public void onPause() {
        if (mMap != null) {
            // Kept so onCreateView can restore the same view of the map.
            cameraPosition = mMap.getCameraPosition();
        }
        super.onPause();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
		// Any open info window is removed before a new one is added, so only one is shown.
		if (routeSearchInfoChildFragment != null) {
			getChildFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
					.remove(routeSearchInfoChildFragment).commit();
			routeSearchInfoChildFragment = null;
		}

		// The marker's index in markers is the result's index in results.
		TMPrice price = results.get(markers.indexOf(marker));
		routeSearchInfoChildFragment = RouteSearchInfoChildFragment.newInstance(getContext(), price, isLessIfta, markers.indexOf(marker));

		routeSearchInfoChildFragment.setFuelFilterType(fuelFilterType);
		selectedPrice = price;

		routeSearchInfoChildFragment.setListener(this);

		getChildFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
				.add(R.id.child_frag_holder, routeSearchInfoChildFragment).commit();

		// After 600 ms the child's setmNeedToAvoidAnimation flag is set; the try/catch logs the
		// failure when a map tap has already cleared the field.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					routeSearchInfoChildFragment.setmNeedToAvoidAnimation(true);
				} catch (Exception e) {
					Timber.e(e);
				}
			}
		}, 600);

		// Returning false keeps the map's default marker-click behaviour.
		return false;
    }

    // hides the info window when the map is tapped
    @Override
    public void onMapClick(LatLng latLng) {
    	if (routeSearchInfoChildFragment != null) {

			// The flag set after opening is cleared before the window is removed.
			routeSearchInfoChildFragment.setmNeedToAvoidAnimation(false);

			getChildFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
					.remove(routeSearchInfoChildFragment)
					.commitAllowingStateLoss();
    		routeSearchInfoChildFragment = null;
    	}
    }

    /**
     * Keeps the open info window consistent with a new results list: it closes when the selected
     * result is gone or no longer drawn, and otherwise shows it at its new index.
     */
    private void updateInfoFragmentAfterMarkersChange(TMPrice price) {
        if(routeSearchInfoChildFragment != null) {
            int positionIndex = -1;
            if(price != null) {
            	positionIndex = results.indexOf(price);
            } else {
            	selectedPrice = null;
            }

            // The window closes when the selected price is no longer in results, or in top-ten
            // mode when its index is past nine and its marker is not drawn. Otherwise
            // updateViews gets the index.
            if (positionIndex == -1 || (isTopTen && positionIndex > 9)) {
	            // onMapClick ignores the coordinate; it is reused here only to close the window.
	            onMapClick(new LatLng(0, 0));
            }
            else {
                // The window gets the new index, so a later tap on it opens the right result from
                // results.
                routeSearchInfoChildFragment.updateViews(price, positionIndex, isLessIfta);
            }
        }
    }
}
