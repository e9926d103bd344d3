/*
 * Drives MediaPlayerService under Robolectric the way ListenFragment does. setUp binds to the
 * service, registers a listener that records each callback as a string, and starts it with a
 * mediaPath extra. Each test then broadcasts numbered actions on
 * ListenFragment.Broadcast_PLAY_NEW_AUDIO and advances the main looper's clock so
 * ShadowMediaPlayer plays, pauses and seeks. Positions are exact simulated milliseconds, taken
 * from the durations that addMediaInfo registers.
 */
package com.TaldeLio.simple_voice_recorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.TaldeLio.simple_voice_recorder.ui.listen.ListenFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

/** The player's actions as ListenFragment sends them. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    /**
     * Filled by the listener in call order; tests compare its toString, e.g. "[ready, finished]".
     */
    private final ArrayList<String> events = new ArrayList<>();
    private Application app;
    private ServiceController<MediaPlayerService> controller;
    private MediaPlayerService service;
    /** The service's player; a seek stays pending (with the asked position) for 1 ms. */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow player takes each file's length from these entries: 20 000 ms for long.wav
        // and 4 000 ms for short.wav.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/rec/long.wav"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/rec/short.wav"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Runs for every MediaPlayer the service creates, so player ends up pointing at the newest
        // one, including one created for a new file.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player = shadow;
            shadow.setSeekDelay(1);
        });
        controller = Robolectric.buildService(MediaPlayerService.class).create();
        // Gets the running instance through the LocalBinder, the same route a bound client takes.
        service = ((MediaPlayerService.LocalBinder) controller.get().onBind(null)).getService();
        service.setListener(new MediaPlayerService.MediaPlayerListener() {
            public void onPlayerReady() { events.add("ready"); }
            public void onPlayerFinished() { events.add("finished"); }
            public void onPlayerPaused() { events.add("paused"); }
        });
        // Delivers the start intent with flags 0 and startId 1; the idle that follows lets
        // preparation run and onPlayerReady fire.
        controller.withIntent(new Intent().putExtra("mediaPath", "/rec/long.wav")).startCommand(0, 1);
        idleFor(0);
    }

    /**
     * Advances simulated time, running playback progress and any delayed messages due within ms.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void send(Intent intent) {
        // The broadcast is delivered through the main looper, so the idle is needed before any
        // assertion sees its effect.
        app.sendBroadcast(intent);
        idleFor(0);
    }

    /**
     * As these tests use them: 0 resumes, 1 pauses, 2 seeks forward, 3 seeks back.
     */
    private void action(int action) {
        send(new Intent(ListenFragment.Broadcast_PLAY_NEW_AUDIO).putExtra("action", action));
    }

    @Test
    public void startPlaysAndReportsReadyThenFinished() {
        // After setUp only the ready callback has fired.
        assertEquals("[ready]", events.toString());
        assertEquals(20000, service.getDuration());
        // Running out the whole 20 000 ms reaches the end and fires onPlayerFinished.
        idleFor(20000);
        assertEquals("[ready, finished]", events.toString());
    }

    @Test
    public void pauseAndResume() {
        idleFor(2000);
        // Paused at 2000 ms; the 3000 ms idle that follows must leave the position unchanged.
        action(1);
        idleFor(3000);
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("[ready, paused]", events.toString());
        action(0);
        idleFor(1000);
        // Resuming continues from 2000, so 1000 ms more gives 3000.
        assertEquals(3000, service.getCurrentPosition());
    }

    @Test
    public void skipsStayWithinTrack() {
        idleFor(2000);
        // Going back from 2000 stops at 0 rather than going negative. The value is read as the
        // pending seek because the 1 ms delay has not yet passed.
        action(3);
        assertEquals(0, player.getPendingSeek());
        // Completes the seek before the next action, so each pending-seek reading reflects only
        // one skip.
        idleFor(1);
        action(2);
        // From 0 a forward skip lands on 5000, so one step is 5000 ms.
        assertEquals(5000, player.getPendingSeek());
        idleFor(1);
        service.seekTo(18000);
        idleFor(1);
        action(2);
        // From 18000 a 5000 ms step would give 23000; it stops at the 20000 duration.
        assertEquals(20000, player.getPendingSeek());
    }

    @Test
    public void newFilePlaysFromStart() {
        idleFor(2000);
        // A broadcast carrying mediaPath instead of action switches files; the second ready and
        // the 4000 duration show the player was prepared again.
        send(new Intent(ListenFragment.Broadcast_PLAY_NEW_AUDIO).putExtra("mediaPath", "/rec/short.wav"));
        assertEquals("[ready, ready]", events.toString());
        assertEquals(4000, service.getDuration());
        // A bound under 100 ms rather than exactly 0 allows for looper time after prepare.
        assertTrue(service.getCurrentPosition() < 100);
    }

    @Test
    public void destroyedServiceIgnoresActions() {
        // Once destroyed, the service does not react to the pause action, so no event is added.
        controller.destroy();
        action(1);
        assertEquals("[ready]", events.toString());
    }
}
