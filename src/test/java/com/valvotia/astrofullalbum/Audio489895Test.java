/*
 * Exercises the callbacks and runnables that end a track info lookup on Audio489895 and
 * Audio489897. Each must dismiss the progress dialog the screen opened with id 3, then show either
 * the info dialog or a long error toast. The last test traces which result codes make
 * TrackLoadCallback store the resolved value in the screen's lastBadHtml.
 */
package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio489895Test {
    private final Audio489895 screen = Robolectric.setupActivity(Audio489895.class);
    /**
     * Title "Song" and description "About it" are the values the dialog rows are expected to show.
     */
    private final AudioItem item = new AudioItem("a.mp3", "Song", "About it", AudioItem.Source.ASSET);

    /**
     * Returns a row's text only while the row is visible, so null in an assertion means the row is
     * hidden.
     */
    private String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void tagInfoFillsArtistAlbumAndYearInDialog2() {
        // Opens the progress dialog that the callback must close; the check below expects it gone.
        screen.showDialog(3);
        TrackInfo tags = new TrackInfo();
        tags.artist = "Artist";
        tags.album = "Album";
        tags.year = "2001";
        new TrackInfoCallback(screen, item).onTrackInfo(tags);
        Dialog info = ShadowDialog.getLatestDialog();
        // Null means the screen no longer holds dialog 3 after the callback ran.
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(info.isShowing());
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals("About it", text(info, R.id.description_text));
        // A file's tags carry no stream status, so that row stays hidden.
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void noInfoShowsTitleAndDescriptionOnly() {
        new TrackDialogRunnable(screen, item).run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("About it", text(info, R.id.description_text));
        // Without tags, every tag row and the stream status row are hidden.
        for (int id : new int[] { R.id.artist_heading, R.id.artist_text, R.id.album_line, R.id.year_text, R.id.shoutcast_text })
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
    }

    @Test
    public void errorClosesTheProgressAndShowsTheToast() {
        screen.showDialog(3);
        new TrackErrorRunnable(screen).run();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The toast must also use the long duration, not just the right text.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void aFailedLookupOfAudio489897ClosesTheProgressAndShowsTheToast() {
        new ServiceRunner();
        Audio489897 other = Robolectric.setupActivity(Audio489897.class);
        other.showDialog(3);
        // Code -2 counts as a failed lookup here, so the progress dialog closes and the error
        // toast appears.
        new Audio489897$16(other, item).onPathResolved("a.mp3", -2);
        assertNull(shadowOf(other).getDialogById(3));
        assertEquals(other.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyCodesMinus1AndMinus3KeepTheData() {
        TrackLoadCallback callback = new TrackLoadCallback(screen, item);
        // Code -2 stores nothing, so lastBadHtml is still null.
        callback.onPathResolved("a", -2);
        assertNull(screen.lastBadHtml);
        // Code -1 stores its value, so lastBadHtml becomes "b".
        callback.onPathResolved("b", -1);
        assertEquals("b", screen.lastBadHtml);
        callback.onPathResolved("c", -3);
        // After -3 stores "c", code 0 leaves it alone, so the last value kept is "c".
        callback.onPathResolved("d", 0);
        assertEquals("c", screen.lastBadHtml);
    }
}
