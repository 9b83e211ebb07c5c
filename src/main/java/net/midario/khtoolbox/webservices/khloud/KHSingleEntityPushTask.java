/*
 * Runs one push of a single entity off the main thread by building a request controller from the
 * stored context, entity, protocol and listener, then queuing its request.
 */
package net.midario.khtoolbox.webservices.khloud;

import android.os.AsyncTask;

import net.midario.khtoolbox.webservices.requests.KHRequestBuilder;

/**
 * This asynch task pushes a single entity's data to the server.
 */
public class KHSingleEntityPushTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = KHSingleEntityPushTask.class.getSimpleName();
	
	private KHLoudSyncableContext syncableContext;
	private KHLoudSyncableEntity syncableEntity;
	private KHRequestBuilder.RequestProtocol requestProtocol;
	private KHLoudSingleEntityRequestController.KHLoudSingleEntityRequestListener syncListener;
	
	public KHSingleEntityPushTask(KHLoudSyncableContext context,
			        KHLoudSyncableEntity entity, KHRequestBuilder.RequestProtocol requestProtocol,
			        KHLoudSingleEntityRequestController.KHLoudSingleEntityRequestListener syncListener) {
		
		this.syncableContext = context;
		this.syncableEntity = entity;
		this.syncListener = syncListener;
		this.requestProtocol = requestProtocol;
	}

	@Override
	protected Void doInBackground(Void... params) {
	    KHLoudSingleEntityRequestController syncController = new KHLoudSingleEntityRequestController(
	            syncableContext, syncableEntity, requestProtocol, syncListener);
        // With a null query, the id is inserted for every protocol except POST: remote name
        // "notes" and id 7 give base + "notes/7.json" for PUT, but base + "notes.json" for POST.
        syncController.makeRequest(null, true);
		return null;
	}

}
