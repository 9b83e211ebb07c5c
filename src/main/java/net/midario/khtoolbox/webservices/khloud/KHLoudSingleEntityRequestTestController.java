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

/**
 * A request controller for handling single entity requests.
 */
public class KHLoudSingleEntityRequestTestController {

    /**
     * Unlike the other controller, this one passes the raw body string and the entity to the
     * listener without parsing it.
     */
    private static final String TAG = KHLoudSingleEntityRequestTestController.class.getSimpleName();

    /**
     * Provides methods that are called by the request controller upon success and
     * upon failure.
     */
    public interface KHLoudSingleEntityRequestListener  {
        void requestFailedWithError(String error);
        void requestDidSucceed(String jsonString, KHLoudSyncableEntity syncingEntity);
    }

    private KHLoudSyncableContext syncableContext;
    private KHLoudSyncableEntity syncableEntity;
    private KHLoudSingleEntityRequestListener syncListener;
    private RequestProtocol protocol;
    private String entityName;
    private HashMap<String, String> additionalHeaders;

    public KHLoudSingleEntityRequestTestController(KHLoudSyncableContext ctx,
            						   KHLoudSyncableEntity syncableEntity,
            						   RequestProtocol protocol,
                                       KHLoudSingleEntityRequestListener syncListener) {
        this.syncableContext = ctx;
        this.syncableEntity = syncableEntity;
        this.protocol = protocol;
        this.syncListener = syncListener;
    }
    
    public KHLoudSingleEntityRequestTestController(KHLoudSyncableContext ctx,
            						   KHLoudSyncableEntity syncableEntity,
            						   RequestProtocol protocol,
            						   HashMap<String, String> additionalHeaders,
                                       KHLoudSingleEntityRequestListener syncListener) {
        this.syncableContext = ctx;
        this.syncableEntity = syncableEntity;
        this.protocol = protocol;
        this.additionalHeaders = additionalHeaders;
        this.syncListener = syncListener;
    }

    public KHLoudSingleEntityRequestTestController(KHLoudSyncableContext ctx,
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

        // entityName from the third constructor takes precedence. With the other constructors,
        // syncableEntity supplies the name and must be non-null.
        String entityName = (this.entityName == null) ?
        		syncableEntity.getKHRemoteEntityName() : this.entityName;
        String requestURL = syncableContext.getBaseKHLoudRequestURL() + entityName;
        String path;
        
        if (queryString != null) {
	        path = requestURL + ((includeIdForSingleEntity) ? "/" + syncableEntity.getIdString() : "") +
	        		"/" + queryString + ".json";
        } else if (protocol != RequestProtocol.POST) {
    		// POST without a query string never includes the id, even when
    		// includeIdForSingleEntity is true.
    		path = includeIdForSingleEntity ? requestURL + "/" + syncableEntity.getIdString() + ".json" :
    			requestURL + ".json";
        } else {
        		path = requestURL + ".json";
        }

        // Headers are merged into the context's own map, so additional headers may persist there
        // across later requests. When a key appears in both, the additional header's value wins.
        HashMap<String, String> requestHeaders = syncableContext.getOptionalDefaultKHRequestHeaders();
        
        if (requestHeaders == null) {
        	requestHeaders = new HashMap<String, String>();
        }
        if (additionalHeaders != null) {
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
		            KHLoudSingleEntityRequestTestController.this.handleResponse(httpResponse);
		        }
		
		        @Override
		        public void handleError(String error) {
		            Log.e(TAG, "handle error for single entity request: " + error);
		            // The listener must be non-null; none of the callbacks check it.
		            syncListener.requestFailedWithError(error);
		        }
				
			});
		} catch (MalformedURLException e) {
			e.printStackTrace();
            // A malformed URL leaves builder null, so no request is queued after this failure
            // notice.
            syncListener.requestFailedWithError(e.getLocalizedMessage());
		}
        	
        if (builder != null) {
        	KHInternetRequest asyncRequest = null;
        	
        	// Non-GET/DELETE protocols send syncableEntity as a JSON string payload, so the entity
        	// must be present for them.
        	if (protocol == RequestProtocol.GET || protocol == RequestProtocol.DELETE) {
        		asyncRequest = builder.buildJsonRequest();
        	} else {
        		asyncRequest = builder.buildJsonRequestWithPayload(syncableEntity.toJSONString());
        	}

        	KHInternetRequestController.getInstanceWithLogging().addRequest(asyncRequest);
        }

    }

    /**
     * Upon response from the server, this method handles the response. In the case where the
     * response from the server was not successful, an error is printed to the log and the
     * listener is notified of the failure. In the case of a successful response, the response
     * body and the syncable entity are passed to the listener.
     *
     * @param httpResponse the response received from the server
     */
    private void handleResponse(HttpResponse httpResponse) {

    	debugHeadersForResponse(httpResponse);
        // httpResponse is dereferenced before the null check below, so that branch can only be
        // reached if both calls accept null.
        String jsonString = getStringFromEntity(httpResponse.getEntity());
        if (KHInternetUtilities.isServerResponseSuccessful(httpResponse)) {
            // An empty body is non-null and is reported as success. Only a failed read yields null
            // here.
            if (jsonString == null) {
                syncListener.requestFailedWithError("ERROR PARSING RESPONSE FROM SERVER");
            } else {
            	// The caller receives the unparsed body and must handle malformed JSON itself.
            	syncListener.requestDidSucceed(jsonString, syncableEntity);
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

        if (entity == null) {
            return "";
        }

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
            Log.e(TAG, "getStringFromEntity - failed to read response body", e);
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
     * KHLoudSingleEntityRequestTestController.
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
    		
    	// The headers are iterated without being logged or stored.
    	HeaderIterator iterator = response.headerIterator();
    		
    	while (iterator.hasNext()) {
    		iterator.nextHeader();
    	}
    		
    }

}
