/*
 * Shows the alternative routes from the routing controller on a Google map, each as a clickable
 * polyline with a travel-time label, and then runs a fuel price search along the chosen route.
 * onCreateView sets up the map and asks for a location, and the location callbacks ask the routing
 * controller for directions. When the directions answer arrives, it is drawn at once if the map is
 * ready; otherwise a flag defers drawing to onMapReady. The polylines and markers lists are kept
 * in the same order as the response's routes, and the selected route's points are stored in
 * searchController. Picking a route starts RouteSearchTask, whose result either opens the next
 * fragment or shows a failure dialog.
 */
package com.peldalio.fuelbook.fragment;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FBRoutingController;
import com.peldalio.fuelbookshared.controller.FuelPriceSearchController;
import com.peldalio.fuelbookshared.model.TMPrice;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;

import net.midario.khtoolbox.googlemaps.directions.DirectionsController;
import net.midario.khtoolbox.googlemaps.directions.model.Route;

public class RouteSelectFragment extends FBBaseFragment implements OnMapReadyCallback,
        DirectionsController.DirectionsControllerDelegate,
        GoogleMap.OnPolylineClickListener,
        GoogleMap.OnMarkerClickListener{

    /**
     * Request codes given to makeRequest and told apart in handleRequest.
     */
    private static final int ROUTE_SELECTED = 555;
    private static final int DRAW_ROUTE_ON_MAP = 666;
    private static final int SEARCH_FAILED = 777;

    /**
     * These two flags handle the race between the map loading and directions arriving. Whichever
     * comes second triggers the draw.
     */
    private boolean mapHasLoaded = false;
    private boolean directionsReadyOnMapLoad = false;

    private Location currentLocation;

    private GoogleMap mMap;
    private CameraPosition cameraPosition;

    private FBRoutingController routingController;

    private IconGenerator iconFactory;

    private Button selectedRouteButton;

    /**
     * Index i in polylines and markers matches route i in the directions response. onPolylineClick
     * and onMarkerClick rely on this to find a route's line and label.
     */
    private ArrayList<Polyline> polylines = new ArrayList<>();
    private ArrayList<Marker> markers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_route_select, container, false);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map_frag);

        // No map child exists yet, so one is created with the saved camera position, or a fixed
        // default target at zoom 5 when nothing is saved.
        if(mapFragment == null){

            if(cameraPosition == null){
                cameraPosition = CameraPosition.builder().target(new LatLng(44.967222222222226, -103.77166666666666)).zoom(5f).build();
            }
            GoogleMapOptions mapOptions = new GoogleMapOptions();
            mapOptions.useViewLifecycleInFragment(true);
            mapOptions.camera(cameraPosition);
            mapFragment = SupportMapFragment.newInstance(mapOptions);

            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.map_frag, mapFragment, "mapFrag")
                    .commit();

            // The position has been handed to the new map, so it is cleared. drawRoutesOnMap then
            // fits the camera to the routes instead of moving it back here.
            cameraPosition = null;
        }
        // The map goes with the view (useViewLifecycleInFragment), so a new view waits for its own.
        mapHasLoaded = false;

        selectedRouteButton = (Button)v.findViewById(R.id.select_route_button);
        selectedRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRouteSelected();
            }
        });

        // Getting the Google Map
        mapFragment.getMapAsync(this);

        routingController = FuelbookApp.getRoutingController();
        iconFactory = new IconGenerator(getContext());

        // A search controller kept by the retained instance is reused when the view is rebuilt
        // from saved state; otherwise the app-wide one is fetched.
        if(savedInstanceState == null || searchController == null){
            searchController = FuelbookApp.getSearchController();
        }

        // Directions are started from onLocationRetrieved or noLocationPermission below, not from
        // this method.
        locationAwareFragmentListener.requestLocation();
        ((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Route");
        setHasOptionsMenu(true);
        // The retained instance keeps polylines, markers and cameraPosition across activity
        // recreation. That is how the location callbacks can tell that routes were already
        // fetched.
        setRetainInstance(true);
        return v;
    }

    @Override
    public void onPause() {
        // Saving the camera here lets the next draw restore the user's view instead of re-fitting
        // it to the route bounds.
        if(mMap != null){
            cameraPosition = mMap.getCameraPosition();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void onRouteSelected(){
        new RouteSearchTask().execute();
    }

    @Override
    public void onLocationRetrieved(Location location) {
        currentLocation = location;

        // An empty polylines list means no routes have been drawn yet, so directions are
        // requested. Otherwise the existing response is simply redrawn, for example after the view
        // was recreated.
        if(polylines.size() == 0){

            if(routingController == null){
                routingController = FuelbookApp.getRoutingController();
            }

            if(routingController != null){
                routingController.requestDirections(currentLocation, this);
            }
        }else{
            onDirectionsResponseReceived();
        }
    }

    @Override
    public void noLocationPermission() {
        if(polylines.size() == 0){
            // Without permission, directions are requested with no origin location.
            routingController.requestDirections(null, this);
        }else{
            onDirectionsResponseReceived();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapHasLoaded = true;

        mMap = googleMap;
        mMap.setOnPolylineClickListener(this);
        mMap.setOnMarkerClickListener(this);

        // Directions came in before the map was ready, so the deferred draw happens now.
        if(directionsReadyOnMapLoad){
            makeRequest(DRAW_ROUTE_ON_MAP);
        }
    }

    @Override
    public void onDirectionsResponseReceived() {
        // If the map is not ready, the draw waits for onMapReady via directionsReadyOnMapLoad.
        if(mapHasLoaded){
            makeRequest(DRAW_ROUTE_ON_MAP);
        }else{
            directionsReadyOnMapLoad = true;
        }
    }

    private void drawRoutesOnMap(){

        // The map objects, the button and the dialog are all touched inside this block, so it runs
        // on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // This is read before the lists are cleared. It is true only on the first draw of
                // this instance, and it limits the single-route auto-selection below to that first
                // time.
                boolean firstTime = polylines.size() == 0;

                for (Polyline polyline:polylines) {
                    polyline.remove();
                }

                for(Marker marker:markers){
                    marker.remove();
                }

                polylines.clear();
                markers.clear();

                boolean addedPoints = false;
                LatLngBounds.Builder builder = LatLngBounds.builder();

                // Route 0 is drawn as the selected one: routing_blue with zIndex 2 so it sits on
                // top. The others are drawn in routing_unselected_blue at zIndex 1.
                for (int i = 0; i < routingController.getDirectionsResponse().getRoutes().length; i++) {

                    Route route = routingController.getDirectionsResponse().getRoutes()[i];
                    List<LatLng> latLngs = PolyUtil.decode(
                            route.getOverview_polyline().getPoints());
                    PolylineOptions options = new PolylineOptions();
                    options.addAll(latLngs);
                    options.clickable(true);
                    options.color(getResources().getColor(i == 0 ?
                            R.color.routing_blue : R.color.routing_unselected_blue));
                    options.zIndex(i == 0 ? 2 : 1);

                    // Every point of every route goes into the bounds. addedPoints guards
                    // builder.build(), which throws an IllegalStateException when no point was
                    // included.
                    for (LatLng point : options.getPoints()) {
                        builder.include(point);
                        addedPoints = true;
                    }

                    Polyline polyline = mMap.addPolyline(options);
                    polylines.add(polyline);


                    // This call also sets iconFactory's style for route i, so it has to run before
                    // makeIcon below builds this route's label.
                    LatLng point = getLatLngForMarkerOnPolyline(options.getPoints(), i);

                    Marker marker = mMap.addMarker(
                            new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(route.getTravelTime())))
                                    .position(point)
                                    .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV()));

                    markers.add(marker);
                }

                // A saved camera position takes priority over fitting the routes, and it is used
                // only once.
                if(cameraPosition != null){
                    // replace current camera position
                    mMap.moveCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition));
                    cameraPosition = null;
                }else  if (addedPoints) {
                    // The padding is 80 dp converted to pixels. For example, a density of 2.0
                    // gives 160 px.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                            (int) (getResources().getDisplayMetrics().density * 80)));
                }

                // The first route is the highlighted one, so it becomes the selected route in
                // searchController.
                if(polylines.size() > 0){
                    searchController.setSelectedRoute(polylines.get(0).getPoints());
                }else{
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setTitle("No Route Found");
                    dialogBuilder.setMessage("No route was found for the origin and destination entered.");
                    dialogBuilder.setPositiveButton("OK", null);
                    dialogBuilder.show();
                }

                selectedRouteButton.setEnabled(polylines.size() > 0);

                // When exactly one route comes back on the first draw, the fuel search starts
                // without waiting for the button.
                if(polylines.size() == 1 && firstTime){
                    onRouteSelected();
                }
            }
        });
    }

    /**
     * Places a route's label at a fixed fraction of its length, snapped to the nearest vertex.
     */
    private LatLng getLatLngForMarkerOnPolyline(List<LatLng> points, int routeIndex){
        double d = generateTargetDistanceForPolyline(points, routeIndex);
        return getPointFromPolyLineClosestToTargetDistance(points, d);
    }

    /**
     * Route 0 gets 25% of the length, route 1 gets 50% and route 2 gets 75%, so labels on shared
     * roads land at different spots. For example, a 10,000 m route 1 gives a 5,000 m target. An
     * index of 3 or more leaves the position at 0, and the target becomes 0.
     */
    private double generateTargetDistanceForPolyline(List<LatLng> points, int routeIndex){

        double totalDistance = SphericalUtil.computeLength(points);

        double position = 0;

        switch (routeIndex){
            case 0:
                position = .25d;

                // This call also sets the label style as a side effect. Route 2 and higher keep
                // whatever style the previous call set.
                iconFactory.setStyle(IconGenerator.STYLE_BLUE);
                iconFactory.setColor(getResources().getColor(R.color.routing_blue));
                break;
            case 1:
                position = .5d;

                iconFactory.setStyle(IconGenerator.STYLE_DEFAULT);
                break;
            case 2:
                position = .75d;

                break;
        }

        return totalDistance * position;
    }

    /**
     * Walks the prefix lengths, recomputing each from the start. It remembers the last vertex
     * whose prefix is below target and the first vertex above it, then returns whichever is
     * nearer. For example, prefixes of 1000, 2200 and 3100 m with a 2500 m target give differences
     * of 300 and 600, so vertex 2 is chosen.
     */
    private LatLng getPointFromPolyLineClosestToTargetDistance(List<LatLng> points, double target){
        double lastGoodDistance = 0;
        int lastGoodIndex = 1;

        double firstBadDistance = 0;
        int firstBadIndex = 1;
        for (int i = 1; i < points.size(); i++) {
            double d = SphericalUtil.computeLength(points.subList(0, i + 1));

            // A prefix exactly equal to the target matches neither branch, and the walk continues.
            if(d > lastGoodDistance && d < target){
                lastGoodDistance = d;
                lastGoodIndex = i;
            }else if(d > target){
                firstBadDistance = d;
                firstBadIndex = i;
                break;
            }
        }

        // If no prefix exceeds the target, firstBadDistance stays 0 and badDif equals the target.
        // With a target of 0, the first segment counts as above it; goodDif is then 0, and the
        // result is vertex 1.
        double goodDif = Math.abs(lastGoodDistance - target);
        double badDif = Math.abs(firstBadDistance - target);

        double diff = Math.min(badDif, goodDif);

        // Ties go to the last vertex below the target. A one-point list returns its only point.
        return points.size() == 1 ?
                points.get(0) :
                diff == goodDif ?
                        points.get(lastGoodIndex) :
                        points.get(firstBadIndex);
    }

    @Override
    public void onDirectionsResponseError(String msg) {
        // A null activity means the fragment is no longer attached, so no dialog can be shown.
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Search Failed");
                    builder.setMessage("We could not complete the route search at this time. Please try again.");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
            });
        }
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        // The clicked line becomes the route the fuel search will use.
        searchController.setSelectedRoute(polyline.getPoints());

        for(Marker marker: markers){
            marker.remove();
        }
        markers.clear();

        // All labels are rebuilt because each label's style depends on whether its route is now
        // the selected one.
        for (int i = 0; i < polylines.size(); i++) {

            Polyline p = polylines.get(i);

            Route route = routingController.getDirectionsResponse().getRoutes()[i];

            // This runs before the style is set below because it changes iconFactory's style
            // itself. The if and else branches then override it.
            LatLng point = getLatLngForMarkerOnPolyline(p.getPoints(), i);

            if(p.equals(polyline)){
                p.setColor(getResources().getColor(R.color.routing_blue));

                iconFactory.setStyle(IconGenerator.STYLE_BLUE);
                iconFactory.setColor(getResources().getColor(R.color.routing_blue));

                p.setZIndex(2);
            }else{
                p.setColor(getResources().getColor(R.color.routing_unselected_blue));

                iconFactory.setStyle(IconGenerator.STYLE_DEFAULT);

                p.setZIndex(1);
            }

            Marker marker = mMap.addMarker(
                    new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(route.getTravelTime())))
                            .position(point)
                            .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV()));
            markers.add(marker);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreateView acts like back.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the fuel search for the selected route off the UI thread, with a horizontal progress
     * dialog from 0 to 100.
     */
    private class RouteSearchTask extends AsyncTask<Void, Integer, ArrayList<TMPrice>> {

        @Override
        protected void onPreExecute() {
            _progressDialog = new ProgressDialog(getContext());
            _progressDialog.setMessage("Loading fuel stops");
            _progressDialog.setMax(100);
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            _progressDialog.setProgress(progress[0]);
            Log.d(RouteSelectFragment.this.getClass().getSimpleName(), Integer.toString(progress[0]));
        }

        @Override
        protected ArrayList<TMPrice> doInBackground(Void... params) {
            long start;
            long end;

            start = java.util.Calendar.getInstance().getTimeInMillis();

            FuelPriceSearchController.PowerSearchForRouteProgressCallback progressCallback = new FuelPriceSearchController.PowerSearchForRouteProgressCallback() {
                @Override
                public void updateProgress(int processed, int total) {
                    // Progress is reported as a percentage. For example, 30 of 120 processed gives
                    // 25.
                    publishProgress((int) (((float) processed / (float) total) * 100));
                }
            };

            ArrayList<TMPrice> prices = null;

            if (searchController != null) {
                List<LatLng> originalRoute = searchController.getSelectedRoute();

                if(originalRoute != null && originalRoute.size() > 0) {
                    // The stored route is first densified and then thinned into the list the
                    // search uses. Afterwards the densified route, not the original, is put back
                    // as the selected route.
                    List<LatLng> route = fillListGaps(originalRoute);
                    List<LatLng> routeForSearch = filterList(route);
                    searchController.setSelectedRoute(routeForSearch);

                    searchController.setTopTen(true);

                    // With no context, prices stays null, and onPostExecute reports a failed
                    // search.
                    if(getContext() != null){
                        if (currentLocation != null) {
                            prices = searchController.powerSearchForRoute(getContext(), currentLocation.getLatitude(), currentLocation.getLongitude(), progressCallback);
                        } else {
                            prices = searchController.powerSearchForRoute(getContext(), null, null, progressCallback);
                        }
                    }

                    searchController.setSelectedRoute(route);

                    end = java.util.Calendar.getInstance().getTimeInMillis();

                    Log.d(RouteSelectFragment.this.getClass().getSimpleName(), String.format("route search took %d millis", (end - start)));
                }
            }

            return prices;
        }

        /**
         * The list must not be empty. Gaps wider than 0.1 degree are filled by interpolating. For
         * example, from (0,0) to (0.25,0.05) the larger difference is 0.25, so floor(2.5)+1 is 3
         * and the added points are (0.0833,0.0167) and (0.1667,0.0333). A point within 0.1 degree
         * of the last kept point on both axes is dropped, unless it is the final point or the next
         * point is 0.1 or more away.
         */
        private List<LatLng> fillListGaps(List<LatLng> theList) {
            double granularity = .1;

            List<LatLng> fixedList = new ArrayList<>();
            LatLng lastPoint = theList.get(0);
            fixedList.add(lastPoint);

            for (int i = 1; i < theList.size(); i++) {

                if(Math.abs(theList.get(i).latitude - lastPoint.latitude) < granularity &&
                        Math.abs(theList.get(i).longitude - lastPoint.longitude) < granularity){
                    // current point too close to last point...
                    if(i + 1 >= theList.size() ||
                            !(Math.abs(theList.get(i).latitude - theList.get(i + 1).latitude) < granularity &&
                                    Math.abs(theList.get(i).longitude - theList.get(i + 1).longitude) < granularity)) {

                        // keep it if it is the last point or the next point is far away
                        fixedList.add(theList.get(i));
                    }
                }else {

                    // A step of exactly 0.1 on one axis passes neither the close test nor this
                    // test. Such a point is kept without interpolation.
                    if(Math.abs(theList.get(i).latitude - lastPoint.latitude) > granularity ||
                            Math.abs(theList.get(i).longitude - lastPoint.longitude) > granularity){

                        // add intermediary points...
                        int waySetCount = (int)(Math.floor(Math.max(Math.abs(theList.get(i).latitude - lastPoint.latitude), Math.abs(theList.get(i).longitude - lastPoint.longitude)) / granularity) + 1);

                        for (int j = 1; j < waySetCount; j++) {
                            double vLat = (theList.get(i).latitude - lastPoint.latitude) / waySetCount * j;
                            double vLong = (theList.get(i).longitude - lastPoint.longitude) / waySetCount * j;

                            vLat += lastPoint.latitude;
                            vLong += lastPoint.longitude;

                            fixedList.add(new LatLng(vLat, vLong));
                        }

                    }

                    // Only points kept by this branch become the reference. Close points kept by
                    // the rule above do not move lastPoint.
                    lastPoint = theList.get(i);
                    fixedList.add(theList.get(i));
                }
            }

            return fixedList;
        }

        /**
         * Applies the same closeness rule as fillListGaps but adds no points. On a densified
         * route, this leaves points spaced roughly 0.1 degree apart.
         */
        private List<LatLng> filterList(List<LatLng> theList) {
            double granularity = .1;

            List<LatLng> filteredList = new ArrayList<>();

            if (theList.size() > 0) {
                LatLng lastPoint = theList.get(0);
                filteredList.add(lastPoint);

                for (int i = 1; i < theList.size(); i++) {

                    if(Math.abs(theList.get(i).latitude - lastPoint.latitude) < granularity &&
                            Math.abs(theList.get(i).longitude - lastPoint.longitude) < granularity){
                        // current point too close to last point...
                        if(i + 1 >= theList.size() ||
                                !(Math.abs(theList.get(i).latitude - theList.get(i + 1).latitude) < granularity &&
                                Math.abs(theList.get(i).longitude - theList.get(i + 1).longitude) < granularity)) {

                            // keep it if it is the last point or the next point is far away
                            filteredList.add(theList.get(i));
                        }
                    }else {
                        lastPoint = theList.get(i);
                        filteredList.add(theList.get(i));
                    }
                }
            }
            return filteredList;
        }

        @Override
        protected void onPostExecute(ArrayList<TMPrice> result) {
            // When the fragment is no longer attached, the results are still stored, but no
            // navigation happens.
            if (result != null) {
                searchController.setDisplayedResults(result);
                if (isAdded() && !isDetached()) {
                    FuelbookApp.setSearchController(searchController);
                    makeRequest(ROUTE_SELECTED);
                    _progressDialog.dismiss();
                }
            } else {
                _progressDialog.dismiss();
                makeRequest(SEARCH_FAILED);
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers and polylines share indices, so a label click acts as a click on its route.
        // Returning true stops the map's default marker behaviour.
        onPolylineClick(polylines.get(markers.indexOf(marker)));

        return true;
    }

    @Override
    protected void handleRequest(int requestCode) {
        if(requestCode == ROUTE_SELECTED){
            // The current camera position is passed on to the next fragment.
            fragmentListener.addFragment(MapListSwitchableMasterFragment.newInstance(mMap.getCameraPosition()));
        }else if(requestCode == DRAW_ROUTE_ON_MAP){
            drawRoutesOnMap();
        }else if(requestCode == SEARCH_FAILED){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Search Failed");
            builder.setMessage("We could not complete the route search at this time. Please try again.");
            builder.setPositiveButton("OK", null);
            builder.show();
        }
    }

    @Override
    public boolean activityBackPressed() {
        return true;
    }
}
