package com.valvotia.astrofullalbum;

/**
 * Forwards stream-load results for one track to the Audio489895 activity.
 */
final class TrackLoadCallback implements StreamInfoTask.LoadListener {

    final Audio489895 audio;
    final AudioItem item;

    /**
     * Constructor.
     * 
     * @param audio the parent Activity
     * @param item details about the track being loaded
     */
    TrackLoadCallback(Audio489895 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Passes the loaded stream information on to the activity.
     * 
     * @param streamInfo the stream information
     */
    @Override
    public final void onTrackResolved(StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    /**
     * Keeps the given data on the activity for error codes -3 and -1.
     * 
     * @param data the data to keep
     * @param errorStatusCode error code
     */
    @Override
    public final void onPathResolved(String data, int errorStatusCode) {
        // Only codes -3 and -1 keep their data; all other codes are ignored.
        switch (errorStatusCode) {
        case -3:
        case -1:
            audio.lastBadHtml = data;
            break;
        default:
            break;
        }
    }
}
