/*
 * Sends a fuel-code signup form to the server through TMWebService in one static call, and returns
 * the map that the service hands back.
 */
package com.peldalio.fuelbookshared.controller;

import android.content.Context;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CodeSignupController {

	public static HashMap<String, String> postSignupCodeFormToServer(Context appContext, String firstName, String lastName,
			String email, String phoneNumber) {
		
		// The phone number is not put in the JSON body: it goes to the web service as a separate
		// argument, with the NORMAL application type.
		Map <String, String>vals = new HashMap<String, String>();
		vals.put("firstName", firstName);
		vals.put("lastName", lastName);
		vals.put("email", email);

			
		return TMWebService.postFuelCodeFormWithValues(appContext, 
				              new JSONObject(vals),
				              FuelbookApplicationType.NORMAL, phoneNumber);

	}
	
}
