/*
 * Fallback Runnable that opens the track info dialog with only the item's title and description,
 * clearing artist, album, year and shoutcast fields.
 */
package com.valvotia.astrofullalbum;

final class Audio489898$18 implements Runnable {
    final Audio489898 activity;
    final AudioItem item;
    
    Audio489898$18(final Audio489898 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Close the loading dialog
        activity.removeDialog(3);
        activity.cancelLoadTask();
        // prepareDialog runs here before the track fields below are assigned, so it is called
        // while they still hold earlier values.
        activity.prepareDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.logTrackInfo();
        activity.showingTrackInfo = true;
        // Show the track info dialog
        activity.showDialog(2);
    }
  }
