package com.peldalio.fuelbookshared.controller;

import com.peldalio.fuelbookshared.model.TMService;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceController
{
	private ArrayList<TMService> _services	= new ArrayList<TMService>();

	/**
	 * Parameterized ctr
	 * @param array
	 */
	public ServiceController(JSONArray array)
	{
		// Populate objects
		if(array != null)
		{			
			int len = array.length();
			for(int c=0; c < len; c++)
			{
				try
				{
					// Entries that are not objects are skipped, so the list can be shorter than
					// the array.
					JSONObject object = array.getJSONObject(c);
					_services.add(new TMService(object));
				}
				catch(JSONException e)
				{
					continue;
				}
			}
			
			// Sort services
			Collections.sort(_services);
		}
	}
	
	/**
	 * Get all services for this controller
	 * @return
	 */
	public ArrayList<TMService> getAllServices()
	{
		return _services;
	}
	
	/**
	 * Get all services for a service type
	 * @param type
	 * @return
	 */
	public ArrayList<TMService> getServiceForType(TMService.ServiceType type)
	{
		ArrayList<TMService> services = new ArrayList<TMService>();
		
		for(TMService s : _services)
		{
			if(s.isServiceOfType(type))
				services.add(s);
		}
		
		// Filtering a sorted list keeps its order, so this sort only matters if the natural order
		// changes.
		Collections.sort(services);
		
		return services;
	}
}
