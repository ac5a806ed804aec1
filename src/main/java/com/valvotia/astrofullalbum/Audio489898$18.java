package com.valvotia.astrofullalbum;

final class Audio489898$18 implements Runnable {
    final Audio489898 activity;
    final AudioItem item;
    
    Audio489898$18(final Audio489898 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback path: opens the same dialog as Audio489898$17, filled only with the item's title
     * and description, with every other field empty.
     */
    @Override
    public final void run() {
        // Close the loading dialog
        activity.removeDialog(3);
        Audio489898.clearTrackDialog(activity);
        Audio489898.dismissTrackDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio489898.populateTrackInfo(activity);
        activity.showingTrackInfo = true;
        // Show the track info dialog
        activity.showDialog(2);
    }
  }
