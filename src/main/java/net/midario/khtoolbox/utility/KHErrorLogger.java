package net.midario.khtoolbox.utility;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midario.khtoolbox.webservices.requests.KHInternetRequestCallback;
import net.midario.khtoolbox.webservices.requests.KHInternetRequestController;
import net.midario.khtoolbox.webservices.requests.KHRequestBuilder;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends log data to a relay endpoint as one PUT request per recipient address. All of the work
 * after argument checking happens on a background thread.
 */
public class KHErrorLogger {
    
    private static final String JSON_KEY_EMAIL = "mailto";
    private static final String JSON_KEY_SUBJECT = "subject";
    private static final String JSON_KEY_LOG_DATA = "values";
    
    /**
     * All requests go to this url with the fixed headers below, and all requests share the same
     * response callback.
     */
    private final String URL_FOR_ERROR_LOGGING;
    private final HashMap<String, String> HEADERS;
    private final KHInternetRequestCallback REQUEST_CALLBACK; 
    
    private boolean _logControllerErrors;
    private boolean _logCallbacksFromServer;
    
    /**
     * Constructs a new logger with the default logging endpoint, or the one named by the system
     * property kherrorlogger.url.
     */
    public KHErrorLogger() {
        this(System.getProperty("kherrorlogger.url", "https://logging.example/wa/relayThis"));
    }
    
    /**
     * Constructs a new logger with the supplied url string acting as the logging
     * endpoint.
     * 
     * @param logEndPointUrl The url to send the log request to.
     */
    public KHErrorLogger(String logEndPointUrl) {
        URL_FOR_ERROR_LOGGING = logEndPointUrl;
        
        HEADERS = new HashMap<String, String>();
        HEADERS.put("kh-relay-apikey", "YOUR_RELAY_API_KEY");
        
        REQUEST_CALLBACK = new KHInternetRequestCallback() {
            @Override
            public void handleResponse(HttpResponse response) {
                // Both server outcomes are logged only when logging of server callbacks is
                // enabled; otherwise responses are dropped silently.
                if (_logCallbacksFromServer) {
                    if (KHInternetRequestController.doesMatchHttpResponse(response, 200)) {
                        Log.e("Server status 200", " " + KHInternetRequestController.getStringFromHttpEntity(response.getEntity()));
                    }
                    else {
                        try {
                            // Errors are sent through handleError, so they obey the same
                            // callback-logging flag.
                            handleError("Return status from webservice was: " + response.getStatusLine().getStatusCode());                    
                        }
                        catch (Exception e) {
                            handleError(e.getMessage());
                        }
                    }
                }
            }
            
            @Override
            public void handleError(String errorMessage) {
                if (_logCallbacksFromServer) {
                    Log.e("Server callback error", errorMessage);
                }
            }
        };        
        
        // Both flags start off, so by default nothing is written to the Android log.
        _logControllerErrors = false;
        _logCallbacksFromServer = false;
    }
    
    /**
     * Check whether or not this object will log errors from the internet request
     * controller sending the request to the endpoint.
     * 
     * @return true if the internet request controller will allow logging about
     *  problems sending the request, false otherwise.
     */
    public boolean isLoggingControllerErrors() {
        return _logControllerErrors;
    }
    
    /**
     * Tell the logger whether or not the logger should log errors that occur
     * from the internet request controller relaying the request to the logging
     * endpoint.
     * 
     * @param log Pass true to have the errors logged, false otherwise.
     * @return Self reference for chaining.
     */
    public KHErrorLogger setIsLoggingControllerErrors(boolean log) {
        _logControllerErrors = log;
        return this; 
    }
    
    /**
     * Check whether or not the responses from the logging endpoint are logged.
     * 
     * @return true if the logging endpoint responses will be logged, false 
     * otherwise.
     */
    public boolean isLoggingServerCallbacks() {
        return _logCallbacksFromServer;
    }
    
    /**
     * Tell the logger whether or not the logger should log the response from the 
     * server.
     * 
     * @param log Pass true if the logger should log the response from the server, 
     * false otherwise.
     * @return Self reference for chaining.
     */
    public KHErrorLogger setIsLoggingServerCallbacks(boolean log) {
        _logCallbacksFromServer = log;
        return this;
    }
    
    /**
     * Records the supplied data for a single email with the supplied subject line.
     * 
     * @param toEmailAddress The email string of the recipient.
     * @param subject The subject for the email.
     * @param logData The map of data to be logged.
     * @return Self reference for chaining.
     */
    public KHErrorLogger log(String toEmailAddress, String subject, Map<String, String> logData) {
        return log(Arrays.asList(toEmailAddress), subject, logData);
    }
    
    /**
     * Records the supplied data for all email address provided with the supplied
     * subject line.
     * 
     * @param toEmailAddresses The list of email string of the recipients.
     * @param subject The subject for the email.
     * @param logData The map of data to be logged.
     * @return Self reference for chaining.
     */
    public KHErrorLogger log(List<String> toEmailAddresses, String subject, Map<String, String> logData) {
        // Each invalid argument makes the call return without sending anything. The reason is only
        // logged if controller-error logging is on.
        if (toEmailAddresses == null || toEmailAddresses.size() == 0) {
            if (_logControllerErrors) {
                Log.e("error with log arguments", "not a single email address");
            }
            return this;
        }
        if (subject == null || subject.equals("")) {
            if (_logControllerErrors) {
                Log.e("error with log arguments", "subject line empty or null");
            }
            return this;
        }
        if (logData == null || logData.size() == 0) {
            if (_logControllerErrors) {
                Log.e("error with log arguments", "no useful logging info provided");
            }
            return this;
        }
        
        // The thread reads logData and toEmailAddresses later, so changes the caller makes after
        // this method returns can affect what gets sent.
        new Thread() {
            @Override
            public void run() {
                JSONObject jsonLogData = new JSONObject();
                // A key that fails to serialize is skipped, and the remaining keys are still sent.
                for (String key : logData.keySet()) {
                    try {
                        jsonLogData.put(key, logData.get(key));
                    } 
                    catch (JSONException e1) {
                        if (_logControllerErrors) {
                            Log.e("error constructing json log payload", "The key \"" + key + "\" produces: " + e1.getMessage());
                        }
                    }
                }
                KHInternetRequestController controller = KHInternetRequestController.getInstance();
                // Each address gets its own payload and its own request, all carrying the same
                // subject and data.
                for (String emailAddress : toEmailAddresses) {
                    JSONObject json = new JSONObject();
                    
                    try { json.put(JSON_KEY_EMAIL, emailAddress); } catch(Exception e) {if (_logControllerErrors) {Log.e("error adding email to json payload", "error: " + e.getMessage());}}
                    try { json.put(JSON_KEY_SUBJECT, subject); } catch(Exception e) {if (_logControllerErrors) {Log.e("error adding subject to json payload", "error: " + e.getMessage());}}
                    try { json.put(JSON_KEY_LOG_DATA, jsonLogData); } catch(Exception e) {if (_logControllerErrors) {Log.e("error adding log data to json payload", "error: " + e.getMessage());}}

                    try {
                        KHRequestBuilder builder = new KHRequestBuilder(URL_FOR_ERROR_LOGGING, REQUEST_CALLBACK, KHRequestBuilder.RequestProtocol.PUT);
                        builder.setPriority(KHRequestBuilder.RequestPriority.LOW);
                        builder.setHeaders(HEADERS);
                        // Duplication is allowed so that identical log calls are each sent rather
                        // than merged.
                        builder.setCanBeDuplicated(true);
                        builder.setTimeoutInSeconds(8f);
                        
                        controller.addRequest(builder.buildJsonRequestWithPayload(json));
                    }
                    catch (Exception e) {
                        if (_logControllerErrors) {
                            Log.e("error creating internet request", "error: " + e.getMessage());
                        }
                    }
                }
            }
        }.start();
        
        return this;
    }
}
