/*
 * A background job that polls for an announcement matching the device's location and discount code
 * and broadcasts the result. Once work is handled, a Timer thread runs every ten seconds. Each run
 * prefers a location cached in shared preferences within the last five hours, and otherwise uses
 * the coordinates kept by the location listener. The latitude and longitude are shared between the
 * main looper and the timer thread. onCreate and onHandleWork set up the location provider and
 * controller, and onDestroy cancels the timer and location updates. The service also passes itself
 * to the controller as the web request context, supplying resource values and stored discount
 * data.
 */
package com.peldalio.quickfuel.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.controller.AnnouncementController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMAnnouncement;
import com.formasytems.fuelbook.WebRequestableContext;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class QFAnnouncementService extends JobIntentService implements LocationListener, WebRequestableContext {

    /**
     * JobIntentService expects the same job id for all work enqueued for one service class.
     */
    static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, QFAnnouncementService.class, JOB_ID, intent);
    }

    /**
     * Action used on every broadcast, both for an announcement and for the clear message.
     */
    public static final String ANNOUNCEMENT_INTENT = "com.peldalio.quickfuel.intent.announcement";

	private final static float MINIMUM_DISTANCE_FOR_LOCATION_LISTENER = 3218.688f; // two miles in meters

	/**
	 * The first run starts immediately, and later runs follow ten seconds apart.
	 */
	private static final long TIMER_FREQUENCY_MS = 10000;

	private LocationManager _locationManager;
	private String _bestProvider;
	private boolean locationServicePermitted;
	private AnnouncementController _controller;

	/**
	 * Volatile because the listener and setup code write these fields, while the timer thread
	 * reads them.
	 */
	private volatile double _latitude;
	private volatile double _longitude;

	private static final String DEBUG = "QF AnnouncementService";

	private Timer mTimer;
	private TimerTask _task = new TimerTask() {

		@Override
		public void run() {
			Log.d(DEBUG, "run on TimerTask for QFAnnouncement Service");
			
			// A recent cached location overwrites the listener's coordinates for this run and for
			// later runs.
			Location lastLocation = loadLocationFromCacheIfInWindow();
			if (lastLocation != null) {
				QFAnnouncementService.this._latitude = lastLocation.getLatitude();
				QFAnnouncementService.this._longitude = lastLocation.getLongitude();
			}

			TMAnnouncement a = _controller.getAnnouncement(QFAnnouncementService.this, getCode(), _latitude, _longitude);
			if (a != null) {
				Intent intent = new Intent();
				intent.setAction(ANNOUNCEMENT_INTENT);
				Date timeExpires = a.getExpirationDate();
				Date timeChanged = a.getDateChanged();
				int state = 0;
				if (timeExpires != null) {
					long timeInMs = timeExpires.getTime();
					long nowInMs = new Date().getTime();
					if (timeInMs < nowInMs) {
						state = -1;
					} else if (timeInMs == nowInMs) {
						state = 0;
					} else {
						state = 1;
					}
				}

				intent.putExtra("com.peldalio.fuelbook.model.TMAnnouncement.name", a.getName());
				intent.putExtra("com.peldalio.fuelbook.model.TMAnnouncement.details", a.getDetails());
				intent.putExtra("com.peldalio.fuelbook.model.TMAnnouncement.imageurl", a.getUrlForImage());
				intent.putExtra("com.peldalio.fuelbook.model.TMAnnouncement.touchurl", a.getUrlForTouch());
				intent.putExtra("com.peldalio.fuelbook.model.TMAnnouncement.type", a.getStyle());
				// The id is sent as a string, not a number.
				intent.putExtra("com.peldalio.fuelbook.model.TMAnnouncement.id", "" + a.getId());
				intent.putExtra("com.peldalio.fuelbook.model.TMAnnouncement.bannerurl", a.getUrlForBanner());
				intent.putExtra("com.peldalio.fuelbook.model.TMAnnouncement.bannerLargeUrl", a.getUrlForBannerLarge());
				intent.putExtra("com.peldalio.fuelbook.model.TMAnnouncement.openstobrowser", a.doesOpenInBrowser());

				// Expiry and change times are added as epoch milliseconds only when present, so
				// receivers must handle these keys being missing.
				if (timeExpires != null)
					intent.putExtra("com.peldalio.fuelbook.model.TMAnnouncement.timeexpires", timeExpires.getTime());

				if (timeChanged != null)
					intent.putExtra("com.peldalio.fuelbook.model.TMAnnouncement.timechanged", timeChanged.getTime());

				sendBroadcast(intent);
			} else {
				// With no announcement, a broadcast carrying only CLEAR_ADS set to true is sent.
				Intent intent = new Intent();
				intent.setAction(ANNOUNCEMENT_INTENT);
				intent.putExtra("CLEAR_ADS", true);
				sendBroadcast(intent);
			}
		}

	};

	private Location loadLocationFromCacheIfInWindow() {
		long whenCached = QFAnnouncementService.this.getSharedPreferences("location_cache", MODE_PRIVATE).getLong("last_cache", -1);
		// A value of -1 means nothing was ever cached.
		if (whenCached == -1) {
			return null;
		}

		// Integer division truncates the age to whole minutes. Up to 300 minutes is accepted, so
		// an age of 300 minutes 59 seconds still counts, while 301 minutes returns null.
		long nowInMinutes = ((new Date().getTime() - whenCached) / 1000) / 60;

		if (nowInMinutes > 5*60) {
			return null;
		} else {
			// Coordinates are stored as floats and default to 0, and the provider name is left
			// empty.
			Location ret = new Location("");
			ret.setLatitude(QFAnnouncementService.this.getSharedPreferences("location_cache", MODE_PRIVATE).getFloat("latitude", 0));
			ret.setLongitude(QFAnnouncementService.this.getSharedPreferences("location_cache", MODE_PRIVATE).getFloat("longitude", 0));

			return ret;
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		setCounter(0);
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onCreate() {
        super.onCreate();

		Log.d(DEBUG, "onCreate hit!");

		setCounter(0);
        // Without fine location permission, no LocationManager is obtained and the coordinates
        // stay at their defaults unless a cached location applies.
        if( ContextCompat.checkSelfPermission( this,
                Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {

			_locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			locationServicePermitted = true;
			initializeBestProvider();

        } else {
			locationServicePermitted = false;
        }

		// The controller captures the coordinates known at this moment.
		initializeAnnouncementController(getCode());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mTimer != null)
			mTimer.cancel();

		if (_locationManager != null)
			_locationManager.removeUpdates(this);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		setCounter(0);

		// Setup is repeated for each work item, so permission changes and a new discount code take
		// effect.
		if (ContextCompat.checkSelfPermission( this,
				Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {

			_locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			initializeBestProvider();
			locationServicePermitted = true;

		} else {
			locationServicePermitted = false;
		}

		initializeAnnouncementController(getCode());

		// Only one timer is created per service instance, so later work items do not add a second
		// schedule.
		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(_task, 0, TIMER_FREQUENCY_MS);
		}
	}

	/**
	 * Picks the best enabled provider using default criteria. It uses that provider's last known
	 * location, or else requests updates at least 50 seconds and two miles apart, delivered on the
	 * main looper. With no provider, the coordinates reset to 0.
	 */
	private void initializeBestProvider() {
		Criteria c = new Criteria();
		if (locationServicePermitted) {
			_bestProvider = _locationManager.getBestProvider(c, true);
		}

		if (_bestProvider != null) {
			if (ContextCompat.checkSelfPermission( this,
					Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
				Location l = _locationManager.getLastKnownLocation(_bestProvider);
				if (l != null) {
					_latitude = l.getLatitude();
					_longitude = l.getLongitude();
				} else {
					_latitude = 0;
					_longitude = 0;
					_locationManager.requestLocationUpdates(_bestProvider, 50000, MINIMUM_DISTANCE_FOR_LOCATION_LISTENER, this, Looper.getMainLooper());
				}
			}
		} else {
			_latitude = 0;
			_longitude = 0;
		}
	}

	private void initializeAnnouncementController(String code) {
		Log.d(DEBUG,
				"init announcment controller with code: " + code + " and lat: " + _latitude + " and long: " + _longitude);
		// A null code selects the controller constructor that takes no code.
		if (code == null) {
			_controller = new AnnouncementController(_latitude, _longitude, FuelbookApplicationType.QUICK);
		} else {
			_controller = new AnnouncementController(code, _latitude, _longitude, FuelbookApplicationType.QUICK);
		}
	}

	private int _count;

	private synchronized int incrementAndGetCounter() {
		_count++;
		return _count;
	}

	private synchronized void setCounter(int count) {
		_count = count;
	}

	private final static int MAX_RUNS_WITHOUT_RESTART = 200;

	/**
	 * Reads the discount program from the fuelbook preferences each time it is called, returning
	 * null when it is unset, so every timer run uses the current value.
	 */
	private String getCode() {
		return QFAnnouncementService.this.getSharedPreferences("fuelbook", MODE_PRIVATE).getString("DiscountProgram", null);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return super.onBind(arg0);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			_latitude = location.getLatitude();
			_longitude = location.getLongitude();
		}
	}

	/**
	 * These empty callbacks exist only because LocationListener requires them.
	 */
	@Override
	public void onStatusChanged(String p, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String p) {
	}

	@Override
	public void onProviderDisabled(String p) {
	}

	/**
	 * The WebRequestableContext values below come from the app's resources or the fuelbook
	 * preferences.
	 */
	@Override
	public boolean isWhiteLabel() {
		return this.getResources().getBoolean(R.bool.is_white_label);
	}

	@Override
	public boolean shouldDisplayAllTabs() {
		return this.getResources().getBoolean(R.bool.should_display_all_tabs);
	}

	@Override
	public String apiKey() {
		return this.getResources().getString(R.string.api_key);
	}

	@Override
	public String baseURL() {
		return this.getResources().getString(R.string.url_base);
	}

	@Override
	public String appAPIKey() {
		return this.getResources().getString(R.string.app_api_key);
	}

	@Override
	public String getDiscountFuelCode() {
		return getCode();
	}

	@Override
	public String getDiscountToken() {
		return QFAnnouncementService.this.getSharedPreferences("fuelbook", MODE_PRIVATE).getString("DiscountToken", null);
	}
}
