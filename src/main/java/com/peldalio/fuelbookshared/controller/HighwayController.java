package com.peldalio.fuelbookshared.controller;

import com.peldalio.fuelbookshared.R;
import com.peldalio.fuelbookshared.model.TMHighway;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility for determining what highways
 */
public class HighwayController
{
	/**
	 * Parsed "US" and "CA" sections of the input; each stays null when missing and is set to null
	 * again once its lists have been built.
	 */
	private JSONObject _us		  = null;
	private JSONObject _canada	  = null;

	// empty array
	private final ArrayList<TMHighway> DEFAULT_EMPTY;

	// US lists
	private ArrayList<TMHighway> _usHighways = null;
	/**
	 * Each per-type list is filled lazily on first request and then reused; an empty list is the
	 * signal that parsing is still needed.
	 */
	private ArrayList<TMHighway> _usInterstates = null;
	private ArrayList<TMHighway> _usStateHighways = null;

	// Canada list
	private ArrayList<TMHighway> _canadian = null;
	
	// Current object being returned
	private ArrayList<TMHighway> _current = null;
	
	/**
	 * Enumeration unique to the highway controller for dealing with the keys in the 
	 * json for highways
	 */
	private enum Keys
	{
		KEY_US("US"),
		KEY_US_HIGHWAY("US Highways"),
		KEY_US_INTERSTATE("US Interstates"),
		KEY_US_STATE("US State Highways"),
		KEY_CANADA("CA"),
		KEY_CANADA_HIGHWAY("CA Highways"),
		KEY_CANADA_ROUTES("CA Routes"),
		KEY_CANADA_TRANS("CA Trans Canadian"),
		KEY_CANADA_STATE("CA State Highways");
		;
		
		private final String _key;
		
		/**
		 * Keys hold the exact JSON member names read from the input object.
		 */
		private Keys(String key)
		{
			_key = key;
		}
		
		public String getValue()
		{
			return _key;
		}
	}
	
	/**
	 * Enumeration of all the highway names, and the image resources.
	 *
	 */
	public enum HighwayType
	{
		US_INTERSTATES("US Interstates", R.drawable.country_us),
		US_HIGHWAYS("US Highways", R.drawable.country_us),
		US_STATEHIGHWAYS("US State Highways", R.drawable.country_us),
		CANADIAN("Canada", R.drawable.country_canada);
		;
		
		private final String _name;
		private final int _imageResource;
		
		private HighwayType(String name, int image)
		{
			_name = name;
			_imageResource = image;
		}
		
		public String getName()
		{
			return _name;
		}
		
		public int getImageResource()
		{
			return _imageResource;
		}
		
		/**
		 * Get the highway for the name
		 * @param name name of the highway
		 * @return Highway match, else null
		 */
		public static HighwayType getHighwayType(String name)
		{
			// Exact, case-sensitive match on the display name; returns null when nothing matches.
			for(int c = 0; c < HighwayType.values().length; c++)
			{
				if(HighwayType.values()[c].getName().equals(name))
					return HighwayType.values()[c];
			}
			
			return null;
		}
		
		/**
		 * Get a list of string representing the names of the highways
		 * @return
		 */
		public static ArrayList<String> getFilterTypes()
		{
			// Names come out in declaration order, so reordering the enum reorders any filter list
			// built from it.
			ArrayList<String> types = new ArrayList<String>();
			
			for(int c = 0; c < HighwayType.values().length; c++)
				types.add(HighwayType.values()[c].getName());
			
			return types;
		}
		
		/**
		 * Case-insensitive variant of getHighwayType that also returns null for a null name
		 * instead of throwing.
		 */
		public static HighwayType getHighwayTypeForName(String name)
		{
			if(name != null)
			{
				for(HighwayType ht : HighwayType.values())
				{
					if(name.equalsIgnoreCase(ht.getName()))
						return ht;
				}					
			}
			
			return null;
		}
	}
	
	/**
	 * Parameterized ctr
	 * @param object
	 */
	public HighwayController(JSONObject object)
	{
		// If we have an object that will be not null then parse out the items we need.
		if(object != null)
		{
			// parse the Canadian
			try 
			{ 
				// A missing or non-object "CA" member leaves Canada unparsed, so the Canadian list
				// always stays empty.
				_canada = object.getJSONObject(Keys.KEY_CANADA.getValue()); 
			}
			catch(JSONException je)
			{
				_canada = null;
			
			}
			
			// parse the US
			try 
			{ 
				_us = object.getJSONObject(Keys.KEY_US.getValue());
			}
			catch(JSONException je)
			{
				_us = null;			
			}
		}
		else
		{
			_us = null;
			_canada = null;
		}
		
		// No highways by default
		DEFAULT_EMPTY = new ArrayList<TMHighway>();
		
		// Create all our lists
		_usHighways = new ArrayList<TMHighway>();
		_usInterstates = new ArrayList<TMHighway>();
		_usStateHighways = new ArrayList<TMHighway>();
		_canadian = new ArrayList<TMHighway>();

		// Set the one that is returned a default
		_current = DEFAULT_EMPTY;
	}
	
	/**
	 * Get the highway list for the provided type
	 * @param type
	 * @return
	 */
	public ArrayList<TMHighway> getHighways(HighwayType type)
	{
		// Which one do we use?
		switch(type)
		{
			// An unknown type falls to the default branch; a null type throws NullPointerException
			// at the switch.
			case CANADIAN:
				populateCanadian();
				_current = _canadian;
				break;
				
			case US_HIGHWAYS:
				populateUsHighways();
				_current = _usHighways;
				// Only the US cases release the US JSON, and only after all three US lists are
				// non-empty.
				checkIfUsJsonFinished();
				break;
				
			case US_INTERSTATES:
				populateUsInterstates();
				_current = _usInterstates;
				checkIfUsJsonFinished();
				break;
				
			case US_STATEHIGHWAYS:
				populateUsStateHighways();
				_current = _usStateHighways;
				checkIfUsJsonFinished();
				break;
				
			default:
				_current = DEFAULT_EMPTY;
				break;
		}
		
		// DEFAULT_EMPTY itself is returned when nothing matched, so callers must not add to that
		// result; any other list is copied so callers cannot change the cached data.
		ArrayList<TMHighway> array = DEFAULT_EMPTY;
		
		// If the array isnt the error array then return a new array so as not to change data 
		if(_current != array)
		{
			// Create array and populate
			array = new ArrayList<TMHighway>();
			array.addAll(_current);		
		}
		
		return array;
	}
	
	/**
	 * US Highways
	 */
	private void populateUsHighways()
	{
		// An empty result is never cached, so a missing key or an empty array is looked up again
		// on every call while _us is set.
		if(_usHighways.size() == 0 && _us != null)
		{
			JSONArray array = null;
			
			try
			{
				array = _us.getJSONArray(Keys.KEY_US_HIGHWAY.getValue());
			}
			catch(JSONException e)
			{
				// Without the array nothing is added, and the list stays empty so a later call
				// retries.
				return;
			}
				
			int len = array.length();
				
			for(int c = 0; c < len; c++)
			{
				try
				{
					String item = array.getString(c);
					TMHighway highway = new TMHighway(item, HighwayType.US_HIGHWAYS);
					_usHighways.add(highway);	
				}
				catch(JSONException e)
				{
					// Non-string entries are skipped; the remaining entries keep their JSON order.
					continue;
				}
			}	
		}
	}
	
	/**
	 * US Interstates
	 */
	private void populateUsInterstates()
	{
		if(_usInterstates.size() == 0 && _us != null)
		{
			JSONArray array = null;
			
			try
			{
				array = _us.getJSONArray(Keys.KEY_US_INTERSTATE.getValue());
			}
			catch(JSONException e)
			{
				return;
			}
			
			int len = array.length();
			
			for(int c = 0; c < len; c++)
			{
				try
				{
					String item = array.getString(c);
					TMHighway highway = new TMHighway(item, HighwayType.US_INTERSTATES);
					_usInterstates.add(highway);
				}
				catch(JSONException e)
				{
					continue;
				}
			}
		}
	}
	
	/**
	 * US State Highways
	 */
	private void populateUsStateHighways()
	{
		if(_usStateHighways.size() == 0 && _us != null)
		{
			JSONArray array = null;
			
			try
			{
				array = _us.getJSONArray(Keys.KEY_US_STATE.getValue());
			}
			catch(JSONException e)
			{
				return;
			}
			
			int len = array.length();
			
			for(int c = 0; c < len; c++)
			{
				try
				{
					String item = array.getString(c);
					TMHighway highway = new TMHighway(item, HighwayType.US_STATEHIGHWAYS);
					_usStateHighways.add(highway);
				}
				catch(JSONException e)
				{
					continue;
				}
			}
		}
	}
	
	/**
	 * Check if all US objects have been created
	 */
	private void checkIfUsJsonFinished()
	{
		// If any US list can never be filled, for instance from an empty array, _us is kept for
		// the life of the controller.
		if(_usHighways.size() != 0 && _usInterstates.size() != 0 && _usStateHighways.size() != 0)
			_us = null;
	}

	/**
	 * Populate the Canadian object
	 */
	private void populateCanadian()
	{
		// All four Canadian keys feed one list, so it is built once and _canada is dropped even
		// when every key was missing.
		if(_canadian.size() == 0)
		{
			if(_canada != null)
			{				
				handleCanadianKey(Keys.KEY_CANADA_HIGHWAY.getValue());
				handleCanadianKey(Keys.KEY_CANADA_ROUTES.getValue());
				handleCanadianKey(Keys.KEY_CANADA_TRANS.getValue());
				handleCanadianKey(Keys.KEY_CANADA_STATE.getValue());
				
				// Get rid of the data.
				_canada = null;
			}
		}	
	}
	
	/**
	 * parse the canadian stuff into the TMHighway objects.
	 * @param key
	 */
	private void handleCanadianKey(String key)
	{
		JSONArray array = null;
		
		try
		{
			// Only called while _canada is non-null; a missing key just contributes nothing.
			array = _canada.getJSONArray(key);
		}
		catch(JSONException e)
		{
			return;
		}
		
		int len = array.length();
		
		for(int c = 0; c < len; c++)
		{
			try
			{
				String item = array.getString(c);
				TMHighway highway = new TMHighway(item, HighwayType.CANADIAN);
				_canadian.add(highway);	
			}
			catch(JSONException e)
			{
				continue;
			}
		}
	}
}
