/*
 * Lists the services of one type for a location and lets a user with edit rights toggle them and
 * save the result. onCreate reads the location id, name and service type from the intent, and
 * takes from the login controller whether saving is allowed. Every resume checks the login and
 * runs LoadLocation, which fetches the services for the type and the location in the background,
 * then builds a ServiceAdapter that receives the list taps. The save button hands the adapter's
 * current values to SaveLocation, which reuses the _controller made by the load and closes the
 * screen whatever the outcome. The activity also supplies web-request settings from resources and
 * shared preferences.
 */
package com.peldalio.fuelbookmanager;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalio.fuelbookmanager.adapter.ServiceAdapter;
import com.peldalio.fuelbookmanager.controller.LoginController;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMService;
import com.formasytems.fuelbook.WebRequestableContext;

import java.util.ArrayList;
import java.util.HashMap;

import net.midario.apispecific.GingerBread;

/**
 * ServiceList displays a list of services which can be toggled when clicked.
 *
 */
public class ServiceList extends FBLiveBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, WebRequestableContext
{
        private ListView listView;
        private ProgressBar progressBar;
        private long _locationId;
        private String _locationName;
        private TMLocationController _controller;

        /**
         * Set once in onCreate; it enables the save button and is passed to the adapter.
         */
        private boolean _canEditServices;
        private TMService.ServiceType _serviceType;
        private ProgressDialog _progressDialog;

        private ServiceAdapter _adapter;
        private View _saveButton;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.service_list);
                
        		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        		
                // Read only here, so a permission change while the screen is open has no effect
                // until the activity is created again.
                _canEditServices = FuelbookManagerApp.getLoginController().canEditServices();

                Bundle extras = getIntent().getExtras();
                _locationId = extras.getLong("com.peldalio.fuelbookmanager.fuelbookmanagerapp.id");
                _locationName = extras.getString("com.peldalio.fuelbookmanager.fuelbookmanagerapp.name");
                String serviceTypeStr     = extras.getString("ServiceType");
                
                _saveButton = findViewById(R.id.confirm_services_button);
                _saveButton.setOnClickListener(this);
                _saveButton.setEnabled(_canEditServices);
                
                TextView tv = (TextView) findViewById(R.id.service_title_text);
                // Matched against the enum's toString; any string other than GENERAL or TRUCK
                // falls through to FOOD. The type picks both the title and the services that
                // LoadLocation requests.
                if (serviceTypeStr.equals(TMService.ServiceType.GENERAL.toString()))
                {
                	_serviceType = TMService.ServiceType.GENERAL;
                	tv.setText(getResources().getString(R.string.general_services) + ": " + _locationName);
                }
                else if (serviceTypeStr.equals(TMService.ServiceType.TRUCK.toString()))
                {
                	_serviceType = TMService.ServiceType.TRUCK;
                	tv.setText(getResources().getString(R.string.truck_services) + ": " + _locationName);
                }
                else
                {
                	_serviceType = TMService.ServiceType.FOOD;
                	tv.setText(getResources().getString(R.string.food_services) + ": " + _locationName);
                }
                
                _progressDialog = null;
                
                progressBar = (ProgressBar) findViewById(R.id.progress_bar);
                listView = (ListView) findViewById(R.id.service_list_view);        
        }

        @Override
        public void onResume()
        {
                super.onResume();
                
                LoginController lc = FuelbookManagerApp.getLoginController();
                if (lc == null || (lc != null && !lc.isLoggedIn() ))
                {
                        FuelbookManagerApp.clearToTop(this);
                }
                else
                {
                    // Each resume starts a fresh load, and its onPostExecute replaces the adapter
                    // together with whatever state the old one held.
                    new LoadLocation().execute(); 
                }
        }

        private class LoadLocation extends AsyncTask<Void, Void, TMLocation>
        {
        	/**
        	 * Filled in doInBackground and read in onPostExecute, which runs after it on the UI
        	 * thread.
        	 */
        	private ArrayList<TMService> _services;
                @Override
                protected TMLocation doInBackground(Void... params)
                {
        			_services = TMWebService.getServiceController(ServiceList.this, FuelbookApplicationType.MANAGER).getServiceForType(_serviceType);
            			            		
        			// Kept in the activity field so SaveLocation can send updates for the same
        			// location id.
        			_controller = new TMLocationController(_locationId, FuelbookApplicationType.MANAGER);
        			return _controller.getLocation(ServiceList.this); 
                }

                @Override
                protected void onPostExecute(TMLocation location)
                {
                        // Hidden whether or not the load worked; with a null location no adapter
                        // or item listener is set and the list stays empty.
                        progressBar.setVisibility(View.INVISIBLE);
                        
                        if (location != null)
                        {
                        	_adapter = new ServiceAdapter(ServiceList.this, location, _services, _canEditServices);
                            listView.setAdapter(_adapter);
                            listView.setOnItemClickListener(ServiceList.this);
                            
                            // An SDK_INT above 8 means API level 9 or later.
                            if (Build.VERSION.SDK_INT > 8)
                            {
                            	GingerBread.turnOffOverScrollFooter(listView);
                            }
                        }
                }
        }

/*
 	Menu
*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.logout, menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
	    {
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
	
	/*
        Button Click
    */
    public void onClick(View v) 
    {    		
    	if (v == _saveButton)
    	{      
    		// The tap is ignored if the save button is pressed before LoadLocation
    		// has set the adapter. With no changes, the screen closes without a request.
    		if (_adapter == null)
    			return;
    		if (_adapter.isChanged())
    		{
        		_progressDialog = new ProgressDialog(this);
        		_progressDialog.setTitle(R.string.please_wait);
        		_progressDialog.setMessage(getResources().getString(R.string.services_wait));
        		_progressDialog.setCancelable(false);
        		_progressDialog.show();
        		
    			// The map from the adapter pairs each service with an on or off value and is sent
    			// as the task's only parameter.
    			new SaveLocation().execute(_adapter.getCurrentValues());
    		}
    		else
    		{
    			finish();
    		}
    	}
    }
 	
/* Service Selection
 */
 	private class SaveLocation extends AsyncTask<HashMap<TMService, Boolean>, Void, Boolean> 
 	{
 		 @Override
 		 protected Boolean doInBackground(HashMap<TMService, Boolean>... params)
 		 {
 		     HashMap<TMService, Boolean> map = params[0];
 	       
 		     // Relies on _controller from LoadLocation; the non-null adapter checked in onClick
 		     // means that load has already finished with a location.
 		     return _controller.updateServices(ServiceList.this, map);
 		 }

 		 @Override
 		 protected void onPostExecute(Boolean result)
 		 {
 		     if (_progressDialog != null)
 		    	 _progressDialog.dismiss();

 		     // A null result counts as failure; both branches show a toast and then finish, so the
 		     // user always leaves the screen after a save attempt.
 		     if (result != null && result)
 		     {
 		     	Toast.makeText(ServiceList.this, R.string.success, Toast.LENGTH_SHORT).show();
 		    	finish();
 		     }
 		     else
 		     {
 		    	 Toast.makeText(ServiceList.this, R.string.services_save_fail, Toast.LENGTH_SHORT).show();
 		    	 finish();
 		     }
 		 }
 	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 	
    {
		// Forwards the tapped row and its position to the adapter; this listener is only set after
		// the adapter exists, and the save path later asks the adapter whether anything changed.
		_adapter.viewPressed(view, position);
    }
	
/*
	Implement Web Service Context
 */
	public boolean isWhiteLabel() {
	    // These WebRequestableContext methods read fixed values from the app's resources, so they
	    // return the same values for every request.
	    return getResources().getBoolean(R.bool.is_white_label);
	}
	
	public boolean shouldDisplayAllTabs() {
		return getResources().getBoolean(R.bool.should_display_all_tabs);
	}
	
	public String apiKey() {
		return getResources().getString(R.string.api_key);
	}
	
	public String baseURL() {
		return getResources().getString(R.string.url_base);
	}
	
	public String appAPIKey() {
		return getResources().getString(R.string.app_api_key);
	}
	
	public String getDiscountFuelCode()
	{
		// Both discount values come from the private "fuelbook" preferences; a missing code gives
		// an empty string, while a missing token gives null.
		SharedPreferences prefs = this.getSharedPreferences("fuelbook", MODE_PRIVATE);
    	return prefs.getString("DiscountProgram", "");
	}
	
	public String getDiscountToken()
	{
		SharedPreferences prefs = this.getSharedPreferences("fuelbook", MODE_PRIVATE);
    	return prefs.getString("DiscountToken", null);
	}
}
