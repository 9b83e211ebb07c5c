/*
 * Shows a check-in button that opens an email chooser with a message linking to the current
 * location. onCreateView asks the listener for a location, and it arrives in onLocationRetrieved.
 * If the user taps before any location arrives, while permission and location services are
 * available, a blocking progress dialog appears and the email is sent from onLocationRetrieved
 * instead. Each send plays a sound and fires a background check-in hit; the ad views are bound
 * through the inherited AdFragment helper.
 */
package com.peldalio.fuelbook.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.utility.SoundHelper;
import com.peldalio.fuelbookshared.controller.TMWebService;

public class CheckInFragment extends AdFragment implements View.OnClickListener
{
	private static final int EMAIL_FINISHED = 0;
	
	private Button mCheckinButton;
	private TextView checkInBody;

    private boolean shouldStartIntentOnLocationLoad = false;
    /**
     * Latest location from onLocationRetrieved; null until the first one arrives.
     */
    private Location currentLocation = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.checkin, container, false);

		checkInBody = (TextView)root.findViewById(R.id.checkin_body);
        if (((FBBaseActivity)getActivity()).isWhiteLabel()){
            checkInBody.setText("Load Delivered\nCheck-in");
            checkInBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textLarge));
            int paddingPixel = 5;
            float density = getResources().getDisplayMetrics().density;
            // Scales 5 by the display density and rounds to the nearest pixel: at density 2.0, 5 *
            // 2.0 + 0.5 = 10.5, truncated to 10.
            int paddingDp = (int)(paddingPixel * density + 0.5f);
            checkInBody.setPadding(0, paddingDp, 0, 0);
        }
        

		mCheckinButton = (Button)root.findViewById(R.id.checkin_button);
		mCheckinButton.setOnClickListener(this);

        // The location is requested as soon as the view exists, so one may already be stored when
        // the button is tapped.
        if(this.locationAwareFragmentListener != null) {
            this.locationAwareFragmentListener.requestLocation();
        }

        bindAdUI(root);

        ((FBBaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		return root;
	}

    @Override
    public void onResume() {
        super.onResume();
        if (((FBBaseActivity)getActivity()).isWhiteLabel()) ((FBBaseActivity) getActivity()).getSupportActionBar().setIcon(null);
        ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Check-in");
    }

    @Override
    public void noLocationPermission() {
        // Without location permission the button is disabled, so no tap can start waiting for a
        // location.
        mCheckinButton.setEnabled(false);
    }

    @Override
    public void onLocationRetrieved(Location location) {
        this.currentLocation = location;
        // Set only when the user tapped check-in before a fix existed, so the email starts as soon
        // as one arrives, once; the progress dialog is dismissed as on the tap path.
        if(shouldStartIntentOnLocationLoad) {
            shouldStartIntentOnLocationLoad = false;
            dismissProgressIfActive();
            this.sendCheckinIntent();
        }
    }

    class GetForAnalytics extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            TMWebService.performCheckinHit(getContext());
            return null;
        }
    }

	protected void sendCheckinIntent()
	{
		SoundHelper.playOrangeButton(getContext());
        new GetForAnalytics().execute();
		Resources res = getResources();
		
		String subject = res.getString(R.string.checkin_email_subject);

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		
		String body;
		
		// Without a location, only a toast is shown and nothing is sent; the sound and the
		// analytics hit above have already fired.
		if(currentLocation != null)
		{
			String bodyStart = res.getString(R.string.checkin_email_body_start);
			// Body is the start text, a blank line, a maps query URL with "latitude,longitude",
			// then the end text appended directly with no separator.
			String locationStr = "http://maps.google.com/?q=" + currentLocation.getLatitude() + "," + currentLocation.getLongitude();
			body = bodyStart + "\n\n" + locationStr;
			String bodyEnd = res.getString(R.string.checkin_email_body_end);
			body = body + bodyEnd;
		}
		else
		{
			Toast.makeText(getContext(), "Unable to get a fix on your location.  Please try again with GPS enabled.", Toast.LENGTH_LONG).show();
			return;
		}
		
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
				
		startActivityForResult(Intent.createChooser(emailIntent, "Choose email..."), EMAIL_FINISHED);
	}

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.checkin_button) {
            // With no location yet and either permission or location services missing, the tap
            // does nothing.
            if (currentLocation == null) {

                boolean isPermissionGranted = ((FBBaseActivity)getActivity()).hasLocationPermissions();
                if(isPermissionGranted && ((FBBaseActivity)getActivity()).locationServicesAreEnabled()) {
                    _progressDialog = new ProgressDialog(getContext());
                    _progressDialog.setTitle(R.string.please_wait);
                    _progressDialog.setMessage(getResources().getString(R.string.ci_obtaining_location));
                    // Not cancelable, so the dialog stays until onLocationRetrieved dismisses it.
                    _progressDialog.setCancelable(false);
                    _progressDialog.show();
                    this.shouldStartIntentOnLocationLoad = true;
                }
            } else {
                dismissProgressIfActive();
                sendCheckinIntent();
            }
        }
    }

    private void dismissProgressIfActive() {
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }
}
