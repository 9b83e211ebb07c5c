/*
 * Pushes a list of syncable entities to the server one at a time: an entity with no id string goes
 * as a POST, any other as a PUT. The controller is its own single-entity listener, and each
 * success or failure callback decides whether the next entity is sent. Requests therefore run in
 * sequence, and currentIndex is the cursor they share. Successes are forwarded to syncCallback,
 * failures go to listener, and listener.didCompleteSync marks the end of the pass.
 */
package net.midario.khtoolbox.webservices.khloud;

import android.util.Log;

import java.util.List;

import net.midario.khtoolbox.webservices.requests.KHRequestBuilder;

public class KHLoudBatchPushSyncController implements KHLoudSingleEntityRequestController.KHLoudSingleEntityRequestListener {
    private static final String TAG = KHLoudBatchPushSyncController.class.getSimpleName();

    private KHLoudSyncableContext syncableContext;
    private List<? extends KHLoudSyncableEntity> syncsToPush;
    private KHLoudSingleEntityRequestController.KHLoudSingleEntityRequestListener syncCallback; //when individual objects are synced, handler for that event
    private KHLoudBatchPushSyncController.KHLoudBatchPushSyncListener listener; //when group of objects is done, final callback

    /**
     * Index of the entity whose request is in flight. It only moves forward, and syncAll does not
     * reset it.
     */
    private int currentIndex = 0;
    /**
     * When true, the first failed entity ends the pass with didCompleteSync, and the remaining
     * entities are not sent.
     */
    private boolean shouldCompleteOnSingleErrorWithError = false;

    public KHLoudBatchPushSyncController(KHLoudSyncableContext syncableContext, List<? extends KHLoudSyncableEntity> syncsToPush, KHLoudSingleEntityRequestController.KHLoudSingleEntityRequestListener syncCallback, KHLoudBatchPushSyncController.KHLoudBatchPushSyncListener listener, boolean shouldCompleteOnSingleErrorWithError) {

        this.syncableContext = syncableContext;
        this.syncsToPush = syncsToPush;
        this.syncCallback = syncCallback;
        this.listener = listener;
        this.shouldCompleteOnSingleErrorWithError = shouldCompleteOnSingleErrorWithError;
    }

    public void syncAll() {
        // An empty list completes at once without sending any request; a null list throws
        // NullPointerException here.
        if (syncsToPush.size() > 0) {
            syncNextEntity();
        } else {
            //there were no elements in the array!
            listener.didCompleteSync(); //the group has completed!
        }
    }

    private void syncNextEntity() {
        this.syncObject(syncsToPush.get(currentIndex));
    }

    private void checkNext() {
        if (this.hasMoreObjectsToSync()) {
            currentIndex = currentIndex + 1;
            this.syncNextEntity();
        } else {
            listener.didCompleteSync();
        }
    }

    private boolean hasMoreObjectsToSync() {
        // True while the cursor is before the last element. With 3 entities, indices 0 and 1
        // advance; at index 2 the test is 2 < 2, which is false, so the pass completes.
        boolean canIterate = (currentIndex < syncsToPush.size() - 1);
        return canIterate;
    }

    private void syncObject(KHLoudSyncableEntity entity) {
        KHRequestBuilder.RequestProtocol protocol;
        if (entity.getIdString() == null) {
            protocol = KHRequestBuilder.RequestProtocol.POST;
        } else {
            protocol = KHRequestBuilder.RequestProtocol.PUT;
        }
        KHLoudSingleEntityRequestController objectUpdater = new KHLoudSingleEntityRequestController(syncableContext, entity, protocol, this);

        objectUpdater.makeRequest(null, true);
    }

    @Override
    public void requestDidSucceed(Object response) {
        syncCallback.requestDidSucceed(response);
        checkNext();
    }

    @Override
    public void requestFailedWithError(String errorString) {
        // Failures go only to listener, never to syncCallback. The cursor has not moved yet, so it
        // still points at the entity that failed.
        Log.d(TAG, "requestFailedWithError for object: " + syncsToPush.get(currentIndex) + ", with error: " + errorString);
        listener.didFailPushSyncForObject(syncsToPush.get(currentIndex), errorString);
        if (shouldCompleteOnSingleErrorWithError) {
            listener.didCompleteSync();
        } else {
            checkNext();
        }
    }

    public static interface KHLoudBatchPushSyncListener {
        public void didCompleteSync();

        public void didFailPushSyncForObject(KHLoudSyncableEntity entity, String errorString);
    }
}
