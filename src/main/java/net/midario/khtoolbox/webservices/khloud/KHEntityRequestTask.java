/*
 * Starts a paged fetch of one named entity from a background thread. doInBackground builds a
 * KHLoudBatchedRequestController from the stored context, entity name and listener, calls
 * startRequests, and then returns.
 */
package net.midario.khtoolbox.webservices.khloud;

import android.os.AsyncTask;

public class KHEntityRequestTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = KHEntityRequestTask.class.getSimpleName();

    private KHLoudSyncableContext syncableContext;
    private String entityName;
    private KHLoudBatchedRequestController.KHLoudBatchFetchEntityPostProcessListener processResultsListener;

    public KHEntityRequestTask(KHLoudSyncableContext syncableContext, String entityName, KHLoudBatchedRequestController.KHLoudBatchFetchEntityPostProcessListener processResultsListener) {
        this.syncableContext = syncableContext;
        this.entityName = entityName;
        this.processResultsListener = processResultsListener;
    }

    @Override
    protected Void doInBackground(Void... args) {
        // All results and errors reach processResultsListener through the controller, and the
        // task's own return value carries nothing.
        KHLoudBatchedRequestController controller = new KHLoudBatchedRequestController(syncableContext, entityName, processResultsListener);
        controller.startRequests();

        return null;
    }
}
