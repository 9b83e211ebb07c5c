/*
 * Plays one audio file at a time through a single MediaPlayer and responds to audio focus changes,
 * headphone unplugging and media buttons. A bound client calls playAudio, which requests focus and
 * prepares the file asynchronously. onPrepared then applies the saved speed and position,
 * registers the two receivers and starts playback, while onCompletion or onError tears the player
 * down and notifies the stored MediaStateCallback. Intents delivered to onStartCommand are routed
 * through handleIntent to the session's transport controls, whose callback calls back into play,
 * pause and stop. The player, the session and the receivers' registration flags are shared state
 * that many methods check or rebuild on demand.
 */
package net.midario.khtoolbox.audioplayback;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

public class AudioPlayerService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener {
    /**
     * The current player, or null after completion, error, permanent focus loss, stop or destroy;
     * play, pause, the skip methods and seekTo rebuild it through initMediaSessions when it is
     * null.
     */
    protected MediaPlayer mMediaPlayer;

    /**
     * Built once per service and used in onPrepared to register noisyAudioReceiver.
     */
    private final IntentFilter AUDIO_BECOMING_NOISY_INTENT_FILTER = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private final IntentFilter MEDIA_BUTTON_INTENT_FILTER = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);

    private final IBinder mBinder = new AudioPlayerServiceBinder();
    /**
     * Recreated by each initMediaSessions call; its callback forwards play, pause and stop from
     * the controller to this service's methods.
     */
    protected MediaSessionCompat m_objMediaSession;
    /**
     * Controller bound to the session token; handleIntent sends transport commands through it, so
     * it must exist before handleIntent runs, which onStartCommand ensures.
     */
    private MediaControllerCompat m_objMediaController;

    /**
     * Registration state is kept on the receivers themselves, so onPrepared registers each one
     * only once and unregisterReceivers unregisters only what is registered; Android throws
     * IllegalArgumentException when an unregistered receiver is unregistered.
     */
    protected NoisyAudioReceiver noisyAudioReceiver = new NoisyAudioReceiver();
    protected MediaButtonIntentReceiver mediaButtonIntentReceiver = new MediaButtonIntentReceiver();
    /**
     * Set only after prepareAsync has been queued without an exception, and cleared on completion;
     * changePlaybackSpeed reuses it to reload the same file.
     */
    private String currentlyPlayingPath = null;
    /**
     * Replaced on every playAudio call, so only the most recent caller receives prepared and
     * completed events.
     */
    private MediaStateCallback mediaStateCallback;

    protected String title;
    protected String artist;

    /**
     * Set only when a transient focus loss paused a playing player, so regaining focus resumes
     * only playback that the focus loss itself interrupted.
     */
    private boolean shouldRestartOnAudioGain = false;
    /**
     * -1 means no pending seek; changePlaybackSpeed stores a position here in milliseconds, and
     * onPrepared seeks to it once and then clears it.
     */
    private int lastPosition = -1;
    /**
     * 1 is normal speed; the value is kept across players so each newly prepared player gets the
     * same speed.
     */
    private float playbackSpeed = 1;
    /**
     * Read in onPrepared to decide whether to start; playAudio sets it to true and
     * changePlaybackSpeed may set it to false.
     */
    private boolean shouldPlay = true;

    /**
     * Returning true marks the error as handled, so the framework does not call the completion
     * listener after an error; the same cleanup and callback are run here instead.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        onCompletion(mediaPlayer);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The null check makes repeat calls do nothing, so the callback fires at most once per
        // player and reset and release are never called on a freed player.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            currentlyPlayingPath = null;
            if(mediaStateCallback != null) {
                mediaStateCallback.onMediaCompleted();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A new player starts at normal speed, so the stored speed is reapplied on every prepare.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
            playbackParams.setSpeed(playbackSpeed);
            mMediaPlayer.setPlaybackParams(playbackParams);
        }
        // Example: a speed change at 42000 ms stores 42000, so the rebuilt player resumes there
        // instead of at the start.
        if(lastPosition != -1) {
            mMediaPlayer.seekTo(lastPosition);
            lastPosition = -1;
        }

        // The receivers are first registered on the application context only once a file has
        // prepared.
        if(!noisyAudioReceiver.isRegistered) {
            getApplicationContext().registerReceiver(noisyAudioReceiver, AUDIO_BECOMING_NOISY_INTENT_FILTER); //Handle when the phone is plugged and unplugged
            noisyAudioReceiver.isRegistered = true;
        }

        if(!mediaButtonIntentReceiver.isRegistered) {
            getApplicationContext().registerReceiver(mediaButtonIntentReceiver, MEDIA_BUTTON_INTENT_FILTER);
            mediaButtonIntentReceiver.isRegistered = true;
        }
        // When shouldPlay is false, the player stays prepared but paused at the seek position, and
        // onMediaPrepared is not sent.
        if(shouldPlay){
            mediaPlayer.start();
            if(mediaStateCallback != null) {
                mediaStateCallback.onMediaPrepared();
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only these four focus values are handled; any other value passes through with no effect.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mMediaPlayer != null) {
                    // Restores full volume after a duck, whether or not playback then restarts.
                    mMediaPlayer.setVolume(1, 1);
                }
                if(mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                    //TODO
                    // Need to find a way to tell the controller that this player started, use broadcasts?
                    if(shouldRestartOnAudioGain) {
                        mMediaPlayer.start();
                        shouldRestartOnAudioGain = false;
                        mMediaPlayer.setVolume(1, 1);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss stops and frees the player rather than pausing it, so regaining
                // focus later resumes nothing.
                if(mMediaPlayer != null) {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // The else branch clears the flag so that a player the user had paused is not
                // started when focus returns.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    shouldRestartOnAudioGain = true;
                }else{
                    shouldRestartOnAudioGain = false;
                }
                break;
            // Ducking drops the volume to 10%; the AUDIOFOCUS_GAIN branch puts it back to 1.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mMediaPlayer.setVolume(0.1f, 0.1f);
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void initMediaPlayer(Intent intent) {

    }

    @Override
    public void onDestroy() {
        // Receivers registered on the application context outlive the service unless they are
        // unregistered here.
        unregisterReceivers();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void unregisterReceivers() {
        if (noisyAudioReceiver.isRegistered) {
            getApplicationContext().unregisterReceiver(noisyAudioReceiver);
            noisyAudioReceiver.isRegistered = false;
        }
        if (mediaButtonIntentReceiver.isRegistered) {
            getApplicationContext().unregisterReceiver(mediaButtonIntentReceiver);
            mediaButtonIntentReceiver.isRegistered = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Actions are matched against Constants without regard to case. Before Lollipop, and when a
     * player exists, play, pause and stop call this service directly; otherwise they go through
     * the controller to the session callback, which calls the same methods. Fast forward, rewind,
     * previous and next go through the controller in every case.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Constants.ACTION_PLAY)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mMediaPlayer != null) {
                    play();
                } else {
                    m_objMediaController.getTransportControls().play();
                }
            } else if (action.equalsIgnoreCase(Constants.ACTION_PAUSE)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mMediaPlayer != null) {
                    pause();
                } else {

                    m_objMediaController.getTransportControls().pause();
                }
            } else if (action.equalsIgnoreCase(Constants.ACTION_FAST_FORWARD)) {
                m_objMediaController.getTransportControls().fastForward();
            } else if (action.equalsIgnoreCase(Constants.ACTION_REWIND)) {
                m_objMediaController.getTransportControls().rewind();
            } else if (action.equalsIgnoreCase(Constants.ACTION_PREVIOUS)) {
                m_objMediaController.getTransportControls().skipToPrevious();
            } else if (action.equalsIgnoreCase(Constants.ACTION_NEXT)) {
                m_objMediaController.getTransportControls().skipToNext();
            } else if (action.equalsIgnoreCase(Constants.ACTION_STOP)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mMediaPlayer != null) {
                    stop();
                } else {
                    m_objMediaController.getTransportControls().stop();
                }
            }
        }
    }

    /**
     * Returns true once preparation has been queued, not when sound starts, because onPrepared
     * starts playback later. Returns false if audio focus is refused or if setting the source or
     * preparing throws.
     */
    public boolean playAudio(String filePath, MediaStateCallback mediaCallback) {
        shouldPlay = true;
        mediaStateCallback = mediaCallback;
        // A first call builds the session and a player, so the branch below finds a player and
        // resets it.
        if (m_objMediaSession == null) {
            initMediaSessions();
        }
        //Request audio focus
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requests lasting focus for the music stream, with this service as the listener for later
        // focus changes.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            try {
                if (mMediaPlayer == null) {
                    initMediaSessions();
                }else{
                    try{
                        // reset returns an existing player to the idle state so that a new data
                        // source can be set.
                        mMediaPlayer.reset();;
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                mMediaPlayer.setDataSource(filePath);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnPreparedListener(this);
                // Preparation runs asynchronously; onPrepared or onError is called when it
                // finishes.
                mMediaPlayer.prepareAsync();
                currentlyPlayingPath = filePath;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Reports false when there is no player and when the player's state makes isPlaying throw.
     */
    public boolean isPlaying(){
        if(mMediaPlayer == null){
            return false;
        }
        try {
            return mMediaPlayer.isPlaying();
        }catch(Exception e){
            return false;
        }
    }

    public String getCurrentlyPlayingPath(){
        return this.currentlyPlayingPath;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The session and controller must exist before handleIntent uses the controller, for
        // example when a notification action starts the service.
        if (m_objMediaSession == null) {
            initMediaSessions();
        }
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each call builds a new player, session and controller, replacing any earlier ones in the
     * fields and releasing any earlier session.
     */
    private void initMediaSessions() {
        try {
            // A new player is created here as well, so every caller that only needs a player also
            // gets a fresh session and controller.
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(this);
            if (m_objMediaSession != null) {
                m_objMediaSession.release();
            }
            m_objMediaSession = new MediaSessionCompat(getApplication(), "KHAudioPlayback", new ComponentName(getApplication().getPackageName(), AudioPlayerService.MediaButtonIntentReceiver.class.getName()), null);
            m_objMediaController = new MediaControllerCompat(getApplication(), m_objMediaSession.getSessionToken());



            // Only play, pause and stop are overridden with calls into this service; the other
            // overrides defer to the base class.
            m_objMediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onCommand(final String command, final Bundle extras, final ResultReceiver cb) {
                    super.onCommand(command, extras, cb);
                }

                @Override
                public boolean onMediaButtonEvent(final Intent mediaButtonEvent) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    play();
                }

                @Override
                public void onPause() {
                    super.onPause();
                    pause();
                }

                @Override
                public void onStop() {
                    super.onStop();
                    stop();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MediaPlayer speed is set through PlaybackParams, which needs API 23, so on older devices
     * this does nothing. A live player is rebuilt, and onPrepared applies the saved speed and
     * position and resumes only if it was playing; with no player the speed is only stored.
     */
    public void changePlaybackSpeed(final float mSpeed, final MediaStateCallback mediaCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mMediaPlayer == null) {
                playbackSpeed = mSpeed;
                return;
            }
            // The position and playing state are read before the player is released, because
            // neither can be read afterwards.
            lastPosition = mMediaPlayer.getCurrentPosition();
            playbackSpeed = mSpeed;
            //Remember if it was already playing, if so play it after assignment is done
            boolean wasPlaying = mMediaPlayer.isPlaying();
            mMediaPlayer.pause();
            mMediaPlayer.release();
            mMediaPlayer = null;
            initMediaSessions();
            // playAudio finds the player just built, resets it and reloads the same path.
            playAudio(this.currentlyPlayingPath, mediaCallback);
            // This must follow playAudio, which sets shouldPlay to true; because preparation is
            // asynchronous, onPrepared reads this value. Example: paused at 30000 ms, a change to
            // 1.5 reloads the file at speed 1.5, seeks to 30000 and stays paused.
            shouldPlay = wasPlaying;
        }
    }

    /**
     * With no player, only the receivers are unregistered. Otherwise the player is stopped, with
     * errors from its state ignored, and then freed; the session is released and the service asks
     * to stop itself. The player field is then null, so the next play call builds a new one.
     */
    public void stop() {
        if (mMediaPlayer == null) {
            unregisterReceivers();
            return;
        }
        try {
            mMediaPlayer.stop();
        } catch (Exception e) {
        }
        unregisterReceivers();


        this.mMediaPlayer.release();
        this.mMediaPlayer = null;
        m_objMediaSession.release();
        stopService(new Intent(getApplicationContext(), getClass()));
    }

    /**
     * Starts or resumes the current player; any exception from start is ignored.
     */
    public void play() {
        if (mMediaPlayer == null) {
            initMediaSessions();
        }
        try {
            mMediaPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when a playing player was actually paused; the subclass uses this result
     * to decide whether to switch its notification.
     */
    public boolean pause() {
        if (mMediaPlayer == null) {
            initMediaSessions();
        }
        try {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void fastForward10Seconds(){
        if (mMediaPlayer == null) {
            initMediaSessions();
        }
        try {
            if (mMediaPlayer.isPlaying()) {
                // Example: at 55000 ms in a 60000 ms file, the target is min(60000, 65000) =
                // 60000, so the seek never passes the end. Nothing happens while paused.
                mMediaPlayer.seekTo(Math.min(mMediaPlayer.getDuration(), mMediaPlayer.getCurrentPosition() + 10000));
            }
        } catch (Exception e) {
        }
    }

    public void rewind10Seconds(){
        if (mMediaPlayer == null) {
            initMediaSessions();
        }
        try {
            if (mMediaPlayer.isPlaying()) {
                // Example: at 4000 ms the target is max(0, -6000) = 0.
                mMediaPlayer.seekTo(Math.max(0, mMediaPlayer.getCurrentPosition() - 10000));
            }
        } catch (Exception e) {
        }
    }

    /**
     * The argument is passed unchanged to MediaPlayer.seekTo, which takes milliseconds; unlike the
     * skip methods, this also seeks while paused.
     */
    public void seekTo(int mSeconds){
        if (mMediaPlayer == null) {
            initMediaSessions();
        }
        try {
            mMediaPlayer.seekTo(mSeconds);
        } catch (Exception e) {
        }
    }

    /**
     * Needs a current player; both this value and the progress are in milliseconds, as MediaPlayer
     * reports them.
     */
    public int getAudioDuration(){
        return mMediaPlayer.getDuration();
    }

    public int getAudioProgress(){
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Gives clients bound in the same process direct access to this service instance.
     */
    public class AudioPlayerServiceBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /**
     * Registered on the application context in onPrepared, and also named as the session's media
     * button receiver component.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        public boolean isRegistered;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                try {
                    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // React once per press, on the key-down event
                    if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                        return;
                    }
                    int keyCode = event.getKeyCode();
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            play();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // Toggling needs an existing player to read its state, so the key is
                            // ignored when there is none.
                            if (mMediaPlayer != null) {
                                if (mMediaPlayer.isPlaying()) {
                                    pause();
                                } else {
                                    play();
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            stop();
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Pausing keeps the player loaded, so a later play call resumes from the same position.
     */
    protected class NoisyAudioReceiver extends BroadcastReceiver {
        public boolean isRegistered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pause();
            }
        }
    }

    /**
     * Action strings shared by handleIntent, the subclass's notification actions and
     * AudioPlayerServiceBroadcastReceiver.
     */
    public class Constants {
        public static final String ACTION_PLAY = "action_play";
        public static final String ACTION_PAUSE = "action_pause";
        public static final String ACTION_FAST_FORWARD = "action_fast_foward";
        public static final String ACTION_REWIND = "action_rewind";
        public static final String ACTION_PREVIOUS = "action_previous";
        public static final String ACTION_NEXT = "action_next";
        public static final String ACTION_STOP = "action_stop";
    }

    /**
     * onMediaPrepared is sent only when a prepared player actually starts; onMediaCompleted is
     * sent after completion or an error, once per player.
     */
    public interface MediaStateCallback{
        void onMediaPrepared();
        void onMediaCompleted();
    }

    /**
     * Below API 23, changePlaybackSpeed leaves this value at 1.
     */
    public float getPlaybackSpeed(){
        return this.playbackSpeed;
    }
}
