/*
 * Runs the login screen. It checks that both fields are filled, then runs LoginTask in the
 * background to log in and fetch the managed locations. On success the controller is published to
 * the application, and the user goes to either the password reset screen or LocationList. On
 * failure an alert shows the controller's error message. A fresh LoginController is made on every
 * onResume, and _userGone, set in onStop and cleared in onResume, keeps a late task from opening a
 * screen after the user has left.
 */
package com.peldalio.fuelbookmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.peldalio.fuelbookmanager.controller.LoginController;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.formasytems.fuelbook.WebRequestableContext;

import java.util.ArrayList;

public class MainActivity extends FBLiveBaseActivity implements View.OnClickListener, WebRequestableContext {
	private View _loginButton;
	private EditText _usernameEditText;
	private EditText _passwordEditText;
	private LoginController _loginController;
	private ProgressDialog _progressDialog;
	
	/**
	 * True between onStop and the next onResume; LoginTask checks it before starting the next
	 * activity.
	 */
	private boolean _userGone;
	
	// classes
	private class LoginTask extends AsyncTask<String, Void, ArrayList<TMLocation>> {
		// The controller in use when the task was created; onResume may replace the activity's one.
		private final LoginController _loginController = MainActivity.this._loginController;
		/**
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected ArrayList<TMLocation> doInBackground(String ... params) {
			String username = params[0];
			String password = params[1];
			// Only a NO_ERROR login goes on to store the name and fetch locations; any other
			// outcome returns null.
			if( _loginController.login(MainActivity.this, username, password) == LoginController.LoginError.NO_ERROR ) {
				_loginController.setUserName(username);
				// If this returns null, onPostExecute takes the error branch just as it does for a
				// failed login.
				ArrayList<TMLocation> locations = _loginController.getManagedLocations(MainActivity.this);
				return locations;
			}
			return null;
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(ArrayList<TMLocation> result) {
			Log.d(TAG, "the locations result: " + result);
			if( _progressDialog != null ) {
				_progressDialog.dismiss();
			}
			if( result == null ) {
				// The message comes from the error recorded on the same controller that made the
				// login attempt.
				LoginController.LoginError error = _loginController.getError();
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(R.string.login_error).setMessage(error.getErrorMessage()).setCancelable(true).setPositiveButton(R.string.ok, new ClickListener());
				AlertDialog alert = builder.create();
				alert.show();
			}
			else {
				// The controller is published even when the user has left, so later screens find
				// the logged-in controller.
				FuelbookManagerApp.setLoginController(_loginController);
				// Starting an activity after onStop is skipped, so a slow login does not open a
				// screen over whatever the user moved to.
				if( !_userGone ) {
					Intent intent;
					if( _loginController.isPasswordResetRequired() ) {
						intent = new Intent(MainActivity.this, PasswordReset.class);
					} else {
						intent = new Intent(MainActivity.this, LocationList.class);
					}
					startActivity(intent);
				}
			}
		}
	}
	
	// utility classes
	private class ClickListener implements android.content.DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
		}
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.main);

		_usernameEditText = (EditText)findViewById(R.id.login_username);
		_passwordEditText = (EditText)findViewById(R.id.login_password);
		_loginButton = findViewById(R.id.login_button);
		_loginButton.setOnClickListener(this);
		
		// Created once and reused: onClick shows it and LoginTask's onPostExecute dismisses it.
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setTitle(R.string.please_wait);
		_progressDialog.setMessage(getResources().getString(R.string.logging_in_wait));
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The password is cleared each time the screen returns, while a stored username is
		// restored if one exists.
		_passwordEditText.setText("");

		// A new controller on each resume means each LoginTask captures the controller that was
		// current when the button was pressed.
		_loginController = new LoginController(this);
		if( _loginController.hasUser(MainActivity.this) ) {
			_usernameEditText.setText(_loginController.getUserName(MainActivity.this));
			_passwordEditText.requestFocus();
		}
		_userGone = false;
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		_userGone = true;
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if( v == _loginButton ) {
			String username = _usernameEditText.getText().toString();
			String password = _passwordEditText.getText().toString();
			
			boolean hasNoUserName = false;
			boolean hasNoPassword = false;
			
			if( username == null || username.length() == 0 ) {
				hasNoUserName = true;
			}
			if( password == null || password.length() == 0 ) {
				hasNoPassword = true;
			}
			
			if( hasNoUserName || hasNoPassword ) {
				// For example, an empty username with password "x" picks login_name_error, and
				// both empty picks login_both_error.
				int errorSringId = 0;
				if( hasNoUserName && hasNoPassword ) {
					errorSringId = R.string.login_both_error;
				}
				else if( hasNoUserName ) {
					errorSringId = R.string.login_name_error;
				}
				else {
					errorSringId = R.string.login_password_error;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.login_error).setMessage(errorSringId).setCancelable(true).setPositiveButton(R.string.ok, new ClickListener());
				AlertDialog alert = builder.create();
				alert.show();
			}
			else {
				_progressDialog.show();
				new LoginTask().execute(username, password);
			}
		}
	}

}
