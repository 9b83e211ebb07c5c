package net.midario.khtoolbox.utility;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A class to test for whether or not the Internet can be reached, and whether or not a
 * connection can be made.
 * <p>
 * A static class to check and see if the Internet can be reached.  The Internet is judged to be
 * reachable when a 200 response code is delivered from a URL to fetch a computer-ready file.
 * <p>
 * When no URL is given, a default URL is used.
 * <p>
 * To check the Reachability of a connection:
 * <pre><code>
 * if (KHReachability.isReachable()) {
 *  ...
 *  ...
 * } else {
 *  ...
 *  ...
 * }
 * </code></pre>
 * To check the Reachability of a particular connection:
 * <pre><code>
 * if (KHReachability.isReachable(&quot;test.example/data.txt&quot;, 10)) {
 *  ...
 *  ...
 * } else {
 *  ...
 *  ...
 * }
 * </code></pre>
 */

public class KHReachability {
	/** The standard host name to download a reachability file from, unless the system property khreachability.url names another. */
	private static final String DEFAULT_HOST_NAME = "www.host.example/1.txt";
	/** The default timeout is three seconds */
	private static final int DEFAULT_TIMEOUT = 3;
	
    /**
     * Uses the default host with a three second timeout. The call blocks, so it should not run on
     * the UI thread.
     */
    public static boolean isReachable() {
    	return isReachable(System.getProperty("khreachability.url", DEFAULT_HOST_NAME), DEFAULT_TIMEOUT);
    }
    
    /**
     * Tests in a synchronous manner (e.g. the function will not return until a response comes back
     * in or both connection and socket timeouts are met) whether a URL can be reached.
     * <p>
     * The {@code hostName} is required to contain a fully qualified domain name.  If the {@code hostName}
     * does not contain "http", the protocol is assumed to be "http:"; it will 
     * be automatically added to the beginning of the {@code hostName} string.
     * <p>
     * If the URL is not found, the function will return {@code false}.  The function will return {@code false}
     * so long as the response code is not 200 (OK).
     * 
     * @param hostName 			The URL that points to a target location
     * @param secondsForTimeout The number of seconds that the function will wait for a response
     * @return 					{@code True} if a 200 response is obtained from the {@code hostName} within the
     * 							{@code secondsForTimeout} interval; {@code False} if a 200 response
     * 							is not obtained within the {@code secondsForTimeout} interval
     */
    
    public static boolean isReachable(String hostName, int secondsForTimeout) {
    	DefaultHttpClient httpclient = new DefaultHttpClient();
    	HttpParams params = httpclient.getParams();
    	
    	// The value is given in seconds and converted to the milliseconds the HTTP parameters
    	// expect; 3 becomes 3000. It applies to both the connection and the socket read, so the
    	// worst-case wait is roughly twice the value.
    	HttpConnectionParams.setConnectionTimeout(params, secondsForTimeout * 1000);
    	HttpConnectionParams.setSoTimeout(params, secondsForTimeout * 1000);
    	
    	HttpGet httpget;
    	
    	// Any occurrence of "http" anywhere in the string counts as having a scheme, and https
    	// URLs are passed through unchanged.
    	if (hostName.contains("http")) {
    		httpget = new HttpGet(hostName);
    	} else {
    		httpget = new HttpGet("http://" + hostName);
    	}
    	
    	HttpResponse response = null;
    
    	try {
    		// Every failure, whether a timeout, an unknown host or a malformed URL, is caught and
    		// leaves response null, which is reported as unreachable.
    		response = httpclient.execute(httpget);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	
    	// Only exactly 200 counts as reachable. Redirect codes that the client does not follow,
    	// and other success codes, return false.
    	if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Runs the default check on a new thread and reports the result through the callback.
     */
    public static void isReachableNonblock(KHReachable khr) {
    	isReachableNonblock(System.getProperty("khreachability.url", DEFAULT_HOST_NAME), DEFAULT_TIMEOUT, khr);
    }
    
    public static void isReachableNonblock(final String hostname, final int secondsForTimeout, final KHReachable khr) {
    	// A fresh thread is started for every call. The callback runs on that background thread,
    	// not on the UI thread, so a listener that touches views has to post back itself.
    	Thread isReachableThread = new Thread() {
    		public void run() {
    			boolean reachable = isReachable(hostname, secondsForTimeout);
    			khr.reachableResponse(reachable);
    		}
    		
    	};
    	
    	isReachableThread.start();
    }
    
    /**
     * A callback that receives the result of a non-blocking reachability check.
     */
    public static interface KHReachable {
    	public void reachableResponse(boolean reachable);
    }
    
}
