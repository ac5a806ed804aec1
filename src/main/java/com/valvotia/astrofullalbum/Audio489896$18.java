/*
 * Runnable that closes dialog 3, stops the load task and shows dialog 2 for one item with only its
 * title and description filled in.
 */
package com.valvotia.astrofullalbum;

final class Audio489896$18
    implements Runnable
{

    Audio489896$18(Audio489896 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.cancelLoadTask();
        // Here prepareDialog runs before the track fields are set, whereas the track-info callback
        // calls it after setting them.
        outer.prepareDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.logTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio489896 outer;
    final AudioItem item;
}
