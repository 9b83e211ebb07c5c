/*
 * Shows an about screen titled with the location name from the intent, and fills in the signed-in
 * user's name once onSignedIn is called.
 */
package com.peldalio.fuelbookmanager;

import android.os.Bundle;
import android.widget.TextView;

import com.peldalio.fuelbookmanager.controller.LoginController;

/**
 * What the app is for and who is signed in.
 */
public class About extends SignedInActivity {

	private TextView _userText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manager_about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(getString(R.string.about) + ": " + getIntent().getStringExtra(FuelbookManagerApp.LOCATION_NAME_INTENT_FLAG));
		// Kept in a field because onSignedIn, not onCreate, writes the user name into it.
		_userText = (TextView) findViewById(R.id.about_user);
	}

	@Override
	protected void onSignedIn(LoginController loginController) {
		_userText.setText(getString(R.string.about_user, loginController.getUserName(this)));
	}
}
