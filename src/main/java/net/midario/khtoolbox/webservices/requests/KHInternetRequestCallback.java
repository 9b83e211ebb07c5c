/*
 * Receives a request's outcome: its HTTP response or an error message.
 */
package net.midario.khtoolbox.webservices.requests;

import org.apache.http.HttpResponse;

public interface KHInternetRequestCallback
{ 
	void handleResponse(HttpResponse response);
	void handleError(String error);
}
