package com.peldalio.fuelbook.utility;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.peldalio.fuelbook.activity.R;

/**
 * Provide helper methods for playing noises.
 *
 */
public class SoundHelper {


    /**
     * Full volume on both channels; passed to setVolume for every sound played.
     */
    private static float MEDIA_VOLUME = 1.0f;
    /**
     * Extra 300 ms past the clip's duration before release, so playback is not cut off at the end.
     */
    private static long PLAY_TIME_ADDITIONAL_LENGTH = 300;

    /**
     * prevent instantiations of self
     */
    private SoundHelper() {
    }

    /**
     * Play the live market refresh sound effect.
     * @param context The android.content.Context to create the sound.
     */
    public static void playLiveMarketRefresh(Context context) {
        if (context != null) {
            try {
                MediaPlayer mp = MediaPlayer.create(context, R.raw.live_market_refresh);
                // MediaPlayer.create returns null on failure; the resulting exception is swallowed
                // by the catch, so no sound plays and nothing is logged.
                SoundHelper.playSound(mp, mp.getDuration() + PLAY_TIME_ADDITIONAL_LENGTH);
            }
            catch (Exception e) {
                //should this be ignored because we are just trying to play a sound?
            }
        }
    }

    /**
     * Play the orange button sound effect.
     * @param context The android.content.Context to create the sound.
     */
    public static void playOrangeButton(Context context) {
        if (context != null) {
            try {
                MediaPlayer mp = MediaPlayer.create(context, R.raw.orange_button);
                SoundHelper.playSound(mp, mp.getDuration() + PLAY_TIME_ADDITIONAL_LENGTH);
            }
            catch (Exception e) {
                //should this be ignored because we are just trying to play a sound?
            }
        }
    }

    /**
     * Plays the popup sound effect; a null context does nothing.
     */
    public static void playPopup(Context context) {
        if (context != null) {
            try {
                MediaPlayer mp = MediaPlayer.create(context, R.raw.popup);
                SoundHelper.playSound(mp, mp.getDuration() + PLAY_TIME_ADDITIONAL_LENGTH);
            }
            catch (Exception e) {
                //should this be ignored because we are just trying to play a sound?
            }
        }
    }

    /**
     * Play the savings refresh sound effect.
     * @param context The android.content.Context to create the sound.
     */
    public static void playSavingsRefresh(Context context) {
        if (context != null) {
            try {
                MediaPlayer mp = MediaPlayer.create(context, R.raw.savings_refresh);
                SoundHelper.playSound(mp, mp.getDuration() + PLAY_TIME_ADDITIONAL_LENGTH);
            }
            catch (Exception e) {
                //should this be ignored because we are just trying to play a sound?
            }
        }
    }

    /**
     * Each call starts its own thread that sleeps for the whole clip, so overlapping calls play at
     * the same time.
     */
    private static void playSound(final MediaPlayer mp, final long playTimeInMs) {
        Thread playThread = new Thread() {
            public void run() {
                try {
                    mp.setVolume(SoundHelper.MEDIA_VOLUME, SoundHelper.MEDIA_VOLUME);
                    mp.start();
                    try {
                        // An interrupt only shortens the wait; the player is still released after
                        // it.
                        Thread.sleep(playTimeInMs);
                    } catch (InterruptedException e) {
                        Log.e("SoundHelper.playSound(...).new Thread() {...}.run()", e.getMessage());
                        //none of our business
                    }
                    // Release happens here after the sleep, so callers must not reuse or release
                    // the player themselves.
                    mp.release();
                } catch (Exception e) {
                    //should this be ignored because we are just trying to play a sound?
                    Log.e("SoundHelper.playSound(...)", "error playing sound on background thread: " + e.getMessage());
                }
            }
        };
        playThread.start();
    }
}
