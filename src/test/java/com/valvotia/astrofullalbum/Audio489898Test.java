/*
 * Checks that Audio489898's track info keeps the artist and year already set on a playlist item
 * when the file behind the item yields no tags. A local StreamServer serves the screen's own asset
 * folder, so the lookup reaches a real file.
 */
package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.valvotia.astrofullalbum.stub.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The rule Audio489898 codes differently from Audio489875. */
@RunWith(RobolectricTestRunner.class)
public class Audio489898Test {
    /** A file whose lookup finds no tags keeps the item's own artist and year (Audio489875 shows none). */
    @Test
    public void trackInfoWithoutTagsShowsTheItemsOwnArtistAndYear() throws Exception {
        // Port 0 lets the server choose a free port; server.url builds addresses on that port.
        StreamServer server = new StreamServer(0, new File("src/main/assets/Audio489898"));
        server.start();
        try {
            Playlist saved = AlbumScreenTest.oneFile(Audio489898.class, server.url("/files/track1.wav"));
            saved.getItem(0).artist = "Band";
            saved.getItem(0).year = "1999";
            Dialog dialog = AlbumScreenTest.trackInfoOf(Audio489898.class, saved);
            assertEquals("Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
