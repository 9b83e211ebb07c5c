/*
 * Runs a KHLoudBatchPushSyncController away from the calling thread. The constructor stores the
 * context, the entity list and both listeners, and doInBackground builds the controller from them
 * and calls syncAll. Each entity's success reaches callback, while failures and the signal that
 * the whole pass is done reach batchListener.
 */
package net.midario.khtoolbox.webservices.khloud;

import android.os.AsyncTask;

import java.util.List;

public class KHBatchEntityPushTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = KHBatchEntityPushTask.class.getSimpleName();

    private KHLoudSyncableContext syncableContext;
    private List<KHLoudSyncableEntity> syncableEntities;
    private KHLoudSingleEntityRequestController.KHLoudSingleEntityRequestListener callback;
    private KHLoudBatchPushSyncController.KHLoudBatchPushSyncListener batchListener;


    public KHBatchEntityPushTask(KHLoudSyncableContext syncableContext, List<KHLoudSyncableEntity> syncableEntities, KHLoudSingleEntityRequestController.KHLoudSingleEntityRequestListener callback, KHLoudBatchPushSyncController.KHLoudBatchPushSyncListener batchListener) {
        this.syncableContext = syncableContext;
        this.syncableEntities = syncableEntities;
        this.callback = callback;
        this.batchListener = batchListener;
    }

    @Override
    protected Void doInBackground(Void... args) {

        // Passing false means one failed entity does not end the batch: the controller reports
        // that entity and goes on to the next one.
        KHLoudBatchPushSyncController controller = new KHLoudBatchPushSyncController(syncableContext, syncableEntities, callback, batchListener, false);
        controller.syncAll();

        return null;
    }
}
