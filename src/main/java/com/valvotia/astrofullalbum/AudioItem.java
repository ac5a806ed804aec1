/*
 * Describes one playable track and carries it between components as a Parcelable. A track's
 * identity is the pair of source and url, which isSameTrack and sameTrack compare; the title and
 * other text do not count. writeToParcel and CREATOR must keep the same field order: url, title,
 * description, source name, then album, artist and year.
 */
package com.valvotia.astrofullalbum;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its source tells how it is played: an asset packaged with the app, a
 * remote file by URL, a live stream, or an assets folder that the playlist manager expands.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, URL, STREAM, FOLDER;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * NONE has a null url and matches no track but itself.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, Source.URL);

    public String title;
    public String album;
    public String artist;
    public String year;
    /** Asset path, remote URL or stream URL, by source. */
    public String url;
    public String description;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The sentinel for "no track": the same track as no real item. */
    public static AudioItem none() {
        return NONE;
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    /** Only a remote file can be downloaded to the cache. */
    public boolean isCacheable() {
        return source == Source.URL && hasUrl();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // Example: two URL items with the url a.mp3 match even when their titles differ. An ASSET
        // item and a URL item with the same url do not match, and an item with a null url matches
        // only itself.
        return other == this || (other != null && other != NONE && this != NONE
                && source == other.source && url != null && url.equals(other.url));
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track, while a null and an item never do.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // source must not be null, since name() is called on it, and createFromParcel turns the
        // name back with valueOf.
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
