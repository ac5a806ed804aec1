/*
 * Plain holder of a track's artist, album and year tags.
 */
package com.valvotia.astrofullalbum;

/** Tags of a track, as the screens' $17 callbacks show them. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
