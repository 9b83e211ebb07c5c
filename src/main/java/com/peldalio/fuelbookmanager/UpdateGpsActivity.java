/*
 * Shows a stored location on a hybrid map and lets the user save new coordinates for it, either by
 * dragging the location's marker or by pressing a button that uses the device's latest position.
 * onCreate reads the id, name and coordinates from the intent extras and asks for the map.
 * onMapReady places a draggable marker, turns on the my-location layer or requests fine-location
 * permission, and installs the fix and drag listeners. Both save paths write mSelectedLocation
 * before starting SaveValueTask, which calls TMLocationController off the main thread and then
 * either finishes the activity or shows an error dialog.
 */
package com.peldalio.fuelbookmanager;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.peldalio.fuelbookmanager.controller.LoginController;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class UpdateGpsActivity extends FBLiveBaseActivity implements

	View.OnClickListener, OnMapReadyCallback {

	/**
	 * Filled from the intent extras in onCreate; _latitude and _longitude are the stored
	 * coordinates where the draggable marker first appears.
	 */
	private long _locationId;
	private String _locationName;
	private double _latitude;
	private double _longitude;

	private GoogleMap _map;

	/**
	 * mLocation is the stored position, mSelectedLocation is what SaveValueTask passes to
	 * updateCoordinates, and mUserLocation is the latest value from the my-location listener, null
	 * until the first callback.
	 */
	private Location mLocation;
	private Location mSelectedLocation;
	private Location mUserLocation;

	/**
	 * Matched in onRequestPermissionsResult so only the answer to the request made in onMapReady
	 * enables the my-location layer.
	 */
	private final int REQUEST_LOCATION_PERMISSION = 149;

	private Button _updateLocation;
	/**
	 * Created in onClick and dismissed in SaveValueTask.onPostExecute; it stays null for saves
	 * started by a marker drag, hence the null check there.
	 */
	public ProgressDialog _progressDialog;

    private SupportMapFragment _mapFragment;


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.update_gps);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The launching intent must carry extras; Bundle.getLong and getDouble return 0 when a key
		// is missing.
		_locationId = this.getIntent()
				.getExtras()
				.getLong("com.peldalio.fuelbookmanager.fuelbookmanagerapp.id");

		_locationName = this.getIntent()
				.getExtras()
				.getString("com.peldalio.fuelbookmanager.fuelbookmanagerapp.name");

		_latitude = this.getIntent().getExtras().getDouble("LocationLatitude");

		_longitude = this.getIntent()
				.getExtras()
				.getDouble("LocationLongitude");

		_updateLocation = (Button) findViewById(R.id.update_from_gps);
		_updateLocation.setOnClickListener(this);
		// Disabled until the my-location listener receives a non-null fix while the login may edit
		// coordinates.
		_updateLocation.setEnabled(false);

        _mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, so _map is null until then.
        _mapFragment.getMapAsync(this);

		// This is the location of the marker on the map.
		mLocation = new Location("");
		mLocation.setLatitude(_latitude);
		mLocation.setLongitude(_longitude);

		// This will keep track of any location changes.
		mSelectedLocation = mLocation;

	}

	/**
	 * Animates to zoom level 16 centred on the location; it dereferences _map, so it is only valid
	 * once onMapReady has set it.
	 */
	private void moveMapCameraToLocation(Location location) {
		LatLng current = new LatLng(location.getLatitude(), location.getLongitude());
		_map.animateCamera(CameraUpdateFactory.newLatLngZoom(current,
                16));

    }

	@Override
	public void onResume() {
		super.onResume();

		LoginController loginController = FuelbookManagerApp
				.getLoginController();

		// A missing controller is treated the same as being logged out, and clearToTop is called.
		if (loginController == null || !loginController.isLoggedIn()) {
			FuelbookManagerApp.clearToTop(this);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.logout, menu);
		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		if (id == R.id.logout) {
			// Logs out first, then clearToTop runs in the same way as the check in onResume.
			FuelbookManagerApp.getLoginController().logout();
			FuelbookManagerApp.clearToTop(this);
			return true;
		}


		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == _updateLocation.getId()) {

			_progressDialog = new ProgressDialog(this);
			_progressDialog.setTitle(R.string.please_wait);
			_progressDialog.setMessage(getResources().getString(
					R.string.update_location));
			_progressDialog.setCancelable(false);
			_progressDialog.show();

            // Update the location here.
            mSelectedLocation = mUserLocation;

			// The task runs in the background; its onPostExecute dismisses the dialog shown above.
			new SaveValueTask().execute();

		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_LOCATION_PERMISSION) {
			// Only a granted first result enables the layer; a denial leaves the map without it.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (_map != null) {
					_map.setMyLocationEnabled(true);
				}
			}
		}
	}


    @Override
    public void onMapReady(GoogleMap map) {
        _map = map;


    if (_map != null) {

        // Draggable so that dropping it saves the new position through onMarkerDragEnd.
        MarkerOptions options = new MarkerOptions()
				.position(new LatLng(_latitude, _longitude))
				.draggable(true)
				.title(_locationName);

		_map.addMarker(options);

		_map.setMapType(GoogleMap.MAP_TYPE_HYBRID);


		// With the permission already held the layer is enabled now; otherwise
		// onRequestPermissionsResult enables it once the user answers.
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {

			_map.setMyLocationEnabled(true);

		} else {

			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					REQUEST_LOCATION_PERMISSION);

		}

		moveMapCameraToLocation(mLocation);

		// Every non-null fix adds another blue marker; earlier ones are not removed.
		_map.setOnMyLocationChangeListener(
		new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
            // Assigned before the null and permission checks, so mUserLocation always holds the
            // latest callback value.
            mUserLocation = location;

                if (FuelbookManagerApp.getLoginController().canEditCoordinates()) {
                    if (location != null) {

                        MarkerOptions options = new MarkerOptions()
							.position(new LatLng(location.getLatitude(),
                                location.getLongitude()))
							.title("Current Location")
							.icon(BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_BLUE));

                        _map.addMarker(options);

                        _updateLocation.setEnabled(true);

                    }
                }

            }

        });

		_map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {

                LatLng location = marker.getPosition();

                if (mSelectedLocation == null) {
                    mSelectedLocation = new Location("");
                }

                mSelectedLocation.setLatitude(location.latitude);
                mSelectedLocation.setLongitude(location.longitude);

                new SaveValueTask().execute();

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }

        });
    }

 }



	/**
	 * An inner class, so it reads the activity's _locationId and mSelectedLocation; it returns
	 * false without calling updateCoordinates when mSelectedLocation is null.
	 */
	class SaveValueTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean result = false;

			TMLocationController locationController = new TMLocationController(
					_locationId, FuelbookApplicationType.MANAGER);

			// The location is loaded through getLocation before its coordinates are updated; its
			// return value is not used here.
			locationController.getLocation(UpdateGpsActivity.this);

			if (mSelectedLocation != null) {

				result = locationController.updateCoordinates(
						UpdateGpsActivity.this,
						mSelectedLocation.getLatitude(),
						mSelectedLocation.getLongitude());

			}

			return result;

		}

		@Override
		protected void onPostExecute(Boolean success) {

			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}

			// A null result is treated as a failure.
			boolean result = false;
			if (success != null) {
				result = success;
			}

			if (result) {
				Toast.makeText(UpdateGpsActivity.this, R.string.success,
						Toast.LENGTH_SHORT).show();
				// On success the screen closes; on failure the dialog only dismisses itself,
				// leaving the activity open for another try.
				UpdateGpsActivity.this.finish();
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						UpdateGpsActivity.this);
				builder.setTitle(R.string.error)
						.setMessage(R.string.gps_update_error).setCancelable(true)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }

                        });
				AlertDialog alert = builder.create();
				alert.show();
			}


		}

	}

}
