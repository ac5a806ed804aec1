/*
 * Looks up a packaged asset's tags for InfoTask and returns the StreamInfo that readTags builds.
 * The retriever is released and the descriptor closed whether or not the read succeeds.
 */
package com.valvotia.astrofullalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a packaged asset, given as an AssetFileDescriptor, which it closes. */
public class AssetInfoTask extends InfoTask {

    public AssetInfoTask(InfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo lookUp(Object source) throws Exception {
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the larger file that the
            // descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } finally {
            retriever.release();
            afd.close();
        }
    }
}
