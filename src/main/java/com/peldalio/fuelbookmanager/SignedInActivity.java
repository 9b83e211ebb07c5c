package com.peldalio.fuelbookmanager;

import android.view.Menu;
import android.view.MenuItem;

import com.peldalio.fuelbookmanager.controller.LoginController;

/**
 * What the screens added for a signed-in manager share (PasswordReset, EditNumber, CouponList,
 * About), as each of the other screens does for itself: the log-out menu and Up, and the way back
 * to the sign-in screen on resume when no one is signed in or the session has run out.
 */
public abstract class SignedInActivity extends FBLiveBaseActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logout, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.logout:
			// The session is dropped before the stack is cleared, so the sign-in screen opens with
			// no one signed in.
			FuelbookManagerApp.getLoginController().logout();
			FuelbookManagerApp.clearToTop(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LoginController loginController = FuelbookManagerApp.getLoginController();
		// A missing controller counts as signed out.
		if (loginController != null && loginController.isLoggedIn()) {
			// Runs on every resume, not only the first, so subclasses can refresh state after
			// another screen returns.
			onSignedIn(loginController);
		} else {
			FuelbookManagerApp.clearToTop(this);
		}
	}

	/**
	 * Called on each resume while the manager is signed in.
	 */
	protected void onSignedIn(LoginController loginController) {
	}
}
