/*
 * Loads market categories, apps and the given location from TMWebService for the manager app type
 * when constructed, and for a non-zero coupon id also loads that coupon and preselects its
 * categories. The caller then picks one category and any number of apps by their displayed names,
 * and the controller maps those names back to model objects. Category labels get a descriptive
 * suffix from a fixed map for display, and that suffix is stripped again when a label is selected.
 * createCoupon and updateCoupon build JSON through a blank TMCoupon and send it through
 * TMWebService.
 */
package com.peldalio.fuelbookshared.controller;

import android.content.Context;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMApp;
import com.peldalio.fuelbookshared.model.TMCoupon;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMMarketCategory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CouponController {

	/**
	 * Coupon id meaning no existing coupon; with it the constructor leaves _coupon null and
	 * preselects nothing.
	 */
	private static final long DEFAULT_ID = 0;
	/**
	 * Maps a category name to the display suffix appended after it; each suffix starts with a
	 * space so the joined label reads naturally.
	 */
	private HashMap<String, String> _categorySubtextMapping;
	private ArrayList<TMMarketCategory> _marketCategories;
	private ArrayList<TMApp> _apps;
	private TMLocation _location;
	private TMCoupon _coupon;
	/**
	 * Holds at most one category after addSelectedMarketCategory, which clears before adding; the
	 * constructor may copy in several from an existing coupon.
	 */
	private ArrayList<TMMarketCategory> _selectedMarketCategories;
	private ArrayList<TMApp> _selectedApps;

	/**
	 * Each lookup is a TMWebService call for the manager app type, and the location and coupon ids
	 * are sent as decimal strings.
	 */
	public CouponController(Context context, long existingCouponId, long locationId) {
		_marketCategories = TMWebService.getAllMarketCategories(context, FuelbookApplicationType.MANAGER);
		_apps = TMWebService.getAllApps(context, FuelbookApplicationType.MANAGER);
		_location = TMWebService.getLocationById(context, locationId + "", null, null, FuelbookApplicationType.MANAGER);
		_selectedMarketCategories = new ArrayList<TMMarketCategory>();
		_selectedApps = new ArrayList<TMApp>();
		if(existingCouponId != DEFAULT_ID) {
			_coupon = TMWebService.getCouponById(context, existingCouponId + "", FuelbookApplicationType.MANAGER);
			// Only the coupon's categories are preselected; _selectedApps starts empty even when
			// editing.
			for(TMMarketCategory category : _coupon.getMarketCategories()) {
				_selectedMarketCategories.add(category);
			}
		}
		else {
			_coupon = null;
		}
		
		// Built last; the label method and addSelectedMarketCategory both read this map.
		constructSubTextMappings();
		
	}
	
	private void constructSubTextMappings() {
		_categorySubtextMapping = new HashMap<String, String>();
		_categorySubtextMapping.put("Food", " (Rest, Fast Food, Deli)");
		_categorySubtextMapping.put("Misc", " (Open)");
		_categorySubtextMapping.put("Shop", " (Services, Products)");
		_categorySubtextMapping.put("Store", " (All Items)");
		_categorySubtextMapping.put("Truck", " (Parts, Tires, Etc.)");
	}
	
	public HashMap<String, String> getSubTextMappings() {
		return _categorySubtextMapping;
	}

	public ArrayList<TMMarketCategory> getAllMarketCategories() {
		return _marketCategories;
	}
	
	public ArrayList<TMApp> getAllApps() {
		return _apps;
	}
	
	/**
	 * Names are in _apps order, so an index picked from this array matches the same index in
	 * getAllApps; a null list gives an empty array.
	 */
	public String[] getAllAppsAsStringArray() {
		int arraySize = _apps != null ? _apps.size() : 0;
		String[] tempArray = new String[arraySize];
		for(int x = 0; x < arraySize; x++) {
			tempArray[x] = _apps.get(x).getName();
		}
		return tempArray;
	}
	
	public String[] getAllMarketCategoriesWithSubtext() {
		int arraySize = _marketCategories != null ? _marketCategories.size() : 0;
		String[] tempArray = new String[arraySize];
		for(int x = 0; x < arraySize; x++) {
			TMMarketCategory category = _marketCategories.get(x);
			String categoryName = category.getName();
			// Example: category Food gives Food (Rest, Fast Food, Deli); a name with no map entry
			// has the text null appended by string concatenation.
			tempArray[x] = categoryName + _categorySubtextMapping.get(categoryName);
		}
		return tempArray;
	}
	
	/**
	 * Accepts a label from getAllMarketCategoriesWithSubtext or a bare name and makes that
	 * category the only selection; null, empty or unmatched names leave the selection unchanged.
	 */
	public void addSelectedMarketCategory(String name) {
		if(name == null || name.equals("")) {
			return;
		}
		
		// Remove the sub-text from the string
		for(String categoryKey : _categorySubtextMapping.keySet()) {
			if(name.contains(categoryKey)) {
				String subText = _categorySubtextMapping.get(categoryKey);
				name = name.replace(subText, "");
				break;
			}
		}
		
		TMMarketCategory selectedCategory = null;
	
		for(TMMarketCategory category : _marketCategories) {
			if(name.equals(category.getName())) {
				selectedCategory = category;
				break;
			}
		}
		
		if(selectedCategory != null) {
			_selectedMarketCategories.clear();
			_selectedMarketCategories.add(selectedCategory);
		}
	}
	
	public void removeSelectedApp(String appName) {
		TMApp app = getAppForName(appName);
		if(app != null) {
			_selectedApps.remove(app);
		}
	}
	
	/**
	 * Matches by exact name through getAppForName; unknown or empty names are ignored, and an app
	 * already selected is not added twice.
	 */
	public void addSelectedApp(String appName) {
		TMApp app = getAppForName(appName);
		if(app != null && !_selectedApps.contains(app)) {
			_selectedApps.add(app);
		}
	}
	
	private TMApp getAppForName(String appName) {
		if(appName == null || appName.equals("")) {
			return null;
		}
	
		for(TMApp app : _apps) {
			if(appName.equals(app.getName())) {
				return app;
			}
		}
		
		return null;
	}
	
	public boolean hasSelectedCategory() {
		return _selectedMarketCategories.size() > 0;
	}
	
	public boolean hasSelectedApp() {
		return _selectedApps.size() > 0;
	}
	
	public String getSelectedCategory() {
		if(hasSelectedCategory()) {
			return _selectedMarketCategories.get(0).getName();
		}
		
		return null;
	}
	
	/**
	 * Returns null, not an empty array, when nothing is selected.
	 */
	public String[] getSelectedApps() {
		String[] tempArray = null;
		int numberOfApps = _selectedApps.size();
		
		if(numberOfApps > 0) {
			tempArray = new String[numberOfApps];
			for(int x = 0; x < numberOfApps; x++) {
				tempArray[x] = _selectedApps.get(x).getName();
			}
		}
		
		return tempArray;
	}
	
	/**
	 * Example: apps A, B and C give A, B, C, with no trailing separator; no selection gives an
	 * empty string.
	 */
	public String getSelectedAppsDisplayString() {
		StringBuilder sb = new StringBuilder();
		sb.append("");
		int numberOfApps = _selectedApps.size();
		for(int x = 0; x < numberOfApps; x++) {
			if(x + 1 == numberOfApps) {
				sb.append(_selectedApps.get(x).getName());
			}
			else {
				sb.append(_selectedApps.get(x).getName());
				sb.append(", ");
			}
		}
		
		return sb.toString();
	}
	
	public ArrayList<TMApp> getSelectedAppsCollection() {
		return _selectedApps;
	}
	
	public ArrayList<TMMarketCategory> getSelectedMarketsCollection() {
		return _selectedMarketCategories;
	}
	
	
	public TMCoupon getCoupon() {
		return _coupon;
	}
	
	/**
	 * Builds the payload from the arguments through a blank TMCoupon, not from the loaded _coupon;
	 * the boolean only tells whether getUpdateJson produced a payload.
	 */
	public boolean updateCoupon(Context context, long couponId, String name, String timeExpires, String details, String urlForImage, ArrayList<TMMarketCategory> markets, ArrayList<TMApp> apps) {
	
		TMCoupon coupon = new TMCoupon(null);
		JSONObject jsonObject =  coupon.getUpdateJson(name, timeExpires, details, urlForImage, markets, apps);
		if(jsonObject != null) {
			TMWebService.putCoupon(context, couponId + "", jsonObject, FuelbookApplicationType.MANAGER);
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Uses the location loaded by the constructor; returns false when its id JSON or the create
	 * payload is null, otherwise sends the create request and returns true.
	 */
	public boolean createCoupon(Context context, String name, String timeExpires, String details, String urlForImage, ArrayList<TMMarketCategory> markets, ArrayList<TMApp> apps) {
		JSONObject locationIdJson = _location.getIdJson();
		if(locationIdJson != null) {
			TMCoupon coupon = new TMCoupon(null);
			JSONObject jsonObject =  coupon.getCreateJson(locationIdJson, name, timeExpires, details, urlForImage, markets, apps);
			if(jsonObject != null) {
				TMWebService.createCoupon(context, jsonObject, FuelbookApplicationType.MANAGER);
				return true;
			}
		}
		
		return false;
		
	}
	
	

}
