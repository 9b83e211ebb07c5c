/*
 * Callback contract that reports a finished request's success or failure along with its Apache
 * HttpResponse.
 */
package net.midario.khtoolbox.webservices;

import org.apache.http.HttpResponse;

public interface KHInternetResponseListener {

	public void responseDidSucceed(HttpResponse httpResponse);

	public void responseDidFailWithError(String error, HttpResponse httpResponse);

}
