package com.valvotia.astrofullalbum;

/** Receives the result of a track-info lookup, on the main thread. */
public interface InfoListener {
    /** @param info what was found, or {@link StreamInfo#empty()} when nothing was */
    void onInfoFound(StreamInfo info);
}
