/*
 * A base activity that starts and binds AudioPlayerServiceWithNotification while it is visible and
 * forwards playback calls to it. onStart starts the service before binding it, so the service
 * keeps running after onStop unbinds; the connection callback stores the service once binding
 * completes.
 */
package net.midario.khtoolbox.audioplayback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

public class AudioPlayerServiceActivity extends AppCompatActivity {

    /**
     * Null until onServiceConnected runs, so the helper methods below need the connection to have
     * completed.
     */
    protected AudioPlayerServiceWithNotification mService;
    boolean mBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance
            AudioPlayerServiceWithNotification.PlayerServiceBinder binder = (AudioPlayerServiceWithNotification.PlayerServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, AudioPlayerServiceWithNotification.class);
        startService(intent);
        // Bind to the service
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only after a connection was made, and clears the flag so a repeated onStop does
        // nothing.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    protected void playNewAudio(String mFileName, AudioPlayerService.MediaStateCallback audioPlayerCallback){
        mService.playAudio(mFileName, audioPlayerCallback);
    }

    protected void play(){
        mService.play();
    }

    protected void pause(){
        mService.pause();
    }

    protected void stop(){
        mService.stop();
    }

    protected String getCurrentlyPlayingPath(){
        return mService.getCurrentlyPlayingPath();
    }
}
