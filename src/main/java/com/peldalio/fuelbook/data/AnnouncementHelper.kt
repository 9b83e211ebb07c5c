/*
 * Fetches an announcement for the device's position on a timer and passes it to registered
 * listeners. Construction checks fine-location permission, takes a last known fix or requests one
 * update, and builds an AnnouncementController with the stored discount-program code. Adding the
 * first listener starts a Timer that asks the controller for an announcement with the current
 * coordinates, stores it, and notifies each listener, or calls onClearAd when nothing comes back.
 * Removing the last listener cancels the timer. The coordinates are volatile because the timer
 * thread reads them while the location callback writes them.
 */
package com.peldalio.fuelbook.data

import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.peldalio.fuelbook.FuelbookApp
import com.peldalio.fuelbookshared.controller.AnnouncementController
import com.peldalio.fuelbookshared.model.FuelbookApplicationType
import com.peldalio.fuelbookshared.model.TMAnnouncement

import java.util.Timer
import java.util.TimerTask

class AnnouncementHelper: LocationListener {
    interface OnAnnouncementRetrievedListener {
        fun onAnnouncementRetrieved(announcement: TMAnnouncement)
        fun onClearAd()
    }

    private val DEBUG = "AnnouncementService"

    val ANNOUNCEMENT_INTENT = "com.peldalio.fuelbook.intent.announcement"
    private var _bestProvider: String? = null
    private var _controller: AnnouncementController? = null
    private val MAX_RUNS_WITHOUT_RESTART = 20

    @Volatile
    private var _latitude = 0.0

    @Volatile
    private var _longitude = 0.0
    private var _locationManager: LocationManager? = null
    private var _count = 0

    private var listeners: ArrayList<OnAnnouncementRetrievedListener> = ArrayList()

    /**
     * Passed as the minimum distance to requestLocationUpdates, together with a minimum time of
     * TIMER_FREQUENCY_MS * 5 = 50000 ms.
     */
    private val MINIMUM_DISTANCE_FOR_LOCATION_LISTENER = 3218.688f // In Meters (2 miles)
    private var locationServicePermitted = false

    private val TIMER_FREQUENCY_MS = 10000L

    /**
     * Null once the last listener has left, until the next first listener creates a new Timer.
     */
    private var mTimer: Timer?

    companion object {
        private var instance: AnnouncementHelper? = null

        fun setInstance(helper: AnnouncementHelper) {
            instance = helper
        }

        // Creates the helper on the first call unless setInstance has already supplied one.
        fun getInstance(): AnnouncementHelper {
            if (instance == null) {
                instance =  AnnouncementHelper()
            }
            return instance as AnnouncementHelper
        }
    }
    /**
     * The provider is set up before the controller is built, so the controller starts with the
     * last known fix or with 0.0, 0.0.
     */
    init {
        if (ContextCompat.checkSelfPermission(FuelbookApp.instance, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            _locationManager = FuelbookApp.instance.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationServicePermitted = true
            initializeBestProvider()
        }
        else locationServicePermitted = false

        initializeAnnouncementController(getCode())
        mTimer = Timer()
    }

    private fun getApplicationType(): FuelbookApplicationType {
        return if (FuelbookApp.instance.isWhiteLabel()) FuelbookApplicationType.QUICK else FuelbookApplicationType.NORMAL
    }

    /**
     * A non-null code selects the four-argument constructor and null selects the three-argument
     * one. Both take the coordinates as they are at this moment.
     */
    private fun initializeAnnouncementController(code: String?) {
        _controller = code?.let { AnnouncementController(
                it,
                _latitude,
                _longitude,
                getApplicationType()
        ) } ?: AnnouncementController(_latitude, _longitude, getApplicationType())
    }

    /**
     * Takes a single fix: after storing it, the helper unregisters, so later movement is not
     * tracked. A null location is ignored and updates stay active.
     */
    override fun onLocationChanged(location: Location?) {
        val loc = location ?: return
        _latitude = loc.latitude
        _longitude = loc.longitude
        _locationManager?.let {
            it.removeUpdates(this)
        }
    }

    override fun onProviderDisabled(provider: String?) {
    }

    override fun onProviderEnabled(provider: String?) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }


    /**
     * Only init calls this, after _locationManager is set whenever permission was granted, so the
     * !! calls hold. getBestProvider with true returns only enabled providers, and null leaves the
     * coordinates at 0.0, 0.0.
     */
    private fun initializeBestProvider() {
        val criteria = Criteria()
        if (locationServicePermitted)
            _bestProvider = _locationManager!!.getBestProvider(criteria, true)
        if (_bestProvider != null) {
            if (ContextCompat.checkSelfPermission(FuelbookApp.instance, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                val location = _locationManager!!.getLastKnownLocation(_bestProvider!!)
                if (location != null) {
                    _latitude = location.latitude
                    _longitude = location.longitude
                } else {
                    // With no cached fix, the coordinates stay at zero until onLocationChanged
                    // delivers the one requested update.
                    _latitude = 0.0
                    _longitude = 0.0
                    _locationManager?.let { it.requestLocationUpdates(_bestProvider, TIMER_FREQUENCY_MS * 5, MINIMUM_DISTANCE_FOR_LOCATION_LISTENER, this) }
                }
            }
        } else {
            _latitude = 0.0
            _longitude = 0.0
        }
    }

    /**
     * A missing "DiscountProgram" entry gives null, which also selects the code-less controller
     * constructor.
     */
    private fun getCode(): String? {
        val sharedPref = FuelbookApp.instance.getSharedPreferences("fuelbook", Context.MODE_PRIVATE)
        return sharedPref.getString("DiscountProgram", null)
    }

    private fun newTask(): TimerTask = object : TimerTask() {
        override fun run() {
            // Runs on the Timer thread and reads the code again on each run, so a code saved later
            // is used on the next run.
            @Suppress("NAME_SHADOWING") val announcement =  _controller?.getAnnouncement(
                    FuelbookApp.instance, getCode(), _latitude, _longitude)
            announcement?.let {
                AnnouncementController.setStoredAnnouncement(
                        it.name,
                        it.details, it.urlForImage, it.urlForTouch,
                        it.dateChanged?.time ?: -1,
                        it.expirationDate?.time ?: -1,
                        it.style, it.id.toString(), it.urlForBanner, it.urlForBannerLarge,
                        it.doesOpenInBrowser(), it.phoneNumber, it.email
                )
                // The list is copied under the lock, so callbacks run without holding it and may
                // add or remove listeners without disturbing the iteration.
                synchronized(listeners) { listeners.toList() }.forEach { listener ->
                    listener.onAnnouncementRetrieved(it)
                }
            } ?: run {
                synchronized(listeners) { listeners.toList() }.forEach { listener ->
                    listener.onClearAd()
                }
            }
        }
    }

    /**
     * Only the change from zero to one listener schedules a task. It runs first with no delay,
     * then every 10000 ms. Adding a listener a second time registers it twice, and it is then
     * called twice per run.
     */
    fun addOnAnnouncementRetrievedListener(listener: OnAnnouncementRetrievedListener) {
        synchronized(listeners) {
            listeners.add(listener)
            if (listeners.size == 1) {
                // A cancelled timer or task cannot be reused, so new ones are made after the last
                // listener has left.
                if (mTimer == null) mTimer = Timer()
                mTimer?.scheduleAtFixedRate(newTask(), 0, TIMER_FREQUENCY_MS)
            }
        }
    }

    /**
     * Removes one occurrence. Cancelling stops future runs but lets a run already in progress
     * finish.
     */
    fun removeOnAnnouncementRetrievedListener(listener: OnAnnouncementRetrievedListener) {
        synchronized(listeners) {
            listeners.remove(listener)
            if (listeners.isEmpty()) {
                mTimer?.cancel()
                mTimer = null
            }
        }
    }

}
