package com.formasytems.fuelbook;

/**
 * A Context that can make web requests: it tells the web services where to send them and which
 * keys, discount code and token to send. TMWebService casts every Context it gets to this
 * interface.
 */
public interface WebRequestableContext
{
	/**
	 * @return true for a white-label build, which also sends appAPIKey
	 */
	public boolean isWhiteLabel();

	/**
	 * @return true if the app shows all of its tabs
	 */
	public boolean shouldDisplayAllTabs();

	/**
	 * @return the api key sent with every request
	 */
	public String apiKey();

	/**
	 * @return the base URL of the web services, ending with "/"
	 */
	public String baseURL();

	/**
	 * @return the white-label app's own api key
	 */
	public String appAPIKey();

	/**
	 * @return the stored discount fuel code, or "" or null when there is none
	 */
	public String getDiscountFuelCode();

	/**
	 * @return the token the server gave for the discount code, or null
	 */
	public String getDiscountToken();
}
