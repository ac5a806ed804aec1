/*
 * Holds an album's tracks as a fixed list of AudioItems plus a cursor, currentIndex, into it.
 * advance and previous move the cursor along playOrder: the natural index order in SEQUENTIAL
 * mode, or the order list in SHUFFLE mode, which is shuffled once on first use with the current
 * track put first. PlaylistBuilder turns resource arrays into a Playlist and expands folder
 * entries into one asset track per file. PlaylistLoader writes and reads a playlist as JSON in
 * private storage. Both keep a volatile state that another thread can set to CANCELLED to stop
 * them between entries or blocks. appContext is static and is replaced by whichever context-taking
 * call ran last.
 */
package com.valvotia.astrofullalbum;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An album's track list with its play cursor. The cursor follows the shuffle order and the repeat
 * mode; the player service and the screen share one object and move the same cursor.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's skip; AUTOMATIC is the end of a track. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum PlaylistLoadMode { AUTOMATIC }

    /** The type of a track entry that stands for an assets folder. */
    private static final String FOLDER_TYPE = "folder";

    /** Application context for expanding assets folders; set by each call that is given one. */
    private static volatile Context appContext;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped; nothing in this class changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /** Assets folder that asset tracks are relative to, or null. */
    public String folder;
    public String id;
    public String title;
    public String artist;
    public String year;
    public String album;
    public String genre;
    public String description;
    public String artwork;
    public String imageUri;
    public String moreInfoUri;
    public String infoUri;
    public int numImagesToCycle;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String location;
    public long created;
    public long lastChanged;
    public long startTime;
    public long lastModified;
    public int currentPosition;
    /** Index of the current item, -1 for none. */
    public int currentIndex = -1;

    /**
     * The constructor keeps the list it is given, so a caller's later changes to that list show
     * here. build() passes its own copy.
     */
    private final List<AudioItem> items;
    /** Shuffled play order: item indices. */
    private final List<Integer> order = new ArrayList<>();
    /** Whether order has been shuffled; a list made in shuffle mode is shuffled on first use. */
    private boolean shuffled;

    /**
     * order starts as 0..n-1 and unshuffled, so a SHUFFLE playlist gets its random order only when
     * playOrder is first asked.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++)
            order.add(i);
    }

    /** True when a track type is a folder, so the list must be expanded by the playlist manager. */
    public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
        // As a side effect, this stores the application context that addTracks later uses to list
        // folder contents.
        appContext = ctx.getApplicationContext();
        for (String type : ctx.getResources().getStringArray(typesRes)) {
            // Any one folder entry is enough; for example, types {"asset", "folder"} gives true.
            if (FOLDER_TYPE.equals(type))
                return true;
        }
        return false;
    }

    /** Nothing needs preparing before lists are compared; kept for the screens' call. */
    public static void prepare() {
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // A track is playable only when it has a url and is not a folder entry.
        return item != null && item.hasUrl() && item.source != AudioItem.Source.FOLDER;
    }

    public int size() {
        return items.size();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match by isSameTrack wins.
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, so it gives -1.
            if (url != null && url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    /** The same playlist, by id. */
    public boolean matches(Playlist other) {
        // A null id never matches, not even against the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same items in the same play order. */
    public boolean isIdentical(Playlist other) {
        // The == check comes first so that a playlist with a null id is still identical to itself.
        // Comparing order means two SEQUENTIAL lists also differ if one of them was ever shuffled.
        return other == this || (matches(other) && sameItemsAs(other) && order.equals(other.order));
    }

    public boolean sameItemsAs(Playlist other) {
        // Items are compared pairwise by position, so the same tracks in another order do not
        // count as the same.
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** A new random play order; the current track comes first. */
    public void shuffle() {
        // Setting the flag stops playOrder from reshuffling and discarding this order.
        shuffled = true;
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes by value, not by position. For example, currentIndex 2 with
            // order [4,2,0,1,3] becomes [4,0,1,3] and then [2,4,0,1,3].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        // Only SHUFFLE reads order. A fresh identity list is built for SEQUENTIAL, so switching
        // back to SHUFFLE resumes the earlier shuffled order.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!shuffled)
                shuffle();
            return order;
        }
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            sequence.add(i);
        return sequence;
    }

    /**
     * Moves the cursor to the next track of the play order. ONE_TRACK holds on the track for an
     * automatic advance, ALL_TRACKS wraps, OFF stops at the end.
     *
     * @return false when the cursor did not move on: the end of the list, or an empty list.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // ONE_TRACK holds the cursor only for an automatic advance on a valid track; a manual skip
        // still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        List<Integer> sequence = playOrder();
        // indexOf gives -1 when there is no current track, so the cursor goes to the first track
        // of the play order. For example, with order [3,0,2,1] and currentIndex 2, position 3
        // gives track 1.
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size()) {
            // At the end, only ALL_TRACKS wraps to the start. Otherwise the cursor stays put and
            // false is returned.
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /** Moves the cursor one track back in the play order; ALL_TRACKS wraps to the last track. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        List<Integer> sequence = playOrder();
        // With no current track, indexOf gives -1 and position -2.
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0) {
            // On the first track, only ALL_TRACKS wraps backward. With no valid current track, the
            // cursor goes to the last track whatever the repeat mode.
            if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex))
                return false;
            position = sequence.size() - 1;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /** Builds a playlist from resource arrays or from arrays already read; cancellable. */
    public static class PlaylistBuilder {
        /**
         * This becomes the built playlist's folder.
         */
        public String globalPlaylistKey;
        public PlaylistLoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String title;
        public String artist;
        public String year;
        public String album;
        public String genre;
        public String description;
        public String artwork;
        public String imageUri;
        public String moreInfoUri;
        public String infoUri;
        public int numImagesToCycle;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public String location;
        public long created;
        public long lastChanged;
        public long startTime;
        public long lastModified;
        public int currentPosition;
        public int currentIndex = -1;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the loop in addTracks.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.STARTED;

        public PlaylistBuilder(Context ctx) {
            // This constructor sets the static context that folder entries need. The id/title
            // constructor does not, so folder expansion then relies on an earlier context-setting
            // call.
            appContext = ctx.getApplicationContext();
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = ctx.getResources();
            // The arrays are read in resource order and passed on as they are.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds one track per entry; a folder entry adds one asset track per file in that folder. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before it starts adds nothing.
            if (isCancelled())
                return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            // Cancellation is checked before each entry. titles and descriptions may be shorter
            // than files, giving null for missing entries, but types must be at least as long as
            // files.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String description = i < descriptions.length ? descriptions[i] : null;
                if (FOLDER_TYPE.equals(types[i])) {
                    try {
                        // Each file in the folder becomes an asset track whose url is the folder
                        // path plus the name and whose title is the name, and all share the
                        // entry's description. For example, "disc1" with "01.mp3" gives url
                        // "disc1/01.mp3".
                        for (String name : appContext.getAssets().list(files[i]))
                            items.add(new AudioItem(files[i] + "/" + name, name, description, AudioItem.Source.ASSET));
                    } catch (IOException e) {
                        // A folder that cannot be listed adds no tracks, and the loop goes on to
                        // the next entry.
                        e.printStackTrace();
                    }
                } else {
                    // The type is upper-cased and matched to a Source by name, so "asset" gives
                    // ASSET. A type with no matching name makes valueOf throw
                    // IllegalArgumentException out of addTracks.
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null, description,
                            AudioItem.Source.valueOf(types[i].toUpperCase())));
                }
            }
            // A cancelled run stays CANCELLED and keeps the tracks added before the cancel.
            if (!isCancelled())
                state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        public Playlist build() {
            // A copy, so that later addTracks calls on this builder do not change a playlist that
            // was already built.
            Playlist p = new Playlist(new ArrayList<>(items));
            p.folder = globalPlaylistKey;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.id = playlistId;
            p.title = title;
            p.artist = artist;
            p.year = year;
            p.album = album;
            p.genre = genre;
            p.description = description;
            p.artwork = artwork;
            p.imageUri = imageUri;
            p.moreInfoUri = moreInfoUri;
            p.infoUri = infoUri;
            p.numImagesToCycle = numImagesToCycle;
            p.creator = creator;
            p.info = info;
            p.annotation = annotation;
            p.image = image;
            p.location = location;
            p.created = created;
            p.lastChanged = lastChanged;
            p.startTime = startTime;
            p.lastModified = lastModified;
            p.currentPosition = currentPosition;
            // Copied as is, so the -1 default means the playlist starts with no current track.
            p.currentIndex = currentIndex;
            return p;
        }

        public void cancel() {
            // This takes effect at the next check in addTracks, between entries.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isStarted() {
            // STARTED until the first addTracks call.
            return state == PlaylistLoader.LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's private storage, with its save time. */
    public static class PlaylistLoader {
        public enum LoaderState { STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * A caller cancels by setting this to CANCELLED. load checks it before opening the file,
         * after each block and before parsing.
         */
        public volatile LoaderState state = LoaderState.STARTED;
        /** Save time of the loaded file, ms since the epoch. */
        public long timestamp;
        /**
         * This is the playlist that save writes, or the one load built.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no file */
        public void load(Context ctx, String filename) throws IOException {
            appContext = ctx.getApplicationContext();
            // A loader cancelled before loading leaves the file unread and the playlist unchanged.
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // try-with-resources closes the stream even when reading stops on a cancel.
            try (InputStream in = ctx.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
            }
            // A cancel during reading skips parsing, so the earlier playlist stays in place.
            if (isCancelled())
                return;
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // timestamp, tracks, url and source are required. A missing one throws
                // JSONException, and the load ends as FAILED.
                timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // An unknown source name throws IllegalArgumentException, which is also caught
                    // as FAILED. optString with a null fallback gives null for an absent key.
                    AudioItem item = new AudioItem(t.getString("url"), t.optString("title", null),
                            t.optString("description", null), AudioItem.Source.valueOf(t.getString("source")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    list.add(item);
                }
                // The playlist is replaced only after every track parsed. Fields that are not
                // saved come back as defaults: SEQUENTIAL, OFF and currentIndex -1.
                playlist = new Playlist(list);
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.folder = json.optString("folder", null);
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                // On failure, playlist keeps whatever it held before the load.
                state = LoaderState.FAILED;
            }
        }

        public void save(Context ctx, String filename) throws IOException {
            // This needs playlist to be set, either by the constructor or by an earlier load.
            state = LoaderState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value leaves the key out, so null fields are
                    // absent from the file and load reads them back as null.
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // The save time in ms since the epoch becomes the timestamp a later load reports.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapping the JSON error means callers handle a single IOException type for both
                // writing and encoding.
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context ctx) {
            // Returns the playlist that was given or loaded, or null when there has been neither.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
