/*
 * Fetches all pages of one named entity the way the JSON-array controller does, but keeps each
 * page as raw response text and joins the pages into one string without parsing them.
 * startRequests requests page 0. Each response callback reads the batch-count header, merges the
 * body into fetchedResults, and then asks for the next page or passes the merged string to the
 * listener. The cursor and the accumulator live on the instance, so one instance serves one fetch.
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

public class KHLoudBatchedRequestTestController {
    private static final String TAG = KHLoudBatchedRequestTestController.class.getSimpleName();

    protected KHLoudSyncableContext syncableContext;
    protected KHLoudBatchFetchEntityPostProcessTestListener syncListener;

    protected String khEntityName;
    protected int totalBatchCount;
    protected int totalResultsSize;
    protected int currentBatchIndex;
    protected int batchSize;
    /**
     * Merged text of all pages so far. It starts empty, so the first non-null page simply replaces
     * it.
     */
    protected String fetchedResults;
    protected String currentBatchResults;

    public KHLoudBatchedRequestTestController(KHLoudSyncableContext syncableContext, String khEntityName, KHLoudBatchFetchEntityPostProcessTestListener syncListener) {
        this.syncableContext = syncableContext;
        this.syncListener = syncListener;
        this.khEntityName = khEntityName;

        this.totalBatchCount = 0;
        this.totalResultsSize = 0;
        this.currentBatchIndex = 0;
        this.batchSize = syncableContext.getBatchSizeForEntity(khEntityName);

        fetchedResults = "";
    }

    public void startRequests() {
        makeRequestForCurrentBatch();
    }

    protected void makeRequestForCurrentBatch() {
        String entitiesRequestURLString = syncableContext.getBaseKHLoudRequestURL() + khEntityName + ".json";
        KHRequestBuilder requestBuilder = null;

        HashMap<String, String> headers = syncableContext.getOptionalDefaultKHRequestHeaders();
        // The map the context returns is changed directly, so the conditional header goes into
        // that same map; a null map is replaced by an empty one.
        if (headers == null) headers = new HashMap<String, String>();
        long timeSinceReferenceDateOfMostRecent = syncableContext.getLastUpdatedForKHSyncableEntityWithName(khEntityName);
        String headerDateString = KHTime.formattedDateWithFormatter(new Date(timeSinceReferenceDateOfMostRecent), "EEE, dd MMM yyyy HH:mm:ss zzz");
        // Only a positive value adds If-Modified-Since. The value is read as milliseconds since
        // the epoch and is formatted whether or not the header is used.
        if (timeSinceReferenceDateOfMostRecent>0) {
            headers.put("If-Modified-Since", headerDateString);
        }

        try {
            // The response callback is what sends later pages, so each page is requested only
            // after the previous one has been processed. batchSize and currentBatchIndex are read
            // when this request is built.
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
            // No request is queued when the URL is rejected, so the fetch stops with just this
            // error.
            e.printStackTrace();
            syncListener.khBatchFetchFailedWithError(e.getLocalizedMessage());
        }

        if (requestBuilder != null) {
            KHInternetRequest internetRequest = requestBuilder.buildJsonRequest();
            KHInternetRequestController.getInstanceWithLogging().addRequest(internetRequest);
        }
    }

    protected void processBatchWithResponse(HttpResponse response) {
        // Read before the status check, so the batch count is updated even by an unsuccessful
        // response.
        this.setBatchingInfoFromResponseHeaders(response);

        String responseString = getStringFromEntity(response.getEntity());

        if (KHInternetUtilities.isServerResponseSuccessful(response)) {
            if (responseString != null) {
                // The body is kept as text with no parsing, so a page that is not JSON is merged
                // as it stands.
                currentBatchResults = responseString;
                addJSONObjectFromBatchToFinalArray(currentBatchResults);
            } else {
                // The next-batch check still runs after this, so the same fetch may also end with
                // a success call.
                syncListener.khBatchFetchFailedWithError("ERROR PARSING RESPONSE FROM SERVER");
            }
            // With a batchcount of 2, page 0 leads to a request for page 1, and page 1 delivers
            // fetchedResults. Without the header, only page 0 is fetched.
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

    private void addJSONObjectFromBatchToFinalArray(String strResults) {
        // An empty accumulator, or one holding only [], is replaced outright, so an empty first
        // page leaves no stray brackets. An empty later page is skipped, so no dangling comma is
        // added.
        if (fetchedResults.length() == 0 || fetchedResults.trim().equals("[]")) {
            fetchedResults = strResults;
        } else if (!strResults.trim().equals("[]")) {

            //strip out the starting/ending tags
            //insert the new tags

            if (strResults.startsWith("[")) {
                // The page's opening bracket becomes a comma, so [{b}] turns into ,{b}].
                strResults = "," + strResults.substring(1);
            }

            // Dropping the accumulator's closing bracket lets the two parts join: [{a}] becomes
            // [{a}, and appending ,{b}] gives [{a},{b}].
            if (fetchedResults.endsWith("]")) {
                fetchedResults = fetchedResults.substring(0, fetchedResults.length() - 1);
            }

            fetchedResults = fetchedResults + strResults;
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
        // True until the cursor reaches the last zero-based page index, which is totalBatchCount -
        // 1.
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
            // Lines are appended without separators, so the page text arrives as one line. Any
            // exception returns null.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            response = sb.toString();
        } catch (Exception e) {
        } finally {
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
        // Logs the status line and every response header at debug level.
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
     * The success method gets the merged page text. The failure method gets the request layer's
     * message or one of the fixed error strings in this class.
     */
    public static interface KHLoudBatchFetchEntityPostProcessTestListener {
        public void khBatchFetchSuccessWithResults(String results);

        public void khBatchFetchFailedWithError(String errorString);
    }
}
