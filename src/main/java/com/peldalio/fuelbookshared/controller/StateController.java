/*
 * Builds sorted lists of US states and Canadian provinces from a JSON object whose "US" and "CA"
 * entries each map a code to a name. Each list is parsed the first time getStates asks for it.
 * getStates always hands back a new copy, so callers cannot change the cached lists. Once both
 * lists hold entries, the JSON is released and no further parsing happens.
 */
package com.peldalio.fuelbookshared.controller;

import com.peldalio.fuelbookshared.R;
import com.peldalio.fuelbookshared.model.TMState;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller to deal with getting a list of states.
 *
 */
public class StateController 
{		
	/**
	 * Cached lists that stay empty until parsed; an empty list is parsed again on the next request
	 * while _jsonData is still set.
	 */
	private ArrayList<TMState> _us = new ArrayList<>();
	private ArrayList<TMState> _canada = new ArrayList<>();

	/**
	 * Shared empty list returned without copying for unmatched types.
	 */
	private final ArrayList<TMState> DEFAULT_LIST = new ArrayList<>();

	/**
	 * Cleared by verifyNeedOfJson once both lists are non-empty, after which the populate methods
	 * do nothing.
	 */
	private JSONObject _jsonData;

	/**
	 * Enumeration of all the state types for the application and their supporting data.
	 *
	 */
	public enum StateType
	{
		US("US", "US", R.drawable.country_us),
		CANADA("CA", "Canada", R.drawable.country_canada);
		;

		private final String _key;
		private final String _name;
		private final int _imageResource;

		private StateType(String key, String name, int image)
		{
			_key = key;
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
		 * Exact, case-sensitive match on the display name, so "Canada" matches CANADA but its key
		 * "CA" does not; returns null when nothing matches.
		 */
		public static StateType getStateType(String name)
		{
			for(int c = 0; c < StateType.values().length; c++)
			{
				if(StateType.values()[c].getName().equals(name))
					return StateType.values()[c];
			}

			return null;
		}
		
		public static ArrayList<String> getFilterTypes()
		{
			ArrayList<String> types = new ArrayList<String>();
			
			for(int c = 0; c < StateType.values().length; c++)
				types.add(StateType.values()[c].getName());
			
			return types;
		}

		/**
		 * Key of this type's object inside _jsonData, which differs from the display name for
		 * CANADA.
		 */
		private String getKeyValue()
		{
			return _key;
		}
	}
	
	/**
	 * Parameterized ctr
	 * @param jsonData
	 */
	public StateController(JSONObject jsonData)
	{	

		_jsonData = jsonData;
	}
	
	/**
	 * US states creation
	 */
	private void populateUnitedStates()
	{
		if((_us.size() == 0) && (_jsonData != null))
		{
			JSONObject states = null;

			try
			{
				states = _jsonData.getJSONObject(StateType.US.getKeyValue());
			}
			catch(JSONException e)
			{
				return;
			}

			JSONArray names = states.names();

			int len = names.length();

			for(int c = 0; c < len; c++)
			{
				try
				{
					// Each property name is a state code, and its value is the display name; an
					// entry that throws is skipped.
					String key = names.getString(c);
					String name = states.getString(key);
					TMState state = new TMState(name, key, StateType.US);
					_us.add(state);
				}
				catch(JSONException e)
				{
					continue;
				}
			}


			// Sort items
			Collections.sort(_us);
		}
	}
	
	/**
	 * Canada
	 */
	private void populateCanada()
	{
		if((_canada.size() == 0) && (_jsonData != null))
		{
			JSONObject provinces = null;

			try
			{
				provinces = _jsonData.getJSONObject(StateType.CANADA.getKeyValue());
			}
			catch(JSONException e)
			{
				return;
			}

			JSONArray names = provinces.names();

			int len = names.length();

			for(int c = 0; c < len; c++)
			{
				try
				{
					String key = names.getString(c);
					String name = provinces.getString(key);
					TMState state = new TMState(name, key, StateType.CANADA);
					_canada.add(state);
				}
				catch(JSONException e)
				{
					continue;
				}
			}

			// Sort items
			Collections.sort(_canada);
		}
	}
	
	/**
	 * Get all the states for a type.
	 * @param type
	 * @return ArrayList<TMState> items.
	 */
	public ArrayList<TMState> getStates(StateType type)
	{
		ArrayList<TMState> working = DEFAULT_LIST;
		
		// Which one do we use?
		switch(type)
		{
			case US:
				populateUnitedStates();
				working = _us;
				break;
				
			case CANADA:
				populateCanada();
				working = _canada;
				break;

			default:
				working = DEFAULT_LIST;
				break;
		}

		// Checked after every request, so the JSON is dropped on whichever call completes the
		// second list.
		verifyNeedOfJson();

		ArrayList<TMState> array = DEFAULT_LIST;

		// If the array isnt the error array then return a new array so as not to change data 
		if(working != array)
		{
			// Create array and populate
			array = new ArrayList<TMState>();
			array.addAll(working);		
		}
		
		return array;
	}


	private void verifyNeedOfJson()
	{
		if(_us.size() > 0 && _canada.size() > 0)
		{
			_jsonData = null;
		}
	}
}
