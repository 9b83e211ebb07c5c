/*
 * Application class that holds the keys used to pass values between screens as intent extras,
 * keeps the app-wide login controller in a static field, and sets up crash reporting when the
 * process starts. clearToTop sends a screen back to the main activity, which the other screens
 * call after logout or when nobody is logged in.
 */
package com.peldalio.fuelbookmanager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.peldalio.fuelbookmanager.controller.LoginController;

import io.fabric.sdk.android.Fabric;

public class FuelbookManagerApp extends Application {
	public static final String LOCATION_NAME_INTENT_FLAG = "com.peldalio.fuelbookmanager.fuelbookmanagerapp.name";
	public static final String LOCATION_ID_INTENT_FLAG = "com.peldalio.fuelbookmanager.fuelbookmanagerapp.id";
	public static final String LOCATION_FUEL_PRICE_INTEN_FLAG = "com.peldalio.fuelbookmanager.fuelbookmanagerapp.fuel_price";
	public static final String EDIT_NUMBER_INTENT_FLAG = "com.peldalio.fuelbookmanager.fuekbookmanagerapp.editnumber";
	public static final String EDIT_PHONE = "EditPhone";
	public static final String EDIT_PARKING_SPOTS = "EditParkingSpots";
	public static final String EDIT_NUMBER_VALUE = "com.peldalio.fuelbookmanager.fuelbookmanagerapp.phonenumber";
    public static final String LOCATION_LATITUDE = "LocationLatitude";
    public static final String LOCATION_LONGITUDE = "LocationLongitude";
    public static final String COUPON_ID = "couponId";
    public static final String TAKE_PICTURE_INTENT_FLAG = "com.peldalio.fuelbookmanager.fuelbookmanagerapp.takepicture";
    public static final String COUPON_IMAGE_URL_FLAG = "com.peldalio.fuelbookmanager.fuelbookmanagerapp.couponurl";
    public static final String LINK4_API_KEY = "YOUR_LINK4_API_KEY";
    public static final int LINK4_RESULT_NEW_IMAGE = 120;
    public static final int LINK4_RESULT_GALLERY_IMAGE = 140;
    public static final String LINK4_RETURN = "Link4Url";
    public static final String SERVICE_TYPE = "ServiceType";
    public static final int DEFAULT_ZOOM = 18;
    public static final int MAXIMUM_PARKING_SPACES = 1000;
    public static final int MINIMUM_PASSWORD_LENGTH = 8;
	
	
	
	/**
	 * Shared by every screen through the static getter; it is null until setLoginController is
	 * called, so callers check for null before use.
	 */
	private static LoginController _loginController; 	

	public static LoginController getLoginController() 
	{
		return _loginController;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per process before any activity is created, so crash reporting covers all
		// screens.
		Fabric.with(this, new Crashlytics.Builder().build(), new Crashlytics());
	}

	public static void setLoginController(LoginController loginController) 
	{
		_loginController = loginController;
	}
	
	public static void clearToTop(Context context) 
	{
		Intent i = new Intent(context, MainActivity.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, if the main activity is already in the task, the
		// activities above it are finished and it comes to the front, so Back does not lead back
		// into these screens.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}	
}
