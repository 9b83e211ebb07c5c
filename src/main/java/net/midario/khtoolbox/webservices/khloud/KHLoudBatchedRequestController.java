/*
 * Fetches every record of one named entity from a paged JSON endpoint and gives the combined
 * JSONArray to a listener. startRequests requests batch 0. Each response callback reads the
 * batch-count header, appends that page's objects to fetchedResults, and then either requests the
 * next batch index or reports success. Batches are chained through the callback, so only one is in
 * flight at a time, and the cursor, count and accumulator are shared across calls on one instance.
 */
package net.midario.khtoolbox.webservices.khloud;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;

import net.midario.khtoolbox.foundation.KHTime;
import net.midario.khtoolbox.webservices.requests.KHInternetRequest;
import net.midario.khtoolbox.webservices.requests.KHInternetRequestCallback;
import net.midario.khtoolbox.webservices.requests.KHInternetRequestController;
import net.midario.khtoolbox.webservices.requests.KHInternetUtilities;
import net.midario.khtoolbox.webservices.requests.KHRequestBuilder;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KHLoudBatchedRequestController {
    private static final String TAG = KHLoudBatchedRequestController.class.getSimpleName();

    protected KHLoudSyncableContext syncableContext;
    protected KHLoudBatchFetchEntityPostProcessListener syncListener;

    protected String khEntityName;
    /**
     * Set from the headers of every response, so the latest response decides how many batches
     * remain. It is 0 until the first response arrives.
     */
    protected int totalBatchCount;
    protected int totalResultsSize;
    protected int currentBatchIndex;
    protected int batchSize;
    /**
     * Collects the objects of all pages in the order they arrive, and is given to the listener
     * once the last batch has been processed.
     */
    protected JSONArray fetchedResults;
    protected JSONArray currentBatchResults;

    public KHLoudBatchedRequestController(KHLoudSyncableContext syncableContext, String khEntityName, KHLoudBatchFetchEntityPostProcessListener syncListener) {
        this.syncableContext = syncableContext;
        this.syncListener = syncListener;
        this.khEntityName = khEntityName;

        this.totalBatchCount = 0;
        this.totalResultsSize = 0;
        this.currentBatchIndex = 0;
        // The page size comes from the context for this entity name and stays the same for every
        // batch of this instance.
        this.batchSize = syncableContext.getBatchSizeForEntity(khEntityName);

        fetchedResults = new JSONArray();
        currentBatchResults = new JSONArray();
    }

    public void startRequests() {
        makeRequestForCurrentBatch();
    }

    protected void makeRequestForCurrentBatch() {
        String entitiesRequestURLString = syncableContext.getBaseKHLoudRequestURL() + khEntityName + ".json";
        KHRequestBuilder requestBuilder = null;

        // This map is written to directly, so the If-Modified-Since value lands in whatever map
        // the context handed back; a null map is replaced by an empty one.
        HashMap<String, String> headers = syncableContext.getOptionalDefaultKHRequestHeaders();
        if (headers == null) headers = new HashMap<String, String>();
        // A value of zero or below means there is no known last update, so the conditional header
        // is left out. The value is given to Date as milliseconds since the epoch, and the date is
        // formatted even when the header is not used.
        long timeSinceReferenceDateOfMostRecent = syncableContext.getLastUpdatedForKHSyncableEntityWithName(khEntityName);
        String headerDateString = KHTime.formattedDateWithFormatter(new Date(timeSinceReferenceDateOfMostRecent), "EEE, dd MMM yyyy HH:mm:ss zzz");
        if (timeSinceReferenceDateOfMostRecent>0) {
            headers.put("If-Modified-Since", headerDateString);
        }

        try {
            // The callback ties each response to processBatchWithResponse, which is what carries
            // the chain on to later batches. batchSize and currentBatchIndex are read now, so each
            // request holds the page it asks for.
            requestBuilder = new KHRequestBuilder(entitiesRequestURLString, KHRequestBuilder.RequestProtocol.GET, syncableContext, headers, batchSize, currentBatchIndex, new KHInternetRequestCallback() {
                @Override
                public void handleResponse(HttpResponse response) {
                    processBatchWithResponse(response);
                }

                @Override
                public void handleError(String errorString) {
                    syncListener.khBatchFetchFailedWithError(errorString);
                }
            });
        } catch (MalformedURLException e) {
            // requestBuilder stays null, so no request is queued and the fetch ends with only this
            // error callback.
            e.printStackTrace();
            syncListener.khBatchFetchFailedWithError(e.getLocalizedMessage());
        }

        if (requestBuilder != null) {
            KHInternetRequest internetRequest = requestBuilder.buildJsonRequest();
            KHInternetRequestController.getInstanceWithLogging().addRequest(internetRequest);
        }
    }

    protected void processBatchWithResponse(HttpResponse response) {
        // The header is read before the status check, so an unsuccessful response still updates
        // totalBatchCount.
        this.setBatchingInfoFromResponseHeaders(response);

        String responseString = getStringFromEntity(response.getEntity());

        if (KHInternetUtilities.isServerResponseSuccessful(response)) {
            if (responseString != null) {
                try {
                    // A body that is not a JSON array throws here and is only printed. That page
                    // adds nothing, but the fetch still moves on to the next batch.
                    currentBatchResults = new JSONArray(responseString);
                    addJSONObjectFromBatchToFinalArray(currentBatchResults);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The batch check below still runs after this call, so the same fetch can also end
                // with a success call.
                syncListener.khBatchFetchFailedWithError("ERROR PARSING RESPONSE FROM SERVER");
            }
            // Example: a batchcount of 3 gives pages 0, 1 and 2. After page 2 the test 2 < 2
            // fails, and the accumulated results are delivered.
            if (doesHaveAnotherBatch()) {
                currentBatchIndex = currentBatchIndex + 1;
                makeRequestForCurrentBatch();
            } else {
                syncListener.khBatchFetchSuccessWithResults(fetchedResults);
                completeProcess();
            }

        } else {
            if (response != null) {
                Log.e(TAG, "handleResponse - not successful, with response string: " + responseString);
                syncListener.khBatchFetchFailedWithError("UNKNOWN SERVER RESPONSE ERROR");
            } else {
                syncListener.khBatchFetchFailedWithError("ERROR: HTTP RESPONSE WAS NULL");
            }
        }
    }

    private void addJSONObjectFromBatchToFinalArray(JSONArray batchResults) {
        // Appends at the current end, so pages keep their order. nextIndex grows only when a put
        // succeeds, so an element that is not a JSON object is skipped without leaving a gap.
        int nextIndex = fetchedResults.length();
        for (int i = 0; i < batchResults.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = batchResults.getJSONObject(i);
                fetchedResults.put(nextIndex, jsonObject);
                nextIndex++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void setBatchingInfoFromResponseHeaders(HttpResponse response) {
        Header batchCountHeader = response.getFirstHeader(syncableContext.getAppPrefixForKHRequestHeaderKeys() + "batchcount");
        if (batchCountHeader != null) {
            // A missing header means a single page, and a non-numeric value throws
            // NumberFormatException out of this method.
            totalBatchCount = Integer.parseInt(batchCountHeader.getValue());
        } else {
            totalBatchCount = 1;
        }
    }

    private boolean doesHaveAnotherBatch() {
        boolean hasAnother = currentBatchIndex < totalBatchCount - 1;
        return hasAnother;
    }

    protected String getStringFromEntity(HttpEntity httpEntity) {
        BufferedReader reader = null;
        String response = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(httpEntity.getContent(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks and they are not added back, so a multi-line body is
            // joined into one line. Any exception leaves response null, which the caller reports
            // as a parse error when the status is successful.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            response = sb.toString();
        } catch (Exception e) {
        } finally {
            // Closing the reader also closes the entity's content stream, and a failure to close
            // is ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                }
            }
        }

        return response;
    }

    private void debugHeadersForResponse(HttpResponse httpResponse) {
        // Logs the status line and then each response header at debug level.
        HeaderIterator it = httpResponse.headerIterator();
        Log.d(TAG, "the response status: " + httpResponse.getStatusLine().toString());
        while (it.hasNext()) {
            Header nextHeader = it.nextHeader();
            Log.d(TAG, "Response header: " + nextHeader.toString());
        }
    }

    private void completeProcess() {
    }

    /**
     * The success method receives the array holding every page's objects. The failure method
     * receives either the request layer's message or one of the fixed error strings used in this
     * class.
     */
    public static interface KHLoudBatchFetchEntityPostProcessListener {
        public void khBatchFetchSuccessWithResults(JSONArray results);

        public void khBatchFetchFailedWithError(String errorString);
    }
}
