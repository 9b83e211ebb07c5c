/*
 * Base class for web controllers that keeps the owning activity for subclasses and offers a hook
 * that walks a response's headers. debugResponse passes the response to a private loop that reads
 * each header in turn.
 */
package net.midario.khtoolbox.webservices;

import net.midario.khtoolbox.application.KHBaseActivity;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;

public class KHWebControllerBase {

	protected KHBaseActivity khBaseActivity;
	protected static String TAG = KHWebControllerBase.class.getSimpleName();
	
	public KHWebControllerBase(KHBaseActivity khBA) {
		khBaseActivity = khBA;
	}

	/**
	 * Walks the headers of a response for debugging.
	 */
	public void debugResponse(HttpResponse httpResponse) {
		debugHeadersForResponse(httpResponse);
	}
	
	private void debugHeadersForResponse(HttpResponse httpResponse) {
		HeaderIterator it = httpResponse.headerIterator();
		while (it.hasNext()) {
			it.nextHeader();
		}
	}
	
}
