/*
 * Callback bound to one activity and item that fills the activity's track-info fields from a
 * loaded TrackInfo and the item, then opens the info dialog.
 */
package com.valvotia.astrofullalbum;

final class Audio489898$17 implements LoadCallback {
    final Audio489898 activity;
    final AudioItem item;

    Audio489898$17(final Audio489898 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Close the loading dialog
        activity.removeDialog(3);
        activity.cancelLoadTask();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings so values from an earlier track are not shown.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.logTrackInfo();
        // All fields and this flag are assigned before prepareDialog and showDialog run.
        activity.showingTrackInfo = true;
        activity.prepareDialog();
        // Show the track info dialog
        activity.showDialog(2);
    }
  }
