/*
 * Holds the state for a staged sync of one context. syncAll sets the stage to posting new entities
 * and then runs the current stage, which branches on that stage value. Lists of new and changed
 * entities are kept beside the stage. The listener interface declares hooks for the start and end
 * of the whole process and of each stage.
 */
package net.midario.khtoolbox.webservices.khloud;

import java.util.List;

public class KHLoudEntitySync {

    protected KHLoudSyncableContext syncableContext;
    protected KHLoudSyncStageListener listener;

    private KHLoudSyncStage currentStage;
    private List<KHLoudSyncableEntity> newsForPosts;
    private List<KHLoudSyncableEntity> updatesForPuts;

    public KHLoudEntitySync(KHLoudSyncableContext syncableContext, KHLoudSyncStageListener listener) {
        this.syncableContext = syncableContext;
        this.listener = listener;
    }

    public void syncAll() {
        currentStage = KHLoudSyncStage.SYNC_STAGE_POST_NEW;
        runCurrentSyncStage();
    }

    protected void runCurrentSyncStage() {
        if (currentStage == KHLoudSyncStage.SYNC_STAGE_POST_NEW) {
        } else if (currentStage == KHLoudSyncStage.SYNC_STAGE_PUT_CHANGED) {
        } else if (currentStage == KHLoudSyncStage.SYNC_STAGE_REFRESH_FROM_REMOTE) {
        }
    }

    protected void postNewEntities() {
    }

    public static enum KHLoudSyncStage {
        SYNC_STAGE_POST_NEW,
        SYNC_STAGE_PUT_CHANGED,
        SYNC_STAGE_REFRESH_FROM_REMOTE,
        SYNC_STAGE_DELETE,
    }

    public static interface KHLoudSyncStageListener {
        public void willBeginSyncProcess();

        public void willBeginSyncStage(KHLoudSyncStage stage);

        /**
         * Unlike the other hooks, this one returns a boolean, so the implementer hands a decision
         * back when a stage fails.
         */
        public boolean didErrorOnSyncStage(KHLoudSyncStage stage);

        public void didCompleteSyncStep(KHLoudSyncStage stage);

        public void didCompleteSyncProcess();

    }
}
