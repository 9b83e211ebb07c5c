/*
 * Base activity that satisfies WebRequestableContext with empty defaults: each URL, key and
 * discount getter returns null and both flags return false. Subclasses can override any of them.
 */
package com.peldalio.fuelbookshared;

import com.formasytems.fuelbook.WebRequestableContext;

import net.midario.khtoolbox.application.KHBaseActivity;

public class TruckMonkBaseActivity extends KHBaseActivity implements WebRequestableContext {

	@Override
	public String baseURL() {
		return null;
	}

	public String waURL() {
		return null;
	}

	@Override
	public String apiKey() {
		return null;
	}

	@Override
	public String appAPIKey() {
		return null;
	}
	
	@Override
	public String getDiscountToken() {
		return null;
	}

	@Override
	public String getDiscountFuelCode() {
		return null;
	}

	@Override
	public boolean isWhiteLabel() {
		return false;
	}

	@Override
	public boolean shouldDisplayAllTabs() {
		return false;
	}
	

}
