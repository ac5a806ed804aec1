/*
 * Reads a remote file's tags by pointing a MediaMetadataRetriever at its URL and handing the
 * retriever to the inherited readTags.
 */
package com.valvotia.astrofullalbum;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file, given by its URL. */
public class RemoteInfoTask extends InfoTask {

    public RemoteInfoTask(InfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo lookUp(Object source) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) source, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            // Runs even when setDataSource throws, so the native retriever is always freed.
            retriever.release();
        }
    }
}
