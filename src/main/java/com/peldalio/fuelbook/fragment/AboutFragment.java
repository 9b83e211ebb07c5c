/*
 * Builds the info screen: it inflates the layout, chooses which link rows are shown and wired
 * depending on whether the host activity reports a PFJ white label, another white label or
 * neither, and sets a version line. Taps on feedback, privacy policy and share go through onClick,
 * which builds email, browser, share or dial intents. A RefreshDirectoryEntriesTask started near
 * the end of onCreateView fills the shared _directoryEntries field in the background. Its
 * onPostExecute shows the list, and the list's item click handler reads that same field by
 * position to pick an email, web or dial action.
 */
package com.peldalio.fuelbook.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.PFJFAQActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.QuickDialAdapter;
import com.peldalio.fuelbook.data.TMAppConfiguration;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMDirectoryEntry;

import java.util.ArrayList;

public class AboutFragment extends FBBaseFragment implements View.OnClickListener
{
	
	private TextView _version;
	
	private RelativeLayout _emailLink;
	
	private RelativeLayout _general;
	
	private RelativeLayout _account;
	
	private RelativeLayout _permitting;
	
	private RelativeLayout _bridgestone;
	
	private ListView _listView;
	
	private String _code;
	
	private TextView _quickDialHeader;
	
	private TextView _quickDialSubheader;

    /**
     * Written by the task's doInBackground and read on the main thread by onPostExecute and the
     * item click handler; it stays null until a fetch returns.
     */
    private ArrayList<TMDirectoryEntry> _directoryEntries;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{	
		View root = inflater.inflate(R.layout.about, container, false);
		
		_version = (TextView) root.findViewById(R.id.about_version);	
		_listView = (ListView)root.findViewById(R.id.list_view);
		
		_emailLink = (RelativeLayout) root.findViewById(R.id.feedback_link);
		_emailLink.setOnClickListener(this);

		// Only the non-white-label app wires the privacy policy row to onClick.
		if (!((FBBaseActivity)getActivity()).isWhiteLabel()) root.findViewById(R.id.privacy_policy).setOnClickListener(this);

		if (((FBBaseActivity)getActivity()).isPFJWhiteLabel()) {
			_version.setVisibility(View.GONE); // get rid of version text
			_listView.setDivider(null);
		}

		// The PFJ white label hides the default link block and gives its own rows their own
		// listeners. The non-white-label app hides the PFJ block and wires share. Any other white
		// label takes neither branch, so both link blocks keep the visibility the layout gives
		// them.
		if (((FBBaseActivity)getActivity()).isPFJWhiteLabel()) { // if we are white labled for PFJ, get rid of contacts and
			// set up the appropriate links

			root.findViewById(R.id.select_route_divider2).setVisibility(View.GONE); // remove bottom divider
			root.findViewById(R.id.ll_fb_default_links).setVisibility(View.GONE); // remove the default fuelbook stuff
			root.findViewById(R.id.pfj_faq_cell).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getContext(), PFJFAQActivity.class));
				}
			}); // invoke the appropriate intents
			root.findViewById(R.id.pfj_t_c_cell).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://partner.example/terms-and-conditions/"));
					startActivity(i);
				}
			});
			root.findViewById(R.id.pfj_feedback_cell).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passing _emailLink makes the id match the first branch of onClick, so both
					// feedback rows send the same support email.
					AboutFragment.this.onClick(_emailLink);
				}
			});

		}
		else if (!((FBBaseActivity)getActivity()).isWhiteLabel()) { // remove the pfj additions
			root.findViewById(R.id.ll_pfj_links).setVisibility(View.GONE); // remove the pfj links
			root.findViewById(R.id.share_fuelbook).setOnClickListener(this);

		}

		// If the version text cannot be built or set, the version line is hidden instead of
		// failing view creation.
		try
		{
			String version = getResources().getString(R.string.about_version);
			version += " 3.10.9";
			
			_version.setText(version);
		}
		catch (Exception e)
		{
			Log.d("ABOUT", "exception setting version: " + e.getLocalizedMessage());
			_version.setVisibility(View.GONE);
		}

		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1,
					int position, long arg3)
			{
				// Position indexes _directoryEntries directly, in the same order the adapter was
				// given in onPostExecute; list items exist only after that adapter is set, which
				// happens only for a non-empty list.
				TMDirectoryEntry entry =  _directoryEntries.get(position);

				// Entry type is checked in order: email first, then web. Anything else is treated
				// as a phone number, dialled only when the activity reports it can dial, and
				// otherwise the no-phone alert is shown.
				if (entry.isEmail())
				{
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/html");

					String email = entry.getEmail();
					String subject = entry.getName();

					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ email });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					startActivity(Intent.createChooser(emailIntent, "Choose email client."));
				}
				else if (entry.isWeb())
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getWebsite()));
					startActivity(intent);
				}
				else if(((FBBaseActivity) getActivity()).hasPhoneAbility())
				{
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + entry.getPhone()));
					startActivity(intent);
				}
				else
				{
					((FBBaseActivity) getActivity()).alertNoPhone();
				}
			}
		});


		_quickDialHeader = (TextView)root.findViewById(R.id.quick_dial_header);
		_quickDialHeader.setText(((FBBaseActivity)getActivity()).quickDialDirectoryTitle());

		// The discount program code comes from the private preferences file and defaults to an
		// empty string when unset.
		SharedPreferences prefs = getActivity().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
		_code = prefs.getString("DiscountProgram", "");
		
		// The activity is captured here, so the background fetch does not call getActivity itself.
		new RefreshDirectoryEntriesTask(getActivity()).execute();

		((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        if (((FBBaseActivity)getActivity()).isWhiteLabel()) ((FBBaseActivity) getActivity()).getSupportActionBar().setIcon(null);

        return root;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
        ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Info");
    }

	/**
	 * Feedback, privacy policy and share are matched first, whatever the phone ability. Any other
	 * view reaches the dial branch only when the device can dial; otherwise the no-phone alert is
	 * shown.
	 */
	@Override
	public void onClick(View view)
	{
		if (view.getId() == _emailLink.getId())
		{
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/html");

			String email = null;
			// Each part of the support email prefers the TMAppConfiguration value and falls back
			// to a string resource, or to an empty body. Only a configured subject gets the
			// platform tag, so a configured "Help" becomes "Help [Android]".
			if (TMAppConfiguration.supportEmailTo() != null) {
				email = TMAppConfiguration.supportEmailTo();
			} else { // fall back to the default support address
				email = getResources().getString(R.string.support_email_address);
			}
			String sub = null;
			if (TMAppConfiguration.supportEmailSubject() != null) {
				sub =TMAppConfiguration.supportEmailSubject() + " [Android]";
			} else {
				sub = getResources().getString(R.string.support_email_subject);
			}
			String body = null;
			if (TMAppConfiguration.supportEmailMessage() != null) {
				body = TMAppConfiguration.supportEmailMessage();
			} else { // body is nothing
				body = "";
			}

			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ email });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sub);
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(Intent.createChooser(emailIntent, "Choose email client."));
		}
		else if (view.getId() == R.id.privacy_policy)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/privacypolicy"));
			startActivity(intent);
		}
		else if (view.getId() == R.id.share_fuelbook)
		{
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out the Fuelbook app! " + "https://app-vendor.example/download-app");
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "Share with"));
		}
		else if (((FBBaseActivity)getActivity()).hasPhoneAbility())
		{
			// Each contact row dials its own fixed number with ACTION_DIAL, which opens the dialer
			// without placing the call.
			if(view.getId() == _general.getId())
			{
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:18005550101"));
				startActivity(intent);				
			}
			else if(view.getId() == _account.getId())
			{	
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:18005550102"));
				startActivity(intent);
			}
			else if(view.getId() == _permitting.getId())
			{
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:18005550103"));
				startActivity(intent);
			}
			else if(view.getId() == _bridgestone.getId())
			{
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:18005550104"));
				startActivity(intent);
			}
			
		}
		else
		{
			((FBBaseActivity) getActivity()).alertNoPhone();
		}
	}

	/*
	 * Directory entries task
	 */
	class RefreshDirectoryEntriesTask extends AsyncTask<Void, Void, Boolean>
	{
		Activity activity;
	
		public RefreshDirectoryEntriesTask(Activity activity)
		{
			this.activity = activity;
		}
	
		/**
		 * White-label apps request the QUICK directory and others request NORMAL. Returns true
		 * only for a non-null, non-empty list, so a null or empty result skips showing the list.
		 */
		@Override
		protected Boolean doInBackground(Void ... args)
		{
			if(activity != null) {
                FuelbookApplicationType applicationType =
                        ((FBBaseActivity)activity).isWhiteLabel() ? FuelbookApplicationType.QUICK : FuelbookApplicationType.NORMAL;
                _directoryEntries = TMWebService.getDirectoryEntries(activity, applicationType);
            }
			return _directoryEntries != null && _directoryEntries.size() > 0;
		}
	
		@Override
		protected void onPostExecute(Boolean result)
		{
			// The task can finish after the fragment has left its activity; returning early avoids
			// touching views or getContext then.
			if(!isAdded() || isDetached()) return;			
			
			if(result)
			{
				_listView.setVisibility(View.VISIBLE);
				_listView.setAdapter(new QuickDialAdapter(getContext(), _directoryEntries, ((FBBaseActivity)getActivity()).isPFJWhiteLabel()));
			}
		}
	}
}
