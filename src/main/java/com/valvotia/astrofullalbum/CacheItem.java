/*
 * Holds the cache's record for one track URI: the pin flag, the state, the local path and a kept
 * playback position. The copy constructor copies all four fields, so changing the copy leaves the
 * source record as it was, and empty() gives a fresh record with the field defaults.
 */
package com.valvotia.astrofullalbum;

/** What the cache knows of one track URI: its state and its local copy. */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** True while the local copy is kept. */
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    /** Absolute path of the local copy, "" when there is none. */
    public String fileName = "";
    /** Playback position the screens keep for the track. */
    public int progress;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        pinned = other.pinned;
        state = other.state;
        fileName = other.fileName;
        progress = other.progress;
    }

    /** An item for an untracked URI. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
