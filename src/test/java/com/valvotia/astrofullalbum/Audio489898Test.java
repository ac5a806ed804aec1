package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.valvotia.astrofullalbum.stub.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The rule Audio489898 codes differently from Audio489875. */
@RunWith(RobolectricTestRunner.class)
public class Audio489898Test {
    /** A file whose lookup finds no tags keeps the item's own artist and year (Audio489875 shows none). */
    @Test
    public void trackInfoWithoutTagsShowsTheItemsOwnArtistAndYear() throws Exception {
        StreamServer server = new StreamServer(0, new File("src/main/assets/Audio489898"));
        server.start();
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio489898.class.getName(), "Remote");
            builder.addTracks(new String[] { server.url("/files/track1.wav") }, new String[] { "Remote" },
                    new String[] { "A file" }, new String[] { "url" });
            Playlist saved = builder.build();
            saved.getItem(0).artist = "Band";
            saved.getItem(0).year = "1999";
            new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio489898_playlist.json");
            ServiceRunner runner = new ServiceRunner();
            Audio489898 screen = Robolectric.buildActivity(Audio489898.class).setup().get();
            runner.run();

            RoboMenuItem item = new RoboMenuItem(0);
            item.setGroupId(6);
            screen.onContextItemSelected(item);
            for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
