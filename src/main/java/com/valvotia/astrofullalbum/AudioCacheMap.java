/*
 * Tracks the download state of each track URI in one cache file and stores the whole table as a
 * binary stream. Setters create the item on the first write to a URI, so they accept unknown URIs,
 * while readers return defaults for one. write and read share one layout: a count, then for each
 * item its URI, state name, pinned flag, file name and progress.
 */
package com.valvotia.astrofullalbum;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The items of one cache file, by track URI. The screens call it from background tasks while the
 * cache service calls it on the main thread, so every access holds the map's lock. Listeners are
 * called outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String uri, String path, boolean status);
    }

    /**
     * A shared map with no items and no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * setStatus copies this into a local before the null check and calls it after the lock is
     * released.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The item for uri, made when the map has none. */
    private CacheItem item(String uri) {
        // Only the synchronized members call this, so items is always accessed under the lock.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Copies the other map's items into this one; they replace this map's items for the same URI. */
    void merge(AudioCacheMap other) {
        // Copies are taken under the other map's lock and stored under this map's lock, so the two
        // locks are never held together and the two maps never share a CacheItem.
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            // The state is changed under the lock. The listener is called after the lock is
            // released, so a listener may call back into this map.
            item(uri).state = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    synchronized void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).fileName = path;
    }

    synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /** True when uri has a kept local copy. */
    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // A pinned item with an empty file name does not count as cached, and fileName must be
        // non-null here.
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /** A copy of the item for uri, or an empty item. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The caller gets a copy, so it cannot change the stored item. An unknown URI gives
        // CacheItem.empty().
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** The folder downloads go to: the app's cache folder on the device's shared storage. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.valvotia.astrofullalbum/cache/audio").getAbsolutePath();
    }

    /** A path in the download folder for uri: its file name after a hash of the whole URI. */
    String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-" + name).getAbsolutePath();
    }

    /** Writes the items to a cache file. */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The fields are written in the order that read expects, and writeUTF needs non-null
        // strings.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
        // Flushes without closing the stream, which belongs to the caller.
        out.flush();
    }

    /** Reads the items of a cache file written by write. */
    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A count of 0 or less reads no items. Items that are read are added to the map, or
        // overwrite the fields of items already in it.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = item(in.readUTF());
            // valueOf throws an unchecked exception for a state name that the enum does not have,
            // so it is not caught as an IOException.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
        }
    }
}
