/*
 * Home screen for one managed location: a grid of icons, each opening another screen for that
 * location with its id and name in the intent. Each onResume gets the location from the login
 * controller and rebuilds the grid, so the market and parking icons follow the location's current
 * settings. Without a login the screen returns to the main activity.
 */
package com.peldalio.fuelbookmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalio.fuelbookmanager.controller.LoginController;
import com.peldalio.fuelbookshared.model.TMLocation;

import java.util.ArrayList;

public class LocationHomeActivity extends FBLiveBaseActivity 
{
	/**
	 * Each icon ties a label, a drawable and the activity it opens; the adapter decides which
	 * icons appear and in what order.
	 */
	private enum LocationIcon
	{
		LOCATION("Location", R.drawable.icon, LocationDetailsActivity.class),
		MARKETWATCH("Market", R.drawable.marketwatch_android, MarketWatchLanding.class),
		PARKING("Parking", R.drawable.img_parking_green, Parking.class),
		COUPONS("Specials", R.drawable.img_coupon_tag, CouponList.class),
		ABOUT("About", R.drawable.about, About.class);
		
		private final int _drawable;
		private final Class<?> _class;
		private final String _displayName;
		
		private LocationIcon(String displayName, int drawable, Class<?> classToUse)
		{
			_drawable = drawable;
			_class = classToUse;
			_displayName = displayName;
		}

		public String getDisplayNameForIcon() 
		{
			return _displayName;
		}
		
		public int getResourceIdForIcon()
		{
			return _drawable;
		}
		
		public Class<?> getClassForIcon()
		{
			return _class;
		}
	}
	
	private GridView _grid;
    private long _locationId;
    private String _locationName;
    /**
     * Refreshed on every resume from the login controller's managed locations.
     */
    private TMLocation _location;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_home);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		_grid = (GridView) findViewById(R.id.home_grid);

		Bundle extras = getIntent().getExtras();      
        _locationId = extras.getLong(FuelbookManagerApp.LOCATION_ID_INTENT_FLAG) ;
        _locationName = extras.getString(FuelbookManagerApp.LOCATION_NAME_INTENT_FLAG);
		
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(getResources().getString(R.string.app_name) + ": "+ _locationName);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		LoginController loginController = FuelbookManagerApp.getLoginController();
		
		if (loginController != null && loginController.isLoggedIn()) {
			// The adapter gets the inverted disable flags, so a location with fuel price
			// management disabled shows no Market icon, and one with parking management disabled
			// shows no Parking icon.
			_location = loginController.getManagedLocationWithId(this, _locationId);
			// the market watch and parking icons depend on the location's settings
			_grid.setAdapter(new IconAdapter(!_location.disableFuelPriceManagement(), !_location.disableParkingManagement()));
	    } else {
	    	FuelbookManagerApp.clearToTop(LocationHomeActivity.this);
	    } 
		
	}
	
	private class IconAdapter extends BaseAdapter
	{
		/**
		 * The constructor fixes the order: Location, optional Market, optional Parking, Specials,
		 * About, giving three to five icons.
		 */
		private ArrayList<LocationIcon> _icons = new ArrayList<LocationIcon>();

		public IconAdapter()
		{
			// Shows all five icons.
			this(true, true);
		}

		/**
		 * Example: allowsMarketWatch false and hasParking true give Location, Parking, Specials,
		 * About, four cells in all.
		 */
		public IconAdapter(boolean allowsMarketWatch, boolean hasParking)
		{
			_icons.add(LocationIcon.LOCATION);
			if(allowsMarketWatch)
			{
				_icons.add(LocationIcon.MARKETWATCH);
			}
			if(hasParking)
			{
				_icons.add(LocationIcon.PARKING);
			}
			_icons.add(LocationIcon.COUPONS);
			_icons.add(LocationIcon.ABOUT);
		}
		
		@Override
		public int getCount() 
		{
			return _icons.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return _icons.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// The position serves as the id; the list does not change after construction.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			LayoutInflater inflater = getLayoutInflater();
			final LocationIcon myIcon = (LocationIcon) getItem(position);

			// A new cell is inflated on each call instead of reusing convertView.
			View iconLayout = inflater.inflate(R.layout.home_icon_widget, null);
			
			TextView iconLabelField = (TextView) iconLayout.findViewById(R.id.home_icon_label);
			ImageView iconImageField = (ImageView) iconLayout.findViewById(R.id.home_icon_image);
			RelativeLayout gridSquare = (RelativeLayout) iconLayout.findViewById(R.id.grid_square);

			iconLabelField.setText(myIcon.getDisplayNameForIcon());
			iconImageField.setImageResource(myIcon.getResourceIdForIcon());
			
			gridSquare.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					// myIcon is final so the listener opens the activity of the icon at this
					// position; every target gets the same id and name extras.
					Intent intent = new Intent(LocationHomeActivity.this, myIcon.getClassForIcon());
					intent.putExtra(FuelbookManagerApp.LOCATION_ID_INTENT_FLAG, _locationId);
					intent.putExtra(FuelbookManagerApp.LOCATION_NAME_INTENT_FLAG, _locationName);
					startActivity(intent);
				}
			});
			
			return iconLayout;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logout, menu);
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
		int id = item.getItemId();
        switch (id) {
			case android.R.id.home:
				// Up navigation just closes this screen.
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
}
