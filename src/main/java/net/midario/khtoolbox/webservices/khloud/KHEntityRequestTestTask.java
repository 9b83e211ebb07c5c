/*
 * Works like the non-test request task but drives a KHLoudBatchedRequestTestController, so the
 * listener gets the fetched pages as one joined string rather than a JSONArray. doInBackground
 * builds the controller from the stored fields and calls startRequests.
 */
package net.midario.khtoolbox.webservices.khloud;

import android.os.AsyncTask;

public class KHEntityRequestTestTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = KHEntityRequestTestTask.class.getSimpleName();

    private KHLoudSyncableContext syncableContext;
    private String entityName;
    private KHLoudBatchedRequestTestController.KHLoudBatchFetchEntityPostProcessTestListener processResultsListener;

    public KHEntityRequestTestTask(KHLoudSyncableContext syncableContext, String entityName, KHLoudBatchedRequestTestController.KHLoudBatchFetchEntityPostProcessTestListener processResultsListener) {
        this.syncableContext = syncableContext;
        this.entityName = entityName;
        this.processResultsListener = processResultsListener;
    }

    @Override
    protected Void doInBackground(Void... args) {
        // A new controller is built on each run, so every run starts at batch 0 with an empty
        // accumulated string.
        KHLoudBatchedRequestTestController controller = new KHLoudBatchedRequestTestController(syncableContext, entityName, processResultsListener);
        controller.startRequests();

        return null;
    }
}
