/*
 * Handles the result of a track info load for one item: fills the activity's track info fields and
 * opens dialog 2. Title and description come from the item, and the shoutcast field is cleared.
 */
package com.valvotia.astrofullalbum;

/**
 * Internal helper class that implements the default TrackInfo
 * LoadCallback behavior.
 */
final class Audio489892$17 implements LoadCallback {
    /**
     * Outer instance.
     */
    final Audio489892 activity;

    /**
     * Item whose track info is being loaded.
     */
    final AudioItem item;

    Audio489892$17(final Audio489892 outer,
            final AudioItem newItem) {
        activity = outer;
        item = newItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        activity.cancelLoadTask();

        activity.trackInfoTitle = item.title;

        // When info is null the dialog still opens, with artist, album and year set to empty
        // strings, not nulls.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.logTrackInfo();

        // All fields are assigned before prepareDialog and showDialog(2) run.
        activity.showingTrackInfo = true;
        activity.prepareDialog();
        activity.showDialog(2);
    }
}
