/*
 * Checks that Audio489892's track info dialog puts each tag read from a file into its own row and
 * hides the rows that have no tag. Tags are registered for the URL on Robolectric's metadata
 * retriever shadow before AlbumScreenTest's helpers build a one-file playlist and open the dialog
 * from it.
 */
package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Where Audio489892 codes a rule its own way: a file's tags fill their own rows of the track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio489892Test {

    @Test
    public void trackInfoShowsAFilesTagsInTheirOwnRows() throws Exception {
        String url = "http://localhost/files/tagged.wav";
        // The shadow keys metadata by this exact URL string, so the same string must reach the
        // screen through the playlist.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = AlbumScreenTest.trackInfoOf(Audio489892.class, AlbumScreenTest.oneFile(Audio489892.class, url));
        assertEquals("Tagged", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // No album tag was registered, so the album row is hidden rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }
}
