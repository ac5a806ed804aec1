package com.valvotia.astrofullalbum;

final class TrackInfoCallback implements LoadCallback {

    final Audio489895 audio;
    final AudioItem item;

    /**
     * Constructor.
     * 
     * @param audio the parent Activity
     * @param item details about the track
     */
    TrackInfoCallback(Audio489895 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows a dialog with the track information, leaving the artist, album
     * and year empty if none was found.
     * 
     * @param info the track information, or null
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes the progress dialog before the info dialog is shown.
        audio.removeDialog(3);
        audio.cancelLoadTask();

        audio.trackInfoTitle = item.title;
        // A null info gives empty strings rather than nulls, so the dialog always has text to
        // show.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Every trackInfo field is set before this call and before showDialog(2), so the dialog
        // shows the new values.
        audio.logTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareDialog();
        audio.showDialog(2);
    }
}
