package com.peldalio.fuelbookshared.controller;

import android.content.Context;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMState;
import com.formasytems.fuelbook.WebRequestableContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SavingsController
{
	private SavingsController()
	{
		// Hide ctr as this class is strictly static methods.
	}
	
	public static boolean postSavingsFormToServer(Context context, String firstName, String lastName, String phoneNumber, String email)
	{
		Map<String, String> valuesMap = new HashMap<>();
		valuesMap.put("firstName", firstName);
		valuesMap.put("lastName", lastName);
		valuesMap.put("phone", phoneNumber);
		valuesMap.put("email", email);
		// The context must implement WebRequestableContext, otherwise the cast throws
		// ClassCastException.
		boolean isWhiteLabel = ((WebRequestableContext) context).isWhiteLabel();

		// White-label builds post as QUICK, all others as NORMAL.
		return TMWebService.postCardFormWithValues(context, new JSONObject(valuesMap), isWhiteLabel ? FuelbookApplicationType.QUICK : FuelbookApplicationType.NORMAL);
	}

	/**
	 * Get a fresh collection of the states and provinces available for the app.
	 * @return ArrayList<TMState> containing the states and provinces for the USA and Canada
	 */
	public static ArrayList<TMState> getStates(Context context)
	{
		// US entries come first and the Canadian ones follow; each group was sorted on its own.
		StateController controller = TMWebService.getStateController(context, FuelbookApplicationType.NORMAL);
        ArrayList<TMState> states = controller.getStates(StateController.StateType.US);
        // Safe to append because getStates returns a fresh copy for each country.
        states.addAll(controller.getStates(StateController.StateType.CANADA));
        return states;
	}
}
