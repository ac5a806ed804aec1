/*
 * Checks Playlist on its own: how the current index moves under the repeat and shuffle modes, the
 * comparison and lookup methods, building from resource arrays that contain a folder entry, and a
 * save and load round trip through PlaylistLoader. The helper list() also builds playlists for
 * PlaylistManagerTest.
 */
package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static Playlist list(String id, int n) {
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://127.0.0.1/" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "url";
        }
        return new Playlist.PlaylistBuilder(id, "title").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void cursorFollowsRepeatModeAndReason() {
        Playlist p = list("a", 3);
        p.setCurrentIndex(2);
        // On the last of three tracks, in the repeat mode a new list starts with, a manual advance
        // returns false and the index stays at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on automatic advances: the index stays at 2. A manual advance
        // still moves from 0 to 1.
        assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.currentIndex());
        p.setCurrentIndex(0);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: advancing from 2 gives 0, and previous from 0 gives 2.
        p.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, p.currentIndex());
        p.previous();
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With OFF, previous on the first track returns false and does not move.
        assertFalse(p.previous());
        assertEquals(0, p.currentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrackOnce() {
        Playlist p = list("a", 6);
        p.setCurrentIndex(3);
        // The mode alone, as a screen sets it on a loaded list, shuffles the list on first use
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> seen = new HashSet<>();
        // The loop ends when advance returns false. So the five tracks other than the starting
        // index 3 must each come up exactly once, and the start never comes up again.
        while (p.advance(Playlist.AdvanceReason.MANUAL))
            seen.add(p.currentIndex());
        assertEquals(5, seen.size());
        assertFalse(seen.contains(3));
    }

    @Test
    public void matchingAndLookups() {
        Playlist a = list("a", 3), b = list("a", 3), c = list("c", 3);
        // matches compares ids: a and b share id a, c has id c, and null never matches.
        assertTrue(a.matches(b));
        assertFalse(a.matches(c));
        assertFalse(a.matches(null));
        assertTrue(a.isIdentical(b));
        // sameItemsAs ignores the id. A shuffled b below still passes it, so it also ignores
        // order, unlike isIdentical.
        assertTrue(a.sameItemsAs(c));
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A shuffle can give back the same order, so it is repeated until the order differs.
        do b.shuffle(); while (a.isIdentical(b));
        assertTrue(a.sameItemsAs(b));
        // The item comes from another list, so indexOf finds it by content, not by the same
        // object.
        assertEquals(1, a.indexOf(c.getItem(1)));
        assertEquals(2, a.indexOfUrl("http://127.0.0.1/2.wav"));
        assertEquals(-1, a.indexOfUrl("none"));
        // Indexes past either end give null instead of throwing.
        assertNull(a.getItem(3));
        assertNull(a.getItem(-1));
        assertEquals(AudioService.PlaybackState.Stopped, a.playerState);
    }

    @Test
    public void folderEntriesExpandIntoTheirAssets() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio489875_track_types, R.array.Audio489875_track_files));
        Playlist p = new Playlist.PlaylistBuilder(context).withResources(context, R.array.Audio489875_track_files,
                R.array.Audio489875_track_titles, R.array.Audio489875_track_descriptions,
                R.array.Audio489875_track_types).build();
        // The third entry is a folder. It expands into its asset track3.wav, titled by its file
        // name and sourced from assets.
        assertEquals(3, p.size());
        assertEquals("Audio489875/more/track3.wav", p.getUrl(2));
        assertEquals("track3.wav", p.getItem(2).title);
        assertTrue(p.getItem(2).isAsset());
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Playlist p = list("a", 2);
        p.getItem(1).artist = "Band";
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(context, "test.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        // The timestamp checked below is set from the load, so it must be under a minute old.
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.matches(p));
        assertTrue(loaded.sameItemsAs(p));
        assertEquals("Band", loaded.getItem(1).artist);
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrows() throws Exception {
        // A missing file throws here instead of giving an empty playlist.
        new Playlist.PlaylistLoader().load(context, "missing.json");
    }
}
