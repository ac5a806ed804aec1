package com.valvotia.astrofullalbum;

/**
 * Internal helper class that shows the track info dialog using only
 * the title and description of the item itself.
 */
final class Audio489892$18 implements Runnable {
    /**
     * Outer instance.
     */
    final Audio489892 activity;

    /**
     * Item whose track info is being shown.
     */
    final AudioItem item;

    Audio489892$18(final Audio489892 outer,
            final AudioItem newItem) {
        activity = outer;
        item = newItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelLoadTask();
        activity.prepareDialog();
        activity.trackInfoTitle = item.title;
        // Only the item's own title and description are shown; artist, album, year and shoutcast
        // are always blank here.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.logTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
