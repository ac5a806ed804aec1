package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Where Audio489892 codes a rule its own way: a file's tags fill their own rows of the track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio489892Test {

    @Test
    public void trackInfoShowsAFilesTagsInTheirOwnRows() throws Exception {
        String url = "http://localhost/files/tagged.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio489892.class.getName(), "Remote");
        builder.addTracks(new String[] { url }, new String[] { "Remote" }, new String[] { "A file" }, new String[] { "url" });
        new Playlist.PlaylistLoader(builder.build()).save(RuntimeEnvironment.getApplication(), "Audio489892_playlist.json");
        ServiceRunner runner = new ServiceRunner();
        Audio489892 screen = Robolectric.buildActivity(Audio489892.class).setup().get();
        runner.run();

        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        runner.run();
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tagged", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }
}
