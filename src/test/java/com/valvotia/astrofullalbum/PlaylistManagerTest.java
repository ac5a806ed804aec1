/*
 * Sends intents to the per-album playlist manager services through ServiceRunner and checks three
 * things: the broadcasts they send, the status read back with readStatus, and the playlist held
 * statically on Audio489875_PlaylistManager. That playlist outlives each delivery, so a test sets
 * it, or clears it to null, before a request that should build it from resources or from the file.
 * Action, extra and broadcast names all come from the album name and the fixed prefixes below.
 */
package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String APP = "com.valvotia.astrofullalbum.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * Broadcast actions carry the album name, for example
     * com.valvotia.astrofullalbum.Audio489875.PlaylistManager.broadcast.PLAYLIST_SAVED. Extras use
     * one prefix for every manager.
     */
    private static final String PM = APP + "Audio489875.PlaylistManager.";
    private static final String FILE = "Audio489875_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();

    /**
     * Explicit intent: for manager Audio489887 and action LOAD it names class
     * Audio489887_PlaylistManager. ServiceRunner.deliver picks the service from that component.
     * The default FILENAME can be replaced later by putting the same key again.
     */
    private Intent request(String manager, String action) {
        return new Intent(APP + manager + ".PlaylistManager.action." + action).setClassName(context, APP + manager + "_PlaylistManager")
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandRequest() {
        Playlist.isExpandable(context, R.array.Audio489875_track_types, R.array.Audio489875_track_files);
        // Seeds an empty playlist whose id, album, the PLAYLIST_EXPANDED broadcast must report
        // back.
        Audio489875_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("album", "Album").build());
        return request("Audio489875", "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio489875_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio489875_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio489875_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio489875_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandSavesThenLoadReadsTheFile() throws Exception {
        BroadcastLog log = new BroadcastLog(PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED",
                PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED");
        // With SAVE_AFTER_EXPANDING set, this single delivery must give both the expanded and the
        // saved broadcasts, and three tracks from the Audio489875 arrays.
        runner.deliver(expandRequest());
        assertEquals("album", log.last(PM + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNotNull(log.last(PM + "broadcast.PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, Audio489875_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertEquals(3, Audio489875_PlaylistManager.getCurrentPlaylist().size());

        // The playlist is cleared so that the three tracks checked next can only have come from
        // the saved file.
        Audio489875_PlaylistManager.setCurrentPlaylist(null);
        runner.deliver(request("Audio489875", "LOAD"));
        assertNotNull(log.last(PM + "broadcast.PLAYLIST_LOADED"));
        // Right after loading, the status reads FRESH, where right after saving it read SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio489875_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertEquals("Audio489875/more/track3.wav", Audio489875_PlaylistManager.getCurrentPlaylist().getUrl(2));

        Audio489875_PlaylistManager.setCurrentPlaylist(null);
        // Waiting 5 ms makes the file older than the 1 ms maximum age, so this load is refused as
        // STALE.
        Thread.sleep(5);
        runner.deliver(request("Audio489875", "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", log.last(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandHandsTheExpandedListToThePlayer() {
        Intent expand = expandRequest();
        AudioService player = runner.service(AudioService.class);
        // The player is given the empty seeded list before the expansion runs. Reading a size of 3
        // from it afterwards shows the expanded tracks reached the player.
        player.setPlaylist(Audio489875_PlaylistManager.getCurrentPlaylist());
        runner.deliver(expand);
        assertEquals(3, player.getPlaylist().size());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        BroadcastLog log = new BroadcastLog(PM + "broadcast.PLAYLIST_SAVED");
        // Two url tracks from PlaylistTest.list, with id album.
        Audio489875_PlaylistManager.setCurrentPlaylist(PlaylistTest.list("album", 2));
        runner.deliver(request("Audio489875", "SAVE"));
        assertEquals(FILE, log.last(PM + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio489875_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void cancelStopsTheExpansion() {
        BroadcastLog log = new BroadcastLog(PM + "broadcast.ERROR");
        Service manager = runner.service(Audio489875_PlaylistManager.class);
        // The cancel goes through onStartCommand, not runner.deliver. It must already be in effect
        // when the expansion is delivered on the next line.
        manager.onStartCommand(request("Audio489875", "CANCEL"), 0, 1);
        runner.deliver(expandRequest());
        assertEquals("CANCELLED_EXPANDING", log.intents.get(0).getStringExtra(EXTRA + "STATUS"));
        // The expansion stopped, so the playlist is still the empty one seeded by expandRequest,
        // and item 0 is null.
        assertEquals(null, Audio489875_PlaylistManager.getCurrentPlaylist().getItem(0));
    }

    @Test
    public void everyManagerReportsAMissingOrUnreadableFile() throws Exception {
        for (String album : new String[] { "Audio489875", "Audio489887", "Audio489892", "Audio489894",
                "Audio489895", "Audio489896", "Audio489897", "Audio489898" }) {
            String notLoaded = APP + album + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            BroadcastLog log = new BroadcastLog(notLoaded);
            runner.deliver(request(album, "LOAD").putExtra(EXTRA + "FILENAME", album + "_missing.json"));
            // The album name is the failure message, so a failing check names the manager.
            assertEquals(album, "NOT_FOUND", log.last(notLoaded).getStringExtra(EXTRA + "STATUS"));
            // A file that exists but does not parse must give ERROR_LOADING rather than NOT_FOUND.
            try (OutputStream out = context.openFileOutput(album + "_broken.json", Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes());
            }
            runner.deliver(request(album, "LOAD").putExtra(EXTRA + "FILENAME", album + "_broken.json"));
            assertEquals(album, "ERROR_LOADING", log.last(notLoaded).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
