/*
 * Turns broadcast intents carrying the service's action strings into calls on an ActionsHandler
 * supplied at construction. getIntentFilterToRegister builds a filter with the same seven actions
 * that onReceive handles, so a receiver registered with it sees only those actions.
 */
package net.midario.khtoolbox.audioplayback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AudioPlayerServiceBroadcastReceiver extends BroadcastReceiver {
    /**
     * Must be non-null, because onReceive calls it without a check.
     */
    private ActionsHandler listener;

    public AudioPlayerServiceBroadcastReceiver(ActionsHandler mObject){
        listener=mObject;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Each action maps to exactly one handler method; any other action is ignored because
        // there is no default case.
        switch(intent.getAction()){
            case AudioPlayerService.Constants.ACTION_PLAY:
                listener.onPlay();
                break;
            case AudioPlayerService.Constants.ACTION_PAUSE:
                listener.onPause();
                break;
            case AudioPlayerService.Constants.ACTION_REWIND:
                listener.onRewind();
                break;
            case AudioPlayerService.Constants.ACTION_FAST_FORWARD:
                listener.onFastForward();
                break;
            case AudioPlayerService.Constants.ACTION_NEXT:
                listener.onNext();
                break;
            case AudioPlayerService.Constants.ACTION_PREVIOUS:
                listener.onPrevious();
                break;
            case AudioPlayerService.Constants.ACTION_STOP:
                listener.onStop();
                break;
        }

    }

    /**
     * Static so that a caller can build the filter before creating the receiver; its actions must
     * stay in step with the switch in onReceive.
     */
    static public IntentFilter getIntentFilterToRegister(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioPlayerService.Constants.ACTION_PLAY);
        intentFilter.addAction(AudioPlayerService.Constants.ACTION_PAUSE);
        intentFilter.addAction(AudioPlayerService.Constants.ACTION_REWIND);
        intentFilter.addAction(AudioPlayerService.Constants.ACTION_FAST_FORWARD);
        intentFilter.addAction(AudioPlayerService.Constants.ACTION_NEXT);
        intentFilter.addAction(AudioPlayerService.Constants.ACTION_PREVIOUS);
        intentFilter.addAction(AudioPlayerService.Constants.ACTION_STOP);
        return intentFilter;
    }

    /**
     * Each method matches one action constant in AudioPlayerService.Constants.
     */
    public interface ActionsHandler{
        public void onPlay();

        public void onPause();

        public void onRewind();

        public void onFastForward();

        public void onNext();

        public void onPrevious();

        public void onStop();
    }
}
