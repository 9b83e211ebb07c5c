/*
 * Adds a playback notification to the base service; it is rebuilt whenever play is called or
 * playAudio or pause succeeds, and it is removed on stop. Each notification carries a Play or
 * Pause action plus Stop, and each action is a PendingIntent that starts this service with the
 * matching action string. onStartCommand routes that string through handleIntent back to play,
 * pause or stop, so tapping Pause updates the notification to show Play. The playing notification
 * is ongoing while the paused one can be dismissed, and dismissing it sends the stop action.
 */
package net.midario.khtoolbox.audioplayback;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import net.midario.khtoolbox.R;

public class AudioPlayerServiceWithNotification extends AudioPlayerService {

    /**
     * Default icons; the four-argument constructor replaces them.
     */
    private int playIcon = R.drawable.ic_play_arrow_black_24dp;
    private int pauseIcon = R.drawable.ic_pause_black_24dp;
    private int stopIcon = R.drawable.ic_stop_black_24dp;
    private int notificationIcon = R.drawable.notification_template_icon_bg;

    /**
     * Shadows the parent's binder, so onBind hands out a PlayerServiceBinder, which the activity
     * casts to.
     */
    private final IBinder mBinder = new PlayerServiceBinder();

    public AudioPlayerServiceWithNotification() {
    }

    public AudioPlayerServiceWithNotification(int mNotificationIcon, int mPlayIcon, int mPauseIcon, int mStopIcon) {
        notificationIcon = mNotificationIcon;
        playIcon = mPlayIcon;
        pauseIcon = mPauseIcon;
        stopIcon = mStopIcon;
    }

    protected void buildNotification(NotificationCompat.Action mAction, boolean mCanRemove) {

        // using the inbuilt notification layout for player
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Intent mDeleteIntent = new Intent(getApplicationContext(), getClass());
            mDeleteIntent.setAction(Constants.ACTION_STOP);
            // Request code 1001 is also used in generateAction, but intents with different actions
            // still produce separate PendingIntents, so Stop, Play and Pause do not overwrite one
            // another.
            PendingIntent deleteIntent = PendingIntent.getService(getApplicationContext(), 1001, mDeleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this);
            // An ongoing notification cannot be swiped away, so only the paused state, passed with
            // mCanRemove set to true, can be dismissed and fire the delete intent.
            builder.setContentTitle(title)
                    .setSmallIcon(notificationIcon)
                    .setContentText(artist)
                    .setDeleteIntent(deleteIntent)
                    .setOngoing(!mCanRemove);

            builder.addAction(mAction);
            builder.addAction(generateAction(stopIcon, "Stop", Constants.ACTION_STOP));

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

            // The notification id 1 is also passed to cancel() in stop().
            notificationManager.notify(
                    1,
                    builder.build());
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    public class PlayerServiceBinder extends Binder {
        public AudioPlayerServiceWithNotification getService() {
            return AudioPlayerServiceWithNotification.this;
        }
    }

    protected NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        Intent mIntent = new Intent(getApplicationContext(), getClass());
        mIntent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1001, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    @Override
    public void stop() {
        // Cancels the notification after the base stop has unregistered the receivers and released
        // the player and session.
        super.stop();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.cancel(1);
    }

    @Override
    public void play() {
        // The base method reports no result, so the Pause notification is posted after every call.
        super.play();
        buildNotification(generateAction(pauseIcon, "Pause", Constants.ACTION_PAUSE), false);
    }

    @Override
    public boolean playAudio(String mFilePath, MediaStateCallback audioPlayerCallback) {
        // The notification appears as soon as preparation is queued, before sound starts, and only
        // if focus was granted and loading did not throw.
        if (super.playAudio(mFilePath, audioPlayerCallback)) {
            buildNotification(generateAction(pauseIcon, "Pause", Constants.ACTION_PAUSE), false);
            return true;
        }
        return false;
    }

    @Override
    public boolean pause() {
        // The notification switches to the Play action only when a playing player was actually
        // paused, which keeps it in step with the player.
        if(super.pause()){
            buildNotification(generateAction(playIcon, "Play", Constants.ACTION_PLAY), true);
            return true;
        }
        return false;
    }
}
