package net.midario.khtoolbox.webservices.khloud;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.HashMap;

import net.midario.khtoolbox.webservices.requests.KHInternetRequest;
import net.midario.khtoolbox.webservices.requests.KHInternetRequestCallback;
import net.midario.khtoolbox.webservices.requests.KHInternetRequestController;
import net.midario.khtoolbox.webservices.requests.KHInternetUtilities;
import net.midario.khtoolbox.webservices.requests.KHRequestBuilder;
import net.midario.khtoolbox.webservices.requests.KHRequestBuilder.RequestProtocol;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request controller for handling single entity requests.
 */
public class KHLoudSingleEntityRequestController {

    private static final String TAG = KHLoudSingleEntityRequestController.class.getSimpleName();

    /**
     * Provides methods that are called by the request controller upon success and
     * upon failure.
     */
    public interface KHLoudSingleEntityRequestListener  {
        void requestFailedWithError(String error);
        void requestDidSucceed(Object obj);
    }

    private KHLoudSyncableContext syncableContext;
    private KHLoudSyncableEntity syncableEntity;
    private KHLoudSingleEntityRequestListener syncListener;
    private RequestProtocol protocol;
    private String entityName;
    private HashMap<String, String> additionalHeaders;

    public KHLoudSingleEntityRequestController(KHLoudSyncableContext ctx,
            						   KHLoudSyncableEntity syncableEntity,
            						   RequestProtocol protocol,
                                       KHLoudSingleEntityRequestListener syncListener) {
        this.syncableContext = ctx;
        this.syncableEntity = syncableEntity;
        this.protocol = protocol;
        this.syncListener = syncListener;
    }

    public KHLoudSingleEntityRequestController(KHLoudSyncableContext ctx,
            String entityName, RequestProtocol protocol, HashMap<String, String> additionalHeaders,
            KHLoudSingleEntityRequestListener syncListener) {
        this.syncableContext = ctx;
        this.entityName = entityName;
        this.protocol = protocol;
        this.syncListener = syncListener;
        this.additionalHeaders = additionalHeaders;
    }

    /**
     * Creates a new KHInternetRequest based on supplied parameters and adds it
     * to the KHInternetRequestController queue.
     *
     * @param queryString optional URL path string being requested from the server for this request
     * @param includeIdForSingleEntity flag indicates whether or not to include the server id in the url
     */
    public void makeRequest(String queryString, boolean includeIdForSingleEntity) {

        // A name given to the second constructor takes precedence; otherwise syncableEntity must
        // be non-null or this line throws.
        String entityName = (this.entityName == null) ?
        		syncableEntity.getKHRemoteEntityName() : this.entityName;

        String requestURL = syncableContext.getBaseKHLoudRequestURL() + entityName;

        String path;
        if (queryString != null) {
	        path = requestURL + ((includeIdForSingleEntity) ? "/" + syncableEntity.getIdString() : "") +
	        		"/" + queryString + ".json";
        } else if (protocol != RequestProtocol.POST) {
    		// With no query string, the id is appended only for non-POST requests. POST always
    		// targets the collection URL because the server has not assigned an id yet.
    		path = includeIdForSingleEntity ? requestURL + "/" + syncableEntity.getIdString() + ".json" :
    			requestURL + ".json";
        } else {
        		path = requestURL + ".json";
        }

        // The map returned by the context is modified in place by putAll below, so additional
        // headers accumulate in it across requests if the context reuses the same map.
        HashMap<String, String> requestHeaders = syncableContext.getOptionalDefaultKHRequestHeaders();
        if (requestHeaders == null) {
        	requestHeaders = new HashMap<String, String>();
        }
        if (additionalHeaders != null) {
        	// Additional headers override default headers that share a key.
        	requestHeaders.putAll(additionalHeaders);
        }

        KHRequestBuilder builder = null;
		try {
			builder = new KHRequestBuilder(path, protocol, syncableContext,
			        				requestHeaders,
                                    null, null,
			        				new KHInternetRequestCallback() {
		
				@Override
		        public void handleResponse(HttpResponse httpResponse) {
		            KHLoudSingleEntityRequestController.this.handleResponse(httpResponse);
		        }
		
		        @Override
		        public void handleError(String error) {
		            Log.e(TAG, "handle error for single entity request: " + error);
		            // The listener is not null-checked here or anywhere else, so a null listener
		            // throws on the first callback.
		            syncListener.requestFailedWithError(error);
		        }
				
			});
		} catch (MalformedURLException e) {
			e.printStackTrace();
            // When the URL is malformed the builder stays null, so the listener is told once and
            // no request is queued.
            syncListener.requestFailedWithError(e.getLocalizedMessage());
		}
        	
        if (builder != null) {
        	KHInternetRequest asyncRequest = null;
        	
        	// Only GET and DELETE go without a body. Every other protocol serializes
        	// syncableEntity, which must then be non-null even when entityName was supplied.
        	if (protocol == RequestProtocol.GET || protocol == RequestProtocol.DELETE) {
        		asyncRequest = builder.buildJsonRequest();
        	} else {
        		asyncRequest = builder.buildJsonRequestWithPayload(syncableEntity.toJSON());
        	}

        	KHInternetRequestController.getInstanceWithLogging().addRequest(asyncRequest);
        }

    }

    /**
     * Upon response from the server, this method handles the response. In the case where the
     * response from the server was not successful, an error is printed to the log and the
     * listener is notified of the failure. In the case of a successful response, the body is
     * parsed as a JSON array or JSON object and passed to the listener.
     *
     * @param httpResponse the response received from the server
     */
    private void handleResponse(HttpResponse httpResponse) {

    	// httpResponse is dereferenced here and on the next line, so the null branch further down
    	// can only be reached if both calls tolerate null.
    	debugHeadersForResponse(httpResponse);
    	
        String jsonString = getStringFromEntity(httpResponse.getEntity());
        if (KHInternetUtilities.isServerResponseSuccessful(httpResponse)) {
            // A null body means reading the entity failed. An empty body is a non-null string and
            // falls through to JSON parsing.
            if (jsonString == null) {
                syncListener.requestFailedWithError("ERROR PARSING RESPONSE FROM SERVER");
            } else {
            	try {
            		// The body is tried first as an array and then as an object. A body that
            		// parses as neither is reported to the listener as a failure.
            		JSONArray jsonArray = new JSONArray(jsonString);
            		syncListener.requestDidSucceed(jsonArray);
            	} catch (JSONException e) {
            		try {
            			JSONObject json = new JSONObject(jsonString);
            			syncListener.requestDidSucceed(json);
            		} catch (JSONException e2) {
            			syncListener.requestFailedWithError("ERROR PARSING RESPONSE FROM SERVER");
            		}
            	}
            }
        } else {
            if (httpResponse != null) {
                Log.e(TAG, "handleResponse - not successful, with response status line: "
                		+ httpResponse.getStatusLine().toString());
                syncListener.requestFailedWithError("UNKNOWN SERVER RESPONSE ERROR");
            } else {
                syncListener.requestFailedWithError("ERROR: HTTP RESPONSE WAS NULL");
            }
        }
    }
    
    /**
     * Utility method for creation String representations of HttpEntity objects.
     */
    protected String getStringFromEntity(HttpEntity entity) {
    	
        BufferedReader rd = null;
        String body = null;

        try {
            rd = new BufferedReader(
                    new InputStreamReader(entity.getContent(), "UTF-8"));
            String line = "";
            StringBuilder builder = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                builder.append(line);
            }
            body = builder.toString();
        } catch (Exception e) {
        } finally {
            if(rd != null){
                try {
                    rd.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }

        return body;
    }
    
    /**
     * Setter for changing the KHLoudSingleEntityRequestListener on the 
     * KHLoudSingleEntityRequestController.
     * 
     * @param syncListener the new listener
     */
    public void setSyncListener(KHLoudSingleEntityRequestListener syncListener) {
    	this.syncListener = syncListener;
    }
    
    /**
     * Utility for debugging headers in KHInternetRequest HttpResponse.
     */
    private void debugHeadersForResponse(HttpResponse response) {
    		
    	// This walks every header without recording any, so the only observable effect is
    	// consuming the iterator.
    	HeaderIterator iterator = response.headerIterator();
    		
    	while (iterator.hasNext()) {
    		iterator.nextHeader();
    	}
    		
    }

}
