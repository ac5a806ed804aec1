package com.valvotia.astrofullalbum;

/** Receives the tags of a track, in the form the screens' $17 callbacks take. */
public interface LoadCallback {
    /** @param info the tags found, or null */
    void onTrackInfo(TrackInfo info);
}
