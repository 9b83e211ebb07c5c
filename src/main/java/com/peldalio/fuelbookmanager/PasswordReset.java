/*
 * Lets a signed-in manager set a new password. The password is typed twice and checked on the
 * device for length and match, then sent through the shared LoginController on a background task.
 * Success opens LocationList and finishes this screen; failure shows an error and keeps the
 * entered text so the manager can try again.
 */
package com.peldalio.fuelbookmanager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.peldalio.fuelbookmanager.controller.LoginController;

/**
 * The password change a new manager must make after signing in; the location list opens once the
 * server takes the new password.
 */
public class PasswordReset extends SignedInActivity implements View.OnClickListener {

	private EditText _passwordEditText;
	private EditText _confirmEditText;
	private View _resetButton;
	private ProgressDialog _progressDialog;

	/**
	 * The task's result is true once the controller no longer marks the trucker for a reset after
	 * the update.
	 */
	private class ResetTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			LoginController loginController = FuelbookManagerApp.getLoginController();
			loginController.updatePassword(PasswordReset.this, params[0]);
			// The controller keeps the old trucker, still marked for a reset, when the server refuses.
			return !loginController.isPasswordResetRequired();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			_progressDialog.dismiss();
			if (result) {
				// Finishing after the start means Back from the location list does not return to
				// this screen.
				startActivity(new Intent(PasswordReset.this, LocationList.class));
				finish();
			} else {
				displayErrorAlertWithTitleAndMessageResources(R.string.error, R.string.password_reset_error);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_reset);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		_passwordEditText = (EditText) findViewById(R.id.new_password);
		_confirmEditText = (EditText) findViewById(R.id.confirm_password);
		_resetButton = findViewById(R.id.reset_password_button);
		_resetButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == _resetButton) {
			String password = _passwordEditText.getText().toString();
			// The password is not trimmed, so spaces count toward the minimum. Length is checked
			// before match, so a short pair gets the length message even when the two fields
			// differ.
			if (password.length() < FuelbookManagerApp.MINIMUM_PASSWORD_LENGTH) {
				displayErrorAlertWithTitleAndExternalMessage(R.string.error, getString(R.string.password_length_error, FuelbookManagerApp.MINIMUM_PASSWORD_LENGTH));
			} else if (!password.equals(_confirmEditText.getText().toString())) {
				displayErrorAlertWithTitleAndMessageResources(R.string.error, R.string.password_match_error);
			} else {
				// The dialog cannot be cancelled and is only dismissed in onPostExecute, which
				// stops a second submit while one is running.
				_progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.password_wait), true, false);
				new ResetTask().execute(password);
			}
		}
	}
}
