/*
 * Implements the screen hooks with fixed answers and a blank view, and shows the details of a
 * stream lookup. showTrackInfo is the entry point and may be called off the main thread, so it
 * moves to the UI thread. There it drops progress dialog 3, fills the track-info fields and shows
 * dialog 2. onCreateDialog builds dialog 2 once from audio_track_info and keeps that view.
 * onPrepareDialog fills the view from the fields on each show while showingTrackInfo is true, and
 * dismissing the dialog clears that flag.
 */
package com.valvotia.astrofullalbum;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * The album screen 489895 as far as its track-info callbacks need it (no album data exists for it):
 * the track-info fields, dialog 2 that shows them and dialog 3, the lookup's progress.
 */
public class Audio489895 extends AndromoActivity {
    /**
     * onPrepareDialog reads these fields when dialog 2 is shown, and showTrackInfo writes all six
     * before calling showDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /** URL or page of the last lookup that found nothing. */
    volatile String lastBadHtml;
    /**
     * Set by onCreateDialog(2) and reused for as long as that dialog lives. prepareDialog skips
     * the scroll while it is still null.
     */
    private View trackInfoView;

    @Override
    protected boolean isParentReachable() {
        // ParentResolver ignores the flavour string, so the result depends only on the first class
        // of activity_000_classes.
        return new ParentResolver().isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(new View(this));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Shows the track with what the stream lookup found: its text under the title, its status as the stream row. */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Runs on the caller's thread before the switch to the UI thread, and here it does
        // nothing.
        cancelLoadTask();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // removeDialog discards progress dialog 3, so a later showDialog(3) builds a new
                // one.
                removeDialog(3);
                prepareDialog();
                String nl = System.getProperty("line.separator");
                // StreamInfo.empty() marks a lookup that found nothing and is treated like null.
                // Example: title "Song" with info text "Live" gives "Song", two line separators,
                // then "Live".
                boolean found = info != null && info != StreamInfo.empty();
                trackInfoTitle = found && info.getText().length() > 0 ? item.title + nl + nl + info.getText() : item.title;
                // The stream row lists online or offline status, current and total listeners,
                // peak, maximum and bitrate, one per line. Without a found lookup it is empty, so
                // showRow hides it.
                trackInfoShoutcast = !found ? "" : getString(info.onlineStatus != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline) + nl
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + nl
                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                        + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                        + getString(R.string.metadata_bitrate, info.bitrate);
                // Artist, album and year are cleared so that values from an earlier track never
                // show, and their rows are hidden.
                trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                trackInfoDescription = item.description;
                logTrackInfo();
                // Set before showDialog, because showDialog triggers onPrepareDialog and that
                // method fills the view only while this flag is true.
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /** Forgets the running lookup: this screen starts none of its own, so there is nothing to cancel. */
    void cancelLoadTask() {
    }

    /** A fresh track-info dialog starts scrolled to the top. */
    void prepareDialog() {
        if (trackInfoView != null)
            trackInfoView.scrollTo(0, 0);
    }

    void logTrackInfo() {
        Log.d("Audio489895", "Track info: " + trackInfoTitle + " / " + trackInfoArtist + " / " + trackInfoAlbum
                + " / " + trackInfoYear + " / " + trackInfoShoutcast + " / " + trackInfoDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // With the flag false, onPrepareDialog leaves the view as it is until
                            // showTrackInfo sets the flag again.
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog also removes it, so the next showDialog(3)
                    // creates a fresh one.
                    cancelLoadTask();
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Fills dialog 2 with the track-info fields; a row with an empty value is hidden. */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id != 2 || !showingTrackInfo)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showRow(int heading, int line, int text, String value) {
        // The heading, divider line and text share one visibility: all are shown for a non-empty
        // value and all are gone for null or empty.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        ((TextView) trackInfoView.findViewById(text)).setText(value);
        trackInfoView.findViewById(text).setVisibility(visibility);
    }
}
