/*
 * Immutable live-stream status plus mutable slots for a file's tags; StreamInfoTask fills the
 * status from a status page, and empty() stands for a failed or unparseable lookup.
 */
package com.valvotia.astrofullalbum;

/**
 * What a track-info lookup found: a live stream's status (online, listeners, bitrate) with its song
 * title as text, or a file's tags as text. {@link #empty()} is the one instance meaning nothing found.
 */
public class StreamInfo {
    /**
     * Every empty() call returns this same instance, so it can be recognised with ==; all counts
     * are zero and the text is empty.
     */
    private static final StreamInfo EMPTY = new StreamInfo("", 0, 0, 0, 0, 0, 0);

    private final String text;
    public final int onlineStatus;
    public final int currentListeners;
    public final int totalListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    /** A file's own title, artist, album and year tags, each null when missing (and for a stream). */
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Package-private, so only classes in this package build instances; counts arrive in the order
     * of the parameters, not in the order of the status page.
     */
    StreamInfo(String text, int onlineStatus, int currentListeners, int totalListeners,
            int peakListeners, int maxListeners, int bitrate) {
        this.text = text;
        this.onlineStatus = onlineStatus;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song title of a stream or the tags of a file; never null. */
    public String getText() {
        return text;
    }
}
