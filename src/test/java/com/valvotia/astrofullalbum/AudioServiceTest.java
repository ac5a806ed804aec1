/*
 * Tests AudioService playback: play, pause, stop, next and previous, what happens at the end of a
 * track under each repeat mode, loading a list the service does not hold and reporting a missing
 * asset. ServiceRunner supplies the service and delivers intents to it. BroadcastLog records the
 * state-change and error broadcasts, and lastState reads the newest state from them. Every media
 * source is given a 1000 ms duration, so idling the main looper for 1100 ms plays a track to its
 * end.
 */
package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String APP = "com.valvotia.astrofullalbum.";

    private final ServiceRunner runner = new ServiceRunner();
    private final AudioService service = runner.service(AudioService.class);
    private final BroadcastLog log = new BroadcastLog(APP + "broadcast.STATE_CHANGED", APP + "broadcast.ERROR");
    private Playlist playlist;

    @Before
    public void setUp() {
        // Each source lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        playlist = album();
        service.setPlaylist(playlist);
    }

    private static Playlist album() {
        // Built from the Audio489875 resource arrays; track 1 is titled "Orbit".
        return new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication()).withResources(
                RuntimeEnvironment.getApplication(), R.array.Audio489875_track_files, R.array.Audio489875_track_titles,
                R.array.Audio489875_track_descriptions, R.array.Audio489875_track_types).build();
    }

    /**
     * Track -1 is passed for actions that take no track index.
     */
    private void send(String action, int track) {
        runner.deliver(new Intent(APP + "audio.action." + action).setClass(service, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", track));
    }

    private String lastState() {
        return log.last(APP + "broadcast.STATE_CHANGED").getStringExtra(APP + "extra.STATE");
    }

    @Test
    public void playPauseAndStop() {
        send("PLAY", 1);
        assertEquals("Playing", lastState());
        assertEquals("Orbit", service.getTitle());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification shows the playing title.
        assertEquals("Orbit", notification.extras.getString(Notification.EXTRA_TITLE));

        // 400 ms of playback before the pause, so the resume check below can require a position of
        // at least 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send("PAUSE", -1);
        assertEquals("Paused", lastState());
        assertTrue(service.isPaused());
        // A screen that comes back hands over a freshly loaded copy of the list: the track resumes
        service.setPlaylist(album());
        send("PLAY", 1);
        assertEquals("Playing", lastState());
        // The position carries over from before the pause instead of restarting at 0.
        assertTrue(service.getPosition() >= 400);

        send("STOP", -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTrackMovesOnByRepeatMode() {
        send("PLAY", 1);
        // Track 1 ends after 1000 ms and playback moves on to track 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, playlist.currentIndex());
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Track 2 is the last track, since ALL_TRACKS below wraps from it to 0; with the repeat
        // mode not yet changed, its end stops playback.
        assertEquals("Stopped", lastState());

        service.setRepeat(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // ALL_TRACKS wraps from the last track back to index 0.
        assertEquals(0, playlist.currentIndex());

        service.setRepeat(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // ONE_TRACK replays track 0 instead of moving on.
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());

        // Play with no list on the screen yet takes the service's list away; the track then just ends
        service.setPlaylist(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {
        send("PLAY", 0);
        // NEXT from track 0 reaches track 1, "Orbit"; PREV then returns to 0 and keeps playing.
        send("NEXT", -1);
        assertEquals("Orbit", service.getCurrentItem().title);
        send("PREV", -1);
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playingAListItDoesNotHoldLoadsItFirst() throws Exception {
        // The id names the screen whose list is saved, matching the PLAYLIST_ID extra sent below.
        playlist.id = Audio489875.class.getName();
        new Playlist.PlaylistLoader(playlist).save(service, "Audio489875_playlist.json");
        // The service now holds no list, so PLAY has to load it through the pending load intent.
        service.setPlaylist(null);
        runner.deliver(new Intent(service.getPlayAction()).setClass(service, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", 1)
                .putExtra(APP + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audio489875_PlaylistManager.getActionPrefix())
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1,
                        Audio489875_PlaylistManager.createLoadIntent(service, "Audio489875_playlist.json"), 0)));
        // Runs the work the play request set going, including the load intent, before the checks.
        runner.run();
        assertTrue(service.isPlaying());
        assertEquals("Orbit", service.getTitle());
    }

    @Test
    public void aMissingAssetReportsAnError() {
        // A single asset track whose file does not exist.
        Playlist missing = new Playlist.PlaylistBuilder("x", "x").addTracks(new String[] { "nowhere.wav" },
                new String[] { "Gone" }, new String[] { "" }, new String[] { "asset" }).build();
        service.setPlaylist(missing);
        send("PLAY", 0);
        // The play fails: the service is not playing and broadcasts an error carrying a message.
        assertFalse(service.isPlaying());
        assertTrue(log.last(APP + "broadcast.ERROR").hasExtra(APP + "extra.ERROR_MESSAGE"));
    }
}
