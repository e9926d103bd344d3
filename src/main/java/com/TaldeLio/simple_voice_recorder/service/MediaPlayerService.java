/*
 * Wraps one MediaPlayer that lives from onCreate to onDestroy and is reused for every file.
 * playMedia resets it, sets the path and prepares it asynchronously, and onPrepared then starts
 * playback. Control arrives both as broadcasts handled by playNewAudio and as direct calls through
 * LocalBinder, such as seekTo and pauseMedia. Readiness, completion and pauses are reported back
 * through the optional listener, which is null-checked before each call.
 */
package com.TaldeLio.simple_voice_recorder.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.TaldeLio.simple_voice_recorder.ui.listen.ListenFragment;

import java.io.IOException;

/**
 * Plays one recording at a time. It is started with a "mediaPath" extra and bound by
 * ListenFragment, which then controls it through Broadcast_PLAY_NEW_AUDIO.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    // Forward and backward step, in milliseconds.
    private static final int SKIP_STEP = 5000;
    /**
     * onBind returns this same binder every time, and it hands out this service instance itself.
     */
    private final IBinder iBinder = new LocalBinder();
    /**
     * Created in onCreate and released in onDestroy; every playback method uses it without a null
     * check.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set by the bound fragment; ListenFragment sets it to null when it is destroyed.
     */
    public MediaPlayerListener mediaPlayerListener;

    public interface MediaPlayerListener {
        void onPlayerReady();

        void onPlayerFinished();

        void onPlayerPaused();
    }

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * A "mediaPath" extra plays that file from the start. Otherwise "action" is 0 resume, 1 pause,
     * 2 forward and 3 backward; the skips stay within the track.
     */
    private BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String mediaPath = intent.getStringExtra("mediaPath");
            // A path in the intent takes priority, and any action extra sent with it is ignored.
            if (mediaPath != null) {
                playMedia(mediaPath);
                return;
            }

            // A missing action reads as -1 and matches no case. Forward example: at 58000 ms in a
            // 60000 ms track, 58000 + 5000 is capped to 60000.
            switch (intent.getIntExtra("action", -1)) {
                case 0:
                    // Resume calls start directly, so unlike pause the listener hears nothing.
                    mediaPlayer.start();
                    break;
                case 1:
                    pauseMedia();
                    break;
                case 2:
                    mediaPlayer.seekTo(Math.min(mediaPlayer.getCurrentPosition() + SKIP_STEP, mediaPlayer.getDuration()));
                    break;
                case 3:
                    mediaPlayer.seekTo(Math.max(mediaPlayer.getCurrentPosition() - SKIP_STEP, 0));
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        // Registered for the service's whole life, so broadcasts reach the player even while no
        // fragment is bound; it is unregistered in onDestroy.
        registerReceiver(playNewAudio, new IntentFilter(ListenFragment.Broadcast_PLAY_NEW_AUDIO));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command replaces whatever was playing. START_NOT_STICKY means the system does
        // not recreate the service with a null intent after killing it.
        playMedia(intent.getStringExtra("mediaPath"));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    public void setListener(MediaPlayerListener listener) {
        mediaPlayerListener = listener;
    }

    private void playMedia(String mediaPath) {
        // reset returns the player to idle, which setDataSource requires when a file was loaded
        // before. If setDataSource fails the error is only logged, so nothing plays and no
        // listener call follows.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(mediaPath);
            // Preparation completes later on onPrepared, which is where playback actually starts.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        if (mediaPlayerListener != null)
            mediaPlayerListener.onPlayerReady();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mediaPlayerListener != null)
            mediaPlayerListener.onPlayerFinished();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    public void pauseMedia() {
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
        // The listener is told about the pause even when nothing was playing, so the UI can still
        // update its state.
        if (mediaPlayerListener != null)
            mediaPlayerListener.onPlayerPaused();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After release the player cannot be used again, so the service must not be controlled
        // once it is destroyed.
        mediaPlayer.release();
        unregisterReceiver(playNewAudio);
    }
}
