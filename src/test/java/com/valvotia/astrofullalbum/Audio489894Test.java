/*
 * Checks that Audio489894 appends a file's tags to its title row instead of giving them separate
 * rows, and that it shows no stream status row for a file.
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

/** What this screen codes differently from Audio489875. */
@RunWith(RobolectricTestRunner.class)
public class Audio489894Test {
    @Test
    public void aFilesTagsFollowItsTitleWithNoStreamStatus() throws Exception {
        String url = "http://localhost/files/a.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        Dialog dialog = AlbumScreenTest.trackInfoOf(Audio489894.class, AlbumScreenTest.oneFile(Audio489894.class, url));
        // The expected text is the item's title, then a blank line, then the artist tag from the
        // shadow retriever.
        assertEquals("Remote\n\nBand", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
