/*
 * Serves the WebRequestableContext values for every manager screen. The white-label and tab flags,
 * the API keys and the base URL come from app resources. The discount program and token come from
 * the private "fuelbook" preferences.
 */
package com.peldalio.fuelbookmanager;

import android.content.SharedPreferences;

import com.formasytems.fuelbook.WebRequestableContext;

import net.midario.thunderkhloud.lightning.KHBaseActivity;

/**
 * Base of the manager's screens: gives the web service the app's settings, so every screen can be
 * handed to TMWebService as its context.
 */
public class FBLiveBaseActivity extends KHBaseActivity implements WebRequestableContext {

	protected static final String TAG = FBLiveBaseActivity.class.getSimpleName();

	@Override
	public boolean isWhiteLabel() {
		return getResources().getBoolean(R.bool.is_white_label);
	}

	@Override
	public boolean shouldDisplayAllTabs() {
		return getResources().getBoolean(R.bool.should_display_all_tabs);
	}

	@Override
	public String apiKey() {
		return getResources().getString(R.string.api_key);
	}

	@Override
	public String baseURL() {
		return getResources().getString(R.string.url_base);
	}

	@Override
	public String appAPIKey() {
		return getResources().getString(R.string.app_api_key);
	}

	@Override
	public String getDiscountFuelCode() {
		SharedPreferences pref = getSharedPreferences("fuelbook", MODE_PRIVATE);
		// With no saved program this returns an empty string, whereas a missing token on the
		// getter below returns null.
		return pref.getString("DiscountProgram", "");
	}

	@Override
	public String getDiscountToken() {
		SharedPreferences pref = getSharedPreferences("fuelbook", MODE_PRIVATE);
		return pref.getString("DiscountToken", null);
	}
}
