package com.valvotia.astrofullalbum;

/**
 * Callback that closes dialog 3, stops the load task, fills the activity's track fields from the
 * item and the optional track info, logs them, then shows dialog 2.
 */
final class Audio489896$17
    implements LoadCallback
{

    Audio489896$17(Audio489896 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.cancelLoadTask();
        outer.trackTitle = item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.logTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareDialog();
        outer.showDialog(2);
    }

    final Audio489896 outer;
    final AudioItem item;
}
