package com.valvotia.astrofullalbum;

/**
 * Shows only the title and description. The other fields are blanked so values left from an
 * earlier track do not appear.
 */
final class Audio489897$18 implements Runnable {
    /** Creates the runnable that displays the track description.
     * @param anAudio489897 Activity showing the info.
     * @param anItem Item whose info is shown.
     */
    Audio489897$18(
            final Audio489897 anAudio489897, 
            final AudioItem anItem)
    {
        outer = anAudio489897;
        item = anItem;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and dismisses loading first, the same sequence as Audio489897$17.
        outer.removeDialog(3);
        outer.cancelLoadTask();        
        // Pass information to GUI components used in dialog.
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
    
    final Audio489897 outer;
    final AudioItem item;
}
