/*
 * Runs the audio player service, its activity and its broadcast receiver once each under
 * Robolectric, against a one-minute clip registered with ShadowMediaPlayer before every test.
 * ShadowSpeedMediaPlayer, installed through @Config, gives the shadowed MediaPlayer a stored
 * PlaybackParams so a speed can be set and read back. Playback events reach the test through a
 * callback that appends to events. The main looper is idled after each asynchronous step, so that
 * queued preparation, notifications and broadcasts run before the assertions.
 */
package net.midario.khtoolbox.audioplayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** One run each of the audio player service, its activity and its broadcast receiver, on a short clip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPlaybackRunsTest.ShadowSpeedMediaPlayer.class)
public class AudioPlaybackRunsTest {

    /** Robolectric's player, plus the playback speed it leaves out (a native call there). */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts with default params. setPlaybackParams replaces the whole object, and the test
         * reads its speed through Shadow.extract.
         */
        PlaybackParams params = new PlaybackParams();

        /**
         * Replaces the framework method on every MediaPlayer for as long as this shadow is
         * installed.
         */
        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    /**
     * Only a path: addMediaInfo below tells the shadow player this data source's length, so no
     * file is opened.
     */
    private static final String CLIP = "/sdcard/Music/briefing.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The callback appends in call order, so the assertions compare the exact sequence of events.
     */
    private final List<String> events = new ArrayList<>();
    private final AudioPlayerService.MediaStateCallback callback = new AudioPlayerService.MediaStateCallback() {
        public void onMediaPrepared() { events.add("prepared"); }
        public void onMediaCompleted() { events.add("completed"); }
    };

    @Before
    public void oneMinuteClip() {
        // MediaInfo takes a duration of 60 000 ms and a preparation delay of 0, so preparation
        // completes on the next looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    private static void idle() {
        // Runs the tasks queued on the main looper. Prepare callbacks, bind connections and
        // broadcast delivery only happen when it is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String firstNotificationAction() {
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Returns null when no notification is showing, which the check after stop relies on.
        // Otherwise it returns the title of the first notification's first action, which toggles
        // between Pause and Play.
        return shown.isEmpty() ? null : shown.get(0).actions[0].title.toString();
    }

    @Test
    public void theServicePlaysPausesAndChangesSpeedWherePaused() {
        AudioPlayerServiceWithNotification service = Robolectric.buildService(AudioPlayerServiceWithNotification.class).create().get();
        assertTrue(service.playAudio(CLIP, callback));
        // Preparation finishes only here, so isPlaying and the prepared event are checked after
        // this idle.
        idle();
        assertTrue(service.isPlaying());
        // Exactly one event is expected: prepared, with no completed, since the clip still has its
        // full minute to run.
        assertEquals(List.of("prepared"), events);
        assertEquals("Pause", firstNotificationAction());
        // the notification's buttons reach the service that plays
        for (Notification.Action action : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).actions)
            assertEquals(AudioPlayerServiceWithNotification.class.getName(), shadowOf(action.actionIntent).getSavedIntent().getComponent().getClassName());

        // Seeks to 20 s of the 60 s clip. This position must survive the pause and the speed
        // change below.
        service.seekTo(20_000);
        idle();
        assertTrue(service.pause());
        assertEquals("Play", firstNotificationAction());
        // The speed changes while playback is paused. The assertions after the idle check that
        // this neither restarts playback nor moves the position, and that the shadow's params now
        // hold 1.5.
        service.changePlaybackSpeed(1.5f, callback);
        idle();
        assertFalse(service.isPlaying());
        assertEquals(20_000, service.getAudioProgress());
        // A delta of 0 demands that the stored speed equal the float passed in exactly.
        assertEquals(1.5f, ((ShadowSpeedMediaPlayer) Shadow.extract(service.mMediaPlayer)).params.getSpeed(), 0);

        service.play();
        assertTrue(service.isPlaying());
        service.stop();
        // After stop, no notification remains, and ShadowApplication records the service's own
        // stop request as the next stopped service.
        assertEquals(null, firstNotificationAction());
        assertEquals(AudioPlayerServiceWithNotification.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theActivityPlaysThroughTheServiceItBinds() {
        // each service component answers a bind with its own binder
        for (Class<? extends AudioPlayerService> c : List.of(AudioPlayerService.class, AudioPlayerServiceWithNotification.class)) {
            Intent intent = new Intent(app, c);
            AudioPlayerService service = Robolectric.buildService(c, intent).create().get();
            // Registers the binder returned by onBind for this intent, so a bindService with an
            // equal intent is answered with it. Both service classes are covered, whichever one
            // the activity binds.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service.onBind(intent));
        }
        AudioPlayerServiceActivity activity = Robolectric.buildActivity(AudioPlayerServiceActivity.class).setup().get();
        // Lets the bind's connection callback run, so the activity has a service before
        // playNewAudio is called.
        idle();
        activity.playNewAudio(CLIP, callback);
        idle();
        assertEquals(CLIP, activity.getCurrentlyPlayingPath());
        assertTrue(activity.mService.isPlaying());
    }

    @Test
    public void theReceiverHandsTheBroadcastActionsToItsHandler() {
        List<String> handled = new ArrayList<>();
        // A dynamic proxy implements every ActionsHandler method, records the method's name and
        // returns null. Any call the receiver makes therefore shows up in handled, in order.
        AudioPlayerServiceBroadcastReceiver.ActionsHandler handler = (AudioPlayerServiceBroadcastReceiver.ActionsHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{AudioPlayerServiceBroadcastReceiver.ActionsHandler.class}, (proxy, method, args) -> {
                    handled.add(method.getName());
                    return null;
                });
        app.registerReceiver(new AudioPlayerServiceBroadcastReceiver(handler),
                AudioPlayerServiceBroadcastReceiver.getIntentFilterToRegister(), Context.RECEIVER_NOT_EXPORTED);
        // setPackage limits the broadcast to this app, which lets it reach a receiver registered
        // as not exported.
        app.sendBroadcast(new Intent(AudioPlayerService.Constants.ACTION_PAUSE).setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent(AudioPlayerService.Constants.ACTION_FAST_FORWARD).setPackage(app.getPackageName()));
        idle();
        assertEquals(List.of("onPause", "onFastForward"), handled);
    }
}
