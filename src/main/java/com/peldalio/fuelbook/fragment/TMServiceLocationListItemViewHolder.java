package com.peldalio.fuelbook.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.ServiceLocationServiceAdapter;
import com.peldalio.fuelbookshared.model.TMServiceLocation;
import com.peldalio.fuelbookshared.model.TMServiceLocationHours;
import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Defines the view holder for service location list items within a list view or service location card within a detail view.
 *
 */
@SuppressWarnings("unused")
public class TMServiceLocationListItemViewHolder
{
	TextView name;
	TextView addressLine1;
	TextView addressLine2;
	TextView phone;
	TextView services;
	TextView operatingHours24;
	View openCloseHoursLayout;
	TextView opens;
	TextView closes;
	ListView servicesListView;
	TextView directionsButtonText;
	View directionsButton;
	View phoneButton;
	View moreButton;
	View buttonLayout;
	
	private LatLng startPoint;
	private ServiceLocationListItemHandler handler;
	
	/**
	 * Looks up every child view once, so binding a recycled list row does no further searching.
	 * The handler may be null; a button click then fails when the listener calls into it.
	 */
	public TMServiceLocationListItemViewHolder(View serviceLocationListItemView, LatLng startPoint, ServiceLocationListItemHandler handler)
	{
		this.name = (TextView)serviceLocationListItemView.findViewById(R.id.service_location_name);
		this.addressLine1 = (TextView)serviceLocationListItemView.findViewById(R.id.service_location_address_line_1);
		this.addressLine2 = (TextView)serviceLocationListItemView.findViewById(R.id.service_location_address_line_2);
		this.phone = (TextView)serviceLocationListItemView.findViewById(R.id.service_location_phone_number);
		this.services = (TextView)serviceLocationListItemView.findViewById(R.id.service_location_services);
		this.operatingHours24 = (TextView)serviceLocationListItemView.findViewById(R.id.service_location_hours_24);
		this.openCloseHoursLayout = serviceLocationListItemView.findViewById(R.id.service_location_hours_open_close_layout);
		this.opens = (TextView)serviceLocationListItemView.findViewById(R.id.service_location_hours_opens);
		this.closes = (TextView)serviceLocationListItemView.findViewById(R.id.service_location_hours_closes);
		this.servicesListView = (ListView)serviceLocationListItemView.findViewById(R.id.service_location_services_listview);
		this.directionsButtonText = (TextView)serviceLocationListItemView.findViewById(R.id.service_location_navigation_text);
		this.directionsButton = serviceLocationListItemView.findViewById(R.id.service_location_directions_button);
		this.phoneButton = serviceLocationListItemView.findViewById(R.id.service_location_call_button);
		this.moreButton = serviceLocationListItemView.findViewById(R.id.service_location_more_button);
		this.buttonLayout = serviceLocationListItemView.findViewById(R.id.button_layout);

		this.startPoint = startPoint;
		this.handler = handler;
	}

	/**
	 * Populates the view associated with this view holder with the supplied TMServiceLocation object.
	 * @param context The context this view handler's view is associated with.
	 * @param serviceLocation The TMServiceLocation object to display in the view.
	 * @param showServicesList True if you want a list of services displayed, false if you want them as a comma-separated string.
	 */
	public void toViews(Context context, TMServiceLocation serviceLocation, String goodyearPhoneNumber, boolean showServicesList)
	{
		if (serviceLocation == null) {
			// Nothing to do to the view given a null Service Location.
			return;
		}

		this.name.setText(serviceLocation.getName());
		this.addressLine1.setText(serviceLocation.getStreetAddress());
		this.addressLine2.setText(String.format("%s, %s %s", serviceLocation.getCity(), serviceLocation.getState(), serviceLocation.getZip()));
		this.phone.setText(serviceLocation.getPhoneFormatted());
		// Returns an empty string when there is no start point, so the button then shows no
		// distance.
		this.directionsButtonText.setText(this.getDistanceAndBearingString(this.startPoint, serviceLocation));

		// Display the services either as a list or a single comma-delimited string.
		if (showServicesList)
		{
			// Each call builds a new adapter from the location's services array; a null array
			// would make Arrays.asList wrap a single null element.
			ServiceLocationServiceAdapter servicesAdapter = new ServiceLocationServiceAdapter(context,
                    R.layout.service_location_service_list_item, R.id.service_label, Arrays.asList(serviceLocation.getServices()));
			this.servicesListView.setAdapter(servicesAdapter);
			this.services.setVisibility(View.GONE);
			this.servicesListView.setVisibility(View.VISIBLE);
			// The list layout has no More button, so the button row uses the smaller background to
			// fill the gap.
			this.moreButton.setVisibility(View.GONE);
			this.buttonLayout.setBackgroundResource(R.drawable.button_blue_small);
		}
		else
		{
			this.services.setText(serviceLocation.getServicesAsCommaSeparatedString());
			this.services.setVisibility(View.VISIBLE);
			this.servicesListView.setVisibility(View.GONE);
			this.buttonLayout.setBackgroundResource(R.drawable.button_blue);
		}
		
		boolean open = serviceLocation.isHoursOfOperationOpen();
		// A closed location, or one with no hour entries, falls to the N/A branch below.
		if (open && serviceLocation.getHours() != null && serviceLocation.getHours().length != 0)
		{
			// Get the name of the current day and see if we are open today.
			String today = null;
			Calendar now = Calendar.getInstance();
			int dow = now.get(Calendar.DAY_OF_WEEK);
			switch(dow)
			{
				case Calendar.MONDAY: today="Monday"; break;
				case Calendar.TUESDAY: today="Tuesday"; break;
				case Calendar.WEDNESDAY: today="Wednesday"; break;
				case Calendar.THURSDAY: today="Thursday"; break;
				case Calendar.FRIDAY: today="Friday"; break;
				case Calendar.SATURDAY: today="Saturday"; break;
				case Calendar.SUNDAY: today="Sunday"; break;
			}
			// The switch covers all seven DAY_OF_WEEK values, so today is never null when this
			// check runs.
			if (today != null)
			{
				this.opens.setText("N/A");
				this.closes.setText("N/A");
				this.openCloseHoursLayout.setVisibility(View.VISIBLE);
				this.operatingHours24.setVisibility(View.GONE);
				// Hours arrive as 24-hour "HH:mm:ss" text and are shown as 12-hour text, so
				// "17:30:00" becomes "05:30 PM". Both formats use the default locale.
				SimpleDateFormat parser = new SimpleDateFormat("HH:mm:ss");
				SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm aaa");
				for (TMServiceLocationHours hour: serviceLocation.getHours())
				{
					// A day with no matching entry leaves the hours views at N/A, as set above.
					if (hour.getDay().equalsIgnoreCase(today))
					{
						if (hour.getFormattedTime().equalsIgnoreCase("24/7"))
						{
							this.operatingHours24.setVisibility(View.VISIBLE);
							this.openCloseHoursLayout.setVisibility(View.GONE);
						}
						else
						{
							this.operatingHours24.setVisibility(View.GONE);
							this.openCloseHoursLayout.setVisibility(View.VISIBLE);
	
							// The literal text "null" is treated the same as a missing value.
							if (hour.getOpen() == null || hour.getOpen().equalsIgnoreCase("null"))
								this.opens.setText("N/A");
							else
							{
								try
								{
									Date openTime;
									openTime = parser.parse(hour.getOpen());
									this.opens.setText(timeFormatter.format(openTime));
								} catch (ParseException e)
								{
									// On a parse failure the label is left unchanged rather than
									// set to N/A.
									e.printStackTrace();
								}
							}
	
							if (hour.getClose() == null || hour.getClose().equalsIgnoreCase("null"))
								this.closes.setText("N/A");
							else
							{
								try
								{
									Date close;
									close = parser.parse(hour.getClose());
									this.closes.setText(timeFormatter.format(close));
								} catch (ParseException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			else
			{
				// This should never happen as it covers all the days.  But, if we do get to here, default to N/A times.
				this.opens.setText("N/A");
				this.closes.setText("N/A");
				this.openCloseHoursLayout.setVisibility(View.VISIBLE);
				this.operatingHours24.setVisibility(View.GONE);
			}
		}
		else
		{
			// No hours specified.  Set to N/A
			this.opens.setText("N/A");
			this.closes.setText("N/A");
			this.openCloseHoursLayout.setVisibility(View.VISIBLE);
			this.operatingHours24.setVisibility(View.GONE);
		}
		
		// The destination goes in the view tag, so the listener reads it from the clicked view and
		// not from a captured location.
		this.directionsButton.setTag(new LatLng(serviceLocation.getGeoLocation().getLatitude(), serviceLocation.getGeoLocation().getLongitude()));
		this.directionsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LatLng end = (LatLng)v.getTag();
				String saddr = "";

				// Without a start point the URL has only daddr, and the maps app picks the
				// starting point.
				if (startPoint != null)
					saddr = "saddr=" + Double.toString(startPoint.latitude) + "," + Double.toString(startPoint.longitude) + "&";

				String daddr = "daddr=" + Double.toString(end.latitude) + "," + Double.toString(end.longitude);

				String url = "http://maps.google.com/maps?" + saddr + daddr;

				Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// The explicit class name ties the intent to that one maps package. The handler
				// decides how to launch it.
				mapsIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

				handler.onMapClicked(mapsIntent);
			}
		});
		
		// The dial intent uses goodyearPhoneNumber, not the location's own phone; this tag is
		// never read here.
		this.phoneButton.setTag(serviceLocation.getPhoneFormatted());
		this.phoneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent phoneDialerIntent = new Intent(Intent.ACTION_DIAL);
				phoneDialerIntent.setData(Uri.parse("tel:"+goodyearPhoneNumber));
				handler.onPhoneClicked(phoneDialerIntent);
			}
		});
		
		this.moreButton.setTag(serviceLocation);
		this.moreButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				handler.onMoreClicked((TMServiceLocation)v.getTag());
			}
		});
	}
	
	/**
	 * Math.sin and Math.cos take radians, but the coordinates are passed in degrees with no
	 * conversion. directionToLocation is the only caller here, and it is not used by the list item
	 * text.
	 */
	private double bearingToLocationInDegrees(LatLng start, LatLng end)
	{
		double deltaLon = end.longitude - start.longitude;
		
		double y = Math.sin(deltaLon) * Math.cos(end.latitude);
		double x = (Math.cos(start.latitude) * Math.sin(end.latitude)) - (Math.sin(start.latitude) * Math.cos(end.latitude) * Math.cos(deltaLon));

		double bearingInRad = Math.atan2(y, x);
		double bearingInDegrees = radiansToDegrees(bearingInRad);
		
		return bearingInDegrees;
	}
	
	private double radiansToDegrees(double radians)
	{
		return (radians * 180.0d / Math.PI);
	}
	
	private double degreesToRadians(double degrees)
	{
		return (degrees * Math.PI / 180.0d);
	}	

	/**
	 * This method is used to return the direction in NSEW notation to the supplied end point.  It takes the bearing
	 * in degrees, splits the circle into 16 directions of 22.5 degrees each, centered on their heading, and
	 * returns the matching direction as a string.
	 * 
	 * @param start The starting point of the route.
	 * @param end The ending point of the route.
	 * @return Returns a string containing the direction in NSEW notation to the end point.
	 */
	private String directionToLocation(LatLng start, LatLng end)
	{
		// Derive the index of the string result based on the bearing, rounding to the nearest of the 16 directions.
		double bearingInDegrees = (double)this.bearingToLocationInDegrees(start, end);
		double index = Math.floor((double)(bearingInDegrees / 22.5) + 0.5);
		String[] directions = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", 
							   "SW", "WSW", "W", "WNW", "NW", "NNW"};
		// The cast and % 16 can give a negative value for a negative bearing; any negative index
		// falls back to "N".
		int dir = (int)index % 16;
		return directions[dir >= 0 ? dir : 0];
	}
	
	private String getDistanceAndBearingString(LatLng start, TMServiceLocation serviceLocation)
	{
		if (start != null)
		{
			Location startLocation = new Location("me");
			startLocation.setLatitude(start.latitude);
			startLocation.setLongitude(start.longitude);
			Location endLocation = new Location("me");
			endLocation.setLatitude(serviceLocation.getGeoLocation().getLatitude());
			endLocation.setLongitude(serviceLocation.getGeoLocation().getLongitude());
			double bearing = startLocation.bearingTo(endLocation);
			// Location.bearingTo returns -180 to 180, so it is shifted to 0 to 360 before the
			// sector lookup.
			if (bearing < 0)
				bearing += 360.0;
			
			String direction = "";
			
			// "N" spans the wrap at 0 degrees, so it is handled apart from the other fifteen
			// 22.5-degree sectors. For example, 100 degrees gives floor(88.75 / 22.5) = 3, which
			// is "E".
			if (bearing >= 348.75 || bearing <= 11.25)
				direction = "N";
			else
			{
				String[] directions = {"NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
				// The bearing is below 348.75 here, so the index is at most 14 and stays in
				// range.
				int index = (int)Math.floor((bearing - 11.25) / 22.5);
				direction = directions[index];
			}
			
			double distanceInM = startLocation.distanceTo(endLocation);
			// Converts with 1609.34 meters per mile; 5000 m becomes 3.1069 mi, which rounds to
			// 3.1.
			double distanceInMi = distanceInM / 1609.34;
			BigDecimal big = new BigDecimal(distanceInMi);
			big = big.setScale(1, BigDecimal.ROUND_HALF_UP);
			
			// Formatting via doubleValue drops a trailing zero's scale only in the sense that 3.0
			// prints as "3.0".
			return String.format("%s miles %s", big.doubleValue(), direction);
		}
		return "";
	}
	
	public interface ServiceLocationListItemHandler
	{
		void onMapClicked(Intent mapsIntent);
		void onPhoneClicked(Intent dialerIntent);
		void onMoreClicked(TMServiceLocation serviceLocation);
	}
}
