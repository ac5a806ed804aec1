package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/** What this screen codes differently from Audio489875. */
@RunWith(RobolectricTestRunner.class)
public class Audio489894Test {
    @Test
    public void aFilesTagsFollowItsTitleWithNoStreamStatus() throws Exception {
        String url = "http://localhost/files/a.wav";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio489894.class.getName(), "Files");
        builder.addTracks(new String[] { url }, new String[] { "Remote" }, new String[] { "A file" }, new String[] { "url" });
        new Playlist.PlaylistLoader(builder.build()).save(RuntimeEnvironment.getApplication(), "Audio489894_playlist.json");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ServiceRunner runner = new ServiceRunner();
        Activity screen = Robolectric.buildActivity(Audio489894.class).setup().get();
        runner.run();

        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remote\n\nBand", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
