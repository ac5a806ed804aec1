package com.valvotia.astrofullalbum;

final class TrackDialogRunnable implements Runnable {

    final Audio489895 audio;
    final AudioItem item;

    /**
     * Constructor.
     * 
     * @param audio the parent Activity
     * @param item details about the track whose dialog we'll show
     */
    TrackDialogRunnable(Audio489895 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * No track info, so show a dialog with what information there is.
     */
    @Override
    public final void run() {
        // Used when no track info is available. It follows the same sequence as TrackInfoCallback,
        // with only the title and description filled in.
        audio.removeDialog(3);
        audio.cancelLoadTask();
        audio.prepareDialog();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Fields are filled in first so the dialog shows them.
        audio.logTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
