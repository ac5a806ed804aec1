/*
 * Base for background tag lookups. A subclass supplies lookUp, doInBackground runs it on the first
 * execute argument and turns any exception into StreamInfo.empty(), and onPostExecute passes the
 * result to the listener. readTags is the shared helper that turns a MediaMetadataRetriever's
 * title, artist, album and year into a StreamInfo.
 */
package com.valvotia.astrofullalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up the info of one track in the background and reports it to its InfoListener on the main
 * thread. {@code execute} takes the track's URL (a String) or an AssetFileDescriptor, by subclass.
 * A lookup that fails or finds nothing reports {@link StreamInfo#empty()}; a cancelled one reports
 * nothing.
 */
public abstract class InfoTask extends AsyncTask<Object, Void, StreamInfo> {
    /**
     * The order matters: readTags reads TAGS[0] to TAGS[3] as title, artist, album and year.
     */
    private static final int[] TAGS = {
            MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };

    private final InfoListener listener;

    protected InfoTask(InfoListener listener) {
        this.listener = listener;
    }

    /** Finds the info of the source, or returns {@link StreamInfo#empty()}. */
    protected abstract StreamInfo lookUp(Object source) throws Exception;

    @Override
    protected StreamInfo doInBackground(Object... params) {
        try {
            // Only the first execute argument is passed on; any others are ignored.
            return lookUp(params[0]);
        } catch (Exception e) {
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onInfoFound(info);
    }

    /** The title, artist, album and year found, one a line; empty() when there are none. */
    static StreamInfo readTags(MediaMetadataRetriever retriever) {
        StringBuilder text = new StringBuilder();
        for (int tag : TAGS) {
            String value = retriever.extractMetadata(tag);
            // Null or blank values are skipped, and a newline goes only between found values. For
            // example, title "A", no artist and album " B " give "A\nB".
            if (value != null && value.trim().length() > 0)
                text.append(text.length() > 0 ? "\n" : "").append(value.trim());
        }
        // When all four tags are missing or blank, the result is empty() rather than an info with
        // no text.
        if (text.length() == 0)
            return StreamInfo.empty();
        StreamInfo info = new StreamInfo(text.toString(), 0, 0, 0, 0, 0, 0);
        // The fields are read again untrimmed, so they can hold null or blanks that the text left
        // out.
        info.title = retriever.extractMetadata(TAGS[0]);
        info.artist = retriever.extractMetadata(TAGS[1]);
        info.album = retriever.extractMetadata(TAGS[2]);
        info.year = retriever.extractMetadata(TAGS[3]);
        return info;
    }
}
