package com.peldalio.fuelbookmanager;

import android.content.SharedPreferences;
import android.view.MenuItem;

import com.formasytems.fuelbook.WebRequestableContext;
import com.peldalio.fuelbookmanager.controller.LoginController;

import net.midario.thunderkhloud.lightning.KHBaseActivity;

/**
 * Base of the manager's screens: gives the web service the app's settings, so every screen can be
 * handed to TMWebService as its context, and handles the log-out menu item and Up.
 */
public class FBLiveBaseActivity extends KHBaseActivity implements WebRequestableContext {

	protected static final String TAG = FBLiveBaseActivity.class.getSimpleName();

	/**
	 * The signed-in user's controller, or null after sending the app back to the sign-in screen
	 * when no one is signed in or the session has run out.
	 */
	protected LoginController signedInController() {
		LoginController loginController = FuelbookManagerApp.getLoginController();
		if (loginController != null && loginController.isLoggedIn()) {
			return loginController;
		}
		FuelbookManagerApp.clearToTop(this);
		return null;
	}

	/**
	 * The log-out item of R.menu.logout, which the screens put in their menu, and Up.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.logout:
			FuelbookManagerApp.getLoginController().logout();
			FuelbookManagerApp.clearToTop(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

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
		return pref.getString("DiscountProgram", "");
	}

	@Override
	public String getDiscountToken() {
		SharedPreferences pref = getSharedPreferences("fuelbook", MODE_PRIVATE);
		return pref.getString("DiscountToken", null);
	}
}
