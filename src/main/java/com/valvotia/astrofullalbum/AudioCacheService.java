package com.valvotia.astrofullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service responsible for coordinating all audio cache sub-services.
 *
 * This service manages:
 * - Loading/saving per-file caches (AudioCacheLoader, AudioCacheSaver)
 * - Prefetching caches for playlist files (AudioCacheLoader with MERGE_AND_DELETE)
 * - Downloading files to cache (FileDownloader, AudioCacheUpdater)
 * - Deleting cached files (FileDeleteTask)
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // =============================================================================================
    // STATE VARIABLES
    // =============================================================================================

    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Broadcast receivers for background tasks
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of downloads holding the foreground notification. The receivers clamp it at zero.
     */
    private int activeDownloads;
    /**
     * Name of the cache file being saved, or "" when none. startSaver uses it to reject a second
     * save of the same file.
     */
    private String savingFile;
    /**
     * Name of the cache file being loaded, or "" when none. startLoader uses it to reject a second
     * load of the same file.
     */
    private String loadingFile;

    /** Filename of the currently active cache. */
    private String currentFile = "";

    /** Playlist file queued to load after the current save completes. */
    private String queuedFile = "";

    /**
     * Wall-clock times compared by hasChanged(). Both stay 0 until first set.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the running save started. Its SAVED broadcast makes this lastSaveTime. */
    private long saveStartTime;

    /**
     * Optional listener notified of cache status changes.
     */
    private StatusListener externalListener;

    /**
     * Filenames (URIs) of downloads currently in progress or queued.
     * Prevents duplicate download requests for the same file.
     */
    private Set<String> pendingDownloads;

    /**
     * Callback to notify listeners when a file is deleted from device storage.
     * Called on success (notifyDeleted) or failure (notifyFileError).
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String path, boolean status) {
            if (status) {
                notifyDeleted(uri, path);
            }
            else {
                notifyFileError(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /** The active cache map for the currently playing directory */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Internal status listener that broadcasts status changes and
     * notifies the external listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            // Every status change marks the cache as changed, so the next saveCurrent() writes it.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.valvotia.astrofullalbum.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.valvotia.astrofullalbum.extra.STATUS", status.name());
            intent.putExtra("com.valvotia.astrofullalbum.extra.FILE", uri);
            broadcaster.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    // =============================================================================================
    // CACHE INSTANCE MANAGEMENT HELPERS
    // =============================================================================================

    /** Stores or removes a cache map by its associated filename. */
    public static void putCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored. ConcurrentHashMap rejects null values, so a null cache
        // removes the entry instead. The table is static, so its maps outlive any single service
        // instance.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /** Retrieves the cache map associated with the given filename, or null if not found. */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap ret = null;
        // Returns null for an empty name, before any putCache, or when nothing is stored under the
        // name.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                ret = cacheMaps.get(filename);
            }
        }
        return ret;
    }

    /** Saves the current cache to disk if it has changed since the last save. */
    private void saveCurrent() {
        if (hasChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /** Persists a "cache file not found" flag for the given filename. */
    private static void markNotFound(Context context, String filename) {
        // The flag is stored as "notfound_" plus the filename in the "AudioCacheService"
        // preferences. Nothing in this class clears it.
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE
            );
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /** Launches an AudioCacheSaver service in the foreground for the given filename. */
    private void startSaver(String filename, AudioCacheMap cache) {
        // Only one save per filename runs at a time. savingFile is cleared by the saver's SAVED,
        // CANCELLED or ERROR broadcast for the same name, or in onCreate and onDestroy.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Keep this cache in memory
            putCache(filename, cache);

            // Start saver
            intent.putExtra("com.valvotia.astrofullalbum.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // On Android O and later this is required for a service started while the app may be
            // in the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the cache for the given filename active, attaching listeners.
     * If no cache is in memory a new one is created and loaded from disk;
     * either way the previous active cache is optionally merged into it.
     */
    private void switchCache(String filename, boolean addToList) {
        // A map found in the table is reused. Otherwise a new map (holding the active map's items
        // when addToList is set) becomes active at once and is filled when the loader's LOADED
        // broadcast for this name calls switchCache again.
        AudioCacheMap playlistCache = getCache(filename);

        if (playlistCache == null) {
            // No cache - create new one
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(deleteListener);
            if (addToList && previous != null) {
                cache.merge(previous);
            }
            cache.statusListener = statusListener;
            putCache(filename, cache);

            // Load the cache file from disk
            startLoader(filename);
        }
        else {
            // Found old cache - use it
            playlistCache.deleteListener = deleteListener;
            playlistCache.statusListener = statusListener;

            // Add active cache names
            if (addToList && cache != null && playlistCache != cache) {
                playlistCache.merge(cache);
            }

            // Make this cache active
            cache = playlistCache;
        }

        // Save current file
        currentFile = filename;
    }

    /** Returns true if the cache has been modified since the last save. */
    private boolean hasChanged() {
        // Both times start at 0, so nothing counts as changed until the first status change. For
        // example, a change at 1000 ms and a save recorded at 1200 ms give false until the next
        // change.
        return lastChangeTime > lastSaveTime;
    }

    // =============================================================================================
    // PRIVATE METHODS - Operations
    // =============================================================================================

    /** Returns the download progress notification builder, creating it on first use. */
    private NotificationCompat.Builder getNotification() {
        if (notificationBuilder == null) {
            // The builder is created once and reused, so progress updates only change its text and
            // bar. setOnlyAlertOnce keeps those updates silent.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /** Saves the current in-memory cache to disk for the given filename. */
    private void saveFile(String filename) {
        // Always save to file
        startSaver(filename, cache);
    }

    /** Adds a URI to the set of pending (in-progress or queued) downloads. */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /** Broadcasts a generic error intent with an empty file path. */
    final void notifyError() {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.valvotia.astrofullalbum.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.valvotia.astrofullalbum.extra.FILE", "");
        broadcaster.sendBroadcast(resultIntent);
    }

    /** Kicks off AudioCacheLoader to load the cache file from disk. */
    final void startLoader(String filename) {
        // A load already running for the same name is not started twice. loadingFile is cleared by
        // the loader receiver.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valvotia.astrofullalbum.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            // Reset queued file
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    // =============================================================================================
    // PUBLIC API - Cache Status
    // =============================================================================================

    /** Sets the cache item status for the given URI. */
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /** Sets the cache item download progress for the given URI. */
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /** Sets the pinned flag for the given URI. */
    public final void setPinned(String uri, boolean pinned) {
        if (cache != null) {
            cache.setPinned(uri, pinned);
        }
    }

    /** Returns true if the given URI is tracked in the current cache map. */
    public final boolean isTracked(String uri) {
        boolean ret = false;
        if (cache != null) {
            ret = cache.isTracked(uri);
        }
        return ret;
    }

    /** Returns true if the given URI is marked as cached in the current cache map. */
    public final boolean isCached(String uri) {
        boolean ret = false;
        if (cache != null) {
            ret = cache.isCached(uri);
        }
        return ret;
    }

    /** Returns the device storage path for the given URI, or an empty string if there is no active cache. */
    public final String getCachePath(String uri) {
        String ret = "";
        if (cache != null) {
            ret = cache.getPath(uri);
        }
        return ret;
    }

    /** Returns the cache item associated with the given URI, or an empty instance if there is no active cache. */
    public final CacheItem getItem(String uri) {
        CacheItem ret;
        if (cache != null) {
            ret = cache.getItem(uri);
        }
        else {
            ret = CacheItem.empty();
        }
        return ret;
    }

    // =============================================================================================
    // PUBLIC API - Load and Save
    // =============================================================================================

    /** Switches the active cache to the given playlist filename. */
    public final void select(String filename) {
        // filename must not be null. An empty name does nothing.
        if (filename.length() > 0) {
            // Save current playlist
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    // Nothing to do
                    return;
                }

                // With no current file, the active map (for example the temporary one from
                // onCreate) has no name to be saved under. Its items are merged into the selected
                // cache instead.
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // The outgoing map is kept under its name and written out before switching.
                // switchCache is then called without merging, so the two playlists stay separate.
                putCache(currentFile, cache);
                saveFile(currentFile);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Loads the given playlist cache in the background so that it is merged
     * with the active cache, unless it was marked as not found.
     */
    public final void prefetch(String filename) {
        // filename must not be null.
        if (filename.length() > 0) {
            // Check if the cache file was marked as not found
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences settings = getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
                );
                if (settings != null) {
                    notFound = settings.getBoolean(
                        "notfound_" + filename,
                        false
                    );
                }
            }
            // The loader starts only when no not-found flag is stored for filename and it is not
            // the active playlist. MERGE_AND_DELETE makes the LOADED handler merge and delete
            // instead of switching.
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.valvotia.astrofullalbum.extra.FILENAME", filename);
                intent.putExtra("com.valvotia.astrofullalbum.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // =============================================================================================
    // PUBLIC API - Downloads
    // =============================================================================================

    /** Delegates to startDownload with no overwrite, no autoplay, and no intent. */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Starts downloading the file from the given URI. Skips if already in
     * cache (unless overwrite is set). If autoplay is true and an autoPlayIntent is provided,
     * the intent is fired when download completes successfully.
     *
     * @param uri The source URI to download
     * @param overwrite If true, downloads even if the file is already cached
     * @param autoplay If true, fires autoPlayIntent when download completes
     * @param autoPlayIntent The PendingIntent to fire on download complete (may be null)
     * @return true if the download was started, is already pending or the file is already in cache
     */
    @Override
    public final boolean startDownload(String uri, boolean overwrite,
                                 boolean autoplay, PendingIntent autoPlayIntent) {
        boolean ret = false;

        // A URI that is already pending returns true without changing the counter or the
        // notification, so each URI gets one request.
        if (isPending(uri)) {
            ret = true;
        }
        else {
            // Show download progress
            Notification notification = getNotification().setContentText("").build();

            if (cache != null && uri != null && uri.length() > 0) {
                // Check if file is already stored locally
                if (!overwrite && cache.isCached(uri)) {
                    String path = cache.getPath(uri);
                    File file = new File(path);
                    // A cached entry counts only if its file still exists. Otherwise the code
                    // falls through and downloads the file again.
                    if (file.exists()) {
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.valvotia.astrofullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", uri);
                        intent.putExtra("com.valvotia.astrofullalbum.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(intent);
                        ret = true;
                    }
                }
                // This branch is also reached when the cached file is missing. If downloads are
                // not allowed, false is returned.
                if (!ret && CacheSettings.canDownload()) {
                    cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                    // Create cache directory
                    File dir = new File(cache.getDirectory());
                    dir.mkdirs();

                    // Generate device storage path
                    String path = cache.generatePath(uri);
                    // The path is stored in the map before the downloader starts, so getCachePath
                    // returns it while the download runs.
                    cache.setPath(uri, path);

                    // Download to cache directory in device storage
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    Intent cacheIntent = new Intent(this, FileDownloader.class);
                    cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", uri);
                    cacheIntent.putExtra(
                        "com.valvotia.astrofullalbum.extra.TO_PATH",
                        cache.getPath(uri)
                    );
                    cacheIntent.putExtra(
                        "com.valvotia.astrofullalbum.extra.ACCEPT_HEADER",
                        "audio/*"
                    );
                    // Hand off auto-play intent if set
                    cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", autoplay);
                    // The active playlist name travels with the download. FileDownloaderReceiver
                    // compares it with currentFile when events arrive.
                    cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
                    cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableHeaders = new ArrayList<String>();
                    unacceptableHeaders.add("text/html");
                    cacheIntent.putStringArrayListExtra(
                        "com.valvotia.astrofullalbum.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableHeaders
                    );
                    startService(cacheIntent);

                    // The entry is removed by the DOWNLOADED, CANCELLED or ERROR handlers of
                    // either receiver.
                    addPending(uri);
                    ret = true;
                }
            }
        }

        return ret;
    }

    /** Broadcasts that a single file was downloaded to device storage. */
    final void notifyDownloaded(String fromURI, String toPath) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.valvotia.astrofullalbum.AudioCache.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", fromURI);
        resultIntent.putExtra("com.valvotia.astrofullalbum.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(resultIntent);
    }

    /** Broadcasts that a single file was deleted from device storage. */
    final void notifyDeleted(String fromURI, String toPath) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.valvotia.astrofullalbum.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", fromURI);
        resultIntent.putExtra("com.valvotia.astrofullalbum.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(resultIntent);
    }

    /** Broadcasts an error for the given file with an error message. */
    final void notifyFileError(String file, String message) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.valvotia.astrofullalbum.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.valvotia.astrofullalbum.extra.ERROR_MESSAGE", message);
        resultIntent.putExtra("com.valvotia.astrofullalbum.extra.FILE", file);
        broadcaster.sendBroadcast(resultIntent);
    }

    /** Broadcasts that the cache file with the given name was loaded. */
    final void notifyLoaded(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.valvotia.astrofullalbum.AudioCache.broadcast.LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.valvotia.astrofullalbum.extra.FILENAME", filename);
        broadcaster.sendBroadcast(resultIntent);
    }

    /** Broadcasts that loading or saving the cache file with the given name was cancelled. */
    final void notifyCancelled(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.valvotia.astrofullalbum.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.valvotia.astrofullalbum.extra.FILENAME", filename);
        broadcaster.sendBroadcast(resultIntent);
    }

    /** Returns true if a download of the given URI is in progress or queued. */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @Override
    public final void cancelDownload(String uri) {
        // Check if file is queued
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cache.getState(uri);
            // Only queued or running downloads get a cancel request. The pending entry and counter
            // are released when the downloader's CANCELLED broadcast arrives.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // Ask the downloader to cancel
                Intent cacheIntent = new Intent(
                    "com.valvotia.astrofullalbum.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
                );
                cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", uri);
                cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.TIMESTAMP", System.currentTimeMillis());
                cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cacheIntent);
            }
        }
    }

    /** Deletes the file associated with the given URI from device storage. */
    public final boolean delete(final String uri) {
        boolean ret = false;

        // Deletion returns false while CacheSettings.canDownload() is false, which is the same
        // gate used for starting downloads.
        if (cache != null && uri != null && uri.length() > 0 && CacheSettings.canDownload()) {
            // Find item in cache
            if (cache.isCached(uri)) {
                final String path = cache.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // This runs after the background delete. The item stays
                                    // tracked but is unpinned with status READY.
                                    cache.setPinned(uri, false);
                                    cache.setStatus(uri, CacheItem.CacheState.READY);
                                    notifyDeleted(uri, path);
                                }
                                else {
                                    notifyFileError(
                                        uri,
                                        getString(R.string.unable_to_delete_file, path)
                                    );
                                }
                            }
                        }).execute(path);
                    }
                    else {
                        // File no longer on disk; clean up state
                        cache.setPinned(uri, false);
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                // true means the item was cached, not that a file was removed. An empty path or a
                // missing file also give true, and a failed background delete is reported only by
                // broadcast.
                ret = true;
            }
        }

        return ret;
    }

    // =============================================================================================
    // PUBLIC LIFECYCLE OVERRIDES
    // =============================================================================================

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Create notification manager
        notificationManager = (NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE
        );

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel exists only from Android O. The id must match the one used by
            // getNotification(). Low importance with lights, vibration and badge off keeps
            // progress updates quiet.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create a temporary cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // The listener is attached here because statusListener is declared after the cache field
        // initializer.
        cache.statusListener = statusListener;

        /* Register downloader receiver */ {
            if (downloaderReceiver == null) {
                IntentFilter intentFilter = new IntentFilter(
                        "com.valvotia.astrofullalbum.FileDownloader.broadcast.DOWNLOADED");
                intentFilter.addAction("com.valvotia.astrofullalbum.FileDownloader.broadcast.DOWNLOADING");
                intentFilter.addAction("com.valvotia.astrofullalbum.FileDownloader.broadcast.PROGRESS");
                intentFilter.addAction("com.valvotia.astrofullalbum.FileDownloader.broadcast.CANCELLED");
                intentFilter.addAction("com.valvotia.astrofullalbum.FileDownloader.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderReceiver = new FileDownloaderReceiver();
                if (downloaderReceiver != null) {
                    broadcaster.registerReceiver(downloaderReceiver, intentFilter);
                }
            }
        }

        /* Register saver receiver */ {
            if (saverReceiver == null) {
                IntentFilter intentFilter = new IntentFilter(
                        "com.valvotia.astrofullalbum.AudioCacheSaver.broadcast.SAVED");
                intentFilter.addAction("com.valvotia.astrofullalbum.AudioCacheSaver.broadcast.CANCELLED");
                intentFilter.addAction("com.valvotia.astrofullalbum.AudioCacheSaver.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                saverReceiver = new AudioCacheSaverReceiver();
                if (saverReceiver != null) {
                    broadcaster.registerReceiver(saverReceiver, intentFilter);
                    // savingFile is cleared on registration so startSaver's duplicate check starts
                    // with no save in progress.
                    savingFile = "";
                }
            }
        }

        /* Register save-file-loader receiver */ {
            if (loaderReceiver == null) {
                IntentFilter intentFilter = new IntentFilter(
                        "com.valvotia.astrofullalbum.AudioCacheLoader.broadcast.LOADED");
                intentFilter.addAction("com.valvotia.astrofullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                intentFilter.addAction("com.valvotia.astrofullalbum.AudioCacheLoader.broadcast.CANCELLED");
                intentFilter.addAction("com.valvotia.astrofullalbum.AudioCacheLoader.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                loaderReceiver = new AudioCacheLoaderReceiver();
                if (loaderReceiver != null) {
                    broadcaster.registerReceiver(loaderReceiver, intentFilter);
                    loadingFile = "";
                }
            }
        }

        /* Register audio cache updater receiver */ {
            if (updaterReceiver == null) {
                IntentFilter intentFilter = new IntentFilter(
                        "com.valvotia.astrofullalbum.AudioCacheUpdater.broadcast.SAVED");
                intentFilter.addAction("com.valvotia.astrofullalbum.AudioCacheUpdater.broadcast.CANCELLED");
                intentFilter.addAction("com.valvotia.astrofullalbum.AudioCacheUpdater.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                updaterReceiver = new AudioCacheUpdaterReceiver();
                if (updaterReceiver != null) {
                    broadcaster.registerReceiver(updaterReceiver, intentFilter);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister local downloader receiver
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister cache saver receiver
        if (saverReceiver != null) {
            // Receivers are unregistered and savingFile is cleared before saveCurrent() runs. That
            // way the final save is not blocked by startSaver's duplicate check, and its SAVED
            // broadcast no longer reaches this instance.
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        // Unregister cache loader receiver
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // Unregister cache updater receiver
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        // Remove listeners
        if (cache != null) {
            // The map can outlive the service in the static table, so its listeners are detached
            // to stop it calling back into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must not be null. With START_NOT_STICKY, the system does not
        // restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.valvotia.astrofullalbum.AudioCache.action.START")) {
            // Start
        } else  if (action.equals("com.valvotia.astrofullalbum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.valvotia.astrofullalbum.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty,
            // startSaver does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                // Fall back to the current file
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED, the save is skipped unless a status change came after the last
            // recorded save.
            boolean checkChange = intent.getBooleanExtra(
                "com.valvotia.astrofullalbum.extra.ONLY_IF_CHANGED",
                false
            );

            // Only save if we should
            if (!checkChange || hasChanged()) {
                saveFile(filename);
            }
        } else  if (action.equals("com.valvotia.astrofullalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valvotia.astrofullalbum.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                // Fall back to the current file
                filename = currentFile;
            }
            startLoader(filename);
        }
        else if (action.equals("com.valvotia.astrofullalbum.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.valvotia.astrofullalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.valvotia.astrofullalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.valvotia.astrofullalbum.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY_INTENT");

            // Start the download
            startDownload(fromURI, overwrite, autoplay, autoPlayIntent);
        }
        else if (action.equals("com.valvotia.astrofullalbum.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.valvotia.astrofullalbum.extra.FROM_URI");
            delete(fromURI);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    // =============================================================================================
    // INNER CLASSES - Receivers
    // =============================================================================================

    /**
     * Receives broadcasts from AudioCacheUpdater service and forwards them.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valvotia.astrofullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.valvotia.astrofullalbum.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.valvotia.astrofullalbum.extra.PATH");

                    // Autoplay intent
                    boolean autoplay = intent.getBooleanExtra(
                        "com.valvotia.astrofullalbum.extra.AUTOPLAY",
                        false
                    );

                    // Fire the autoplay intent if requested
                    if (autoplay) {
                        // Obtain intent
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(
                            "com.valvotia.astrofullalbum.extra.AUTOPLAY_INTENT"
                        );
                        if (autoPlayIntent != null) {
                            // Play the file
                            try {
                                // A CanceledException means the intent's target is gone. The
                                // download still counts as finished below.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                                // Ignore exception
                            }
                        }
                    }

                    // Only a URI still in pendingDownloads releases a download slot. Otherwise
                    // just the DOWNLOADED broadcast is sent.
                    if (isPending(uri)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            // The set is dropped when it becomes empty, so isPending and
                            // addPending both have to handle a null set.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Send notification
                        notifyDownloaded(uri, path);

                        // Decrement count
                        activeDownloads--;
                        // The count is clamped at zero. When the last download ends, the cache is
                        // saved if it changed and the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(uri, path);
                    }
                }
            }
            else if ("com.valvotia.astrofullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.valvotia.astrofullalbum.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.valvotia.astrofullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.valvotia.astrofullalbum.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from FileDownloader service and forwards them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String downloadFile = intent.getStringExtra("com.valvotia.astrofullalbum.extra.AUDIO_CACHE_FILENAME");
            // This is evaluated when the event arrives. If the playlist was switched after the
            // download started, the event is handled only when the URI is also tracked in the
            // active map.
            boolean isDownloadingCurrentCache = downloadFile != null && downloadFile.equals(currentFile);

            if ("com.valvotia.astrofullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(
                    "com.valvotia.astrofullalbum.extra.FROM_URI"
                );
                if (uri != null && uri.length() > 0) {
                    // Events are handled for the active playlist's downloads or for any URI
                    // tracked in the active map.
                    if (isDownloadingCurrentCache || cache.isTracked(uri)) {
                        String path = intent.getStringExtra(
                            "com.valvotia.astrofullalbum.extra.TO_PATH"
                        );
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addPending(uri);

                        // Broadcast status change
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.valvotia.astrofullalbum.AudioCache.broadcast.DOWNLOADING");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", uri);
                        resultIntent.putExtra("com.valvotia.astrofullalbum.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                }
            }

            if ("com.valvotia.astrofullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(
                    "com.valvotia.astrofullalbum.extra.FROM_URI"
                );
                if (uri != null && uri.length() > 0) {
                    if (isDownloadingCurrentCache || cache.isTracked(uri)) {
                        String path = intent.getStringExtra(
                            "com.valvotia.astrofullalbum.extra.TO_PATH"
                        );

                        // Update cache item
                        cache.setPinned(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay intent
                        boolean autoplay = intent.getBooleanExtra(
                                "com.valvotia.astrofullalbum.extra.AUTOPLAY",
                                false
                        );

                        // Fire the autoplay intent if requested
                        if (autoplay) {
                            // Obtain intent
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                    "com.valvotia.astrofullalbum.extra.AUTOPLAY_INTENT"
                            );
                            if (autoPlayIntent != null) {
                                // Play the file
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                    // Ignore exception
                                }
                            }
                        }

                        // Check if file was in pending list
                        boolean pendingFile = false;
                        // This must be computed before the URI is removed from pendingDownloads
                        // below, because isPending would return false afterwards.
                        if (isDownloadingCurrentCache || isPending(uri)) {
                            pendingFile = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Post update if downloading current cache
                        notifyDownloaded(uri, path);
                        if (pendingFile) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // Allow AudioCacheUpdater to do this
                    if (!isDownloadingCurrentCache) {
                        String path = intent.getStringExtra(
                            "com.valvotia.astrofullalbum.extra.TO_PATH"
                        );
                        if (downloadFile != null && !downloadFile.isEmpty()
                            && uri != null && !uri.isEmpty()
                            && path != null && !path.isEmpty()) {
                            // Cache only
                            Intent cacheIntent = new Intent(
                                "com.valvotia.astrofullalbum.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied. This lets AudioCacheUpdaterReceiver fire the autoplay
                                // intent after the update.
                                cacheIntent.putExtras(intent.getExtras());
                            }
                            cacheIntent.putExtra(
                                "com.valvotia.astrofullalbum.extra.AUDIO_CACHE_FILENAME",
                                downloadFile
                            );
                            cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.KEY", uri);
                            cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                cacheIntent
                            );
                        }
                    }
                }
            }

            else if ("com.valvotia.astrofullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(
                    "com.valvotia.astrofullalbum.extra.FROM_URI"
                );
                if (uri != null && uri.length() > 0) {
                    if (isDownloadingCurrentCache || cache.isTracked(uri)) {
                        long progress = intent.getLongExtra(
                            "com.valvotia.astrofullalbum.extra.PROGRESS_BYTES",
                            0
                        );
                        long total = intent.getLongExtra(
                            "com.valvotia.astrofullalbum.extra.TOTAL_BYTES",
                            0
                        );

                        // Update notification
                        String path = intent.getStringExtra(
                            "com.valvotia.astrofullalbum.extra.TO_PATH"
                        );
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            // Only the last path segment is kept for the notification text, e.g.
                            // "/sdcard/cache/track01.mp3" becomes "track01.mp3". A backslash is
                            // tried only when there is no '/', and a path with neither separator
                            // is shown whole.
                            int sep = filename.lastIndexOf('/');
                            if (sep < 0) {
                                sep = filename.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                filename = filename.substring(sep + 1);
                            }
                        }

                        NotificationCompat.Builder builder = getNotification();
                        builder.setContentText(filename);
                        // Both byte counts are cast to int, so they are assumed to fit below
                        // Integer.MAX_VALUE.
                        builder.setProgress((int)total, (int)progress, false);
                        Notification notification = builder.build();
                        notificationManager.notify(
                            R.id.audio_download_notification,
                            notification
                        );
                    }
                }
            }
            else if ("com.valvotia.astrofullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(
                    "com.valvotia.astrofullalbum.extra.FROM_URI"
                );
                if (uri != null && uri.length() > 0) {
                    if (isDownloadingCurrentCache || cache.isTracked(uri)) {
                        // Update cache map
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);


                        // Release the download
                        if (isDownloadingCurrentCache || isPending(uri)) {
                            // Remove from pending list
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Decrement count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            else if ("com.valvotia.astrofullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(
                    "com.valvotia.astrofullalbum.extra.FROM_URI"
                );
                if (uri != null && uri.length() > 0) {
                    if (isDownloadingCurrentCache || cache.isTracked(uri)) {
                        // Update cache map
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra(
                            "com.valvotia.astrofullalbum.extra.ERROR_MESSAGE"
                        );
                        // The downloader's ERROR_MESSAGE is forwarded with the URI under FILE.
                        // Without one, a generic error with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            // Report file error
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(
                                "com.valvotia.astrofullalbum.AudioCache.broadcast.ERROR"
                            );
                            resultIntent.addCategory(
                                Intent.CATEGORY_DEFAULT
                            );
                            resultIntent.putExtra("com.valvotia.astrofullalbum.extra.ERROR_MESSAGE", message);
                            resultIntent.putExtra("com.valvotia.astrofullalbum.extra.FILE", uri);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        else {
                            // Report unknown error
                            notifyError();
                        }

                        // Release the download
                        if (isDownloadingCurrentCache || isPending(uri)) {
                            // Remove from pending list
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Decrement count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheLoader service and forwards them.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valvotia.astrofullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.valvotia.astrofullalbum.extra.FILENAME"
                );
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.valvotia.astrofullalbum.extra.MERGE_AND_DELETE",
                            false
                    );

                    if (mergeAndDelete) {
                        // A prefetch result for the playlist that is already active is ignored
                        // here. Because of the else-if below, it is not handled as a normal load
                        // either.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // Check if the loaded cache is in memory
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                // Set listeners
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;

                                // Merge the active cache into the loaded one
                                if (cache != AudioCacheService.this.cache
                                        && AudioCacheService.this.cache != null) {
                                    // Copy existing items
                                    cache.merge(AudioCacheService.this.cache);
                                }

                                // Select this cache
                                AudioCacheService.this.cache = cache;
                                // The merged map is stored under currentFile, not under the
                                // prefetched name, because it now stands for the active playlist.
                                // The prefetched name is removed from the table a few lines below.
                                putCache(currentFile, AudioCacheService.this.cache);

                                // Delete the loaded cache file
                                File file = AudioCacheService.this.getFileStreamPath(
                                    filename
                                );
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                                // Ignore
                                            }
                                        }
                                    ).execute(path);
                                }

                                // Mark the cache file as gone
                                markNotFound(AudioCacheService.this, filename);

                                // Remove this cache
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Update state
                                lastChangeTime = System.currentTimeMillis();

                                // Notify done loading
                                notifyLoaded(filename);
                            }
                        }

                    } else if (filename.equals(currentFile)) {
                        // switchCache finds the map stored for this name and merges the previously
                        // active map into it only if the two differ.
                        switchCache(filename, true);

                        // Reset merge cache filename
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        // Update state
                        lastChangeTime = System.currentTimeMillis();

                        // Notify done loading
                        notifyLoaded(filename);

                        // Reset name
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // A load for a playlist that is no longer active only releases its name
                        loadingFile = "";
                    }
                }
            }
            else if ("com.valvotia.astrofullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.valvotia.astrofullalbum.extra.FILENAME"
                );
                // A broadcast for any name other than loadingFile is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    notifyCancelled(filename);

                    // Reset filename
                    loadingFile = "";
                }
            }
            else if ("com.valvotia.astrofullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.valvotia.astrofullalbum.extra.FILENAME"
                );
                // Prefetch requests only remember the missing file
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.valvotia.astrofullalbum.extra.MERGE_AND_DELETE",
                        false
                );
                // Only prefetch misses are remembered. A missing file for a normal load is
                // reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    // An error occurred
                    notifyError();

                    // Reset filename
                    loadingFile = "";
                }
            }
            else if ("com.valvotia.astrofullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.valvotia.astrofullalbum.extra.FILENAME"
                );
                // Errors of prefetch requests are not reported
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.valvotia.astrofullalbum.extra.MERGE_AND_DELETE",
                        false
                );
                // Prefetch errors are dropped. Other errors count only for the load tracked in
                // loadingFile.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    // An error occurred
                    notifyError();

                    // Reset filename
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheSaver service and forwards them.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valvotia.astrofullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.valvotia.astrofullalbum.extra.FILENAME"
                );
                // Recording the time the save started makes hasChanged() false until a status change
                // after it. A broadcast for another name is ignored.
                if (filename != null && filename.equals(savingFile)) {
                    // Record time of save
                    lastSaveTime = saveStartTime;

                    // Broadcast that the cache was saved
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.valvotia.astrofullalbum.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.valvotia.astrofullalbum.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(resultIntent);

                    // Reset filename
                    savingFile = "";

                    // Check for pending load
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // queuedFile waits for the save to end, whatever the outcome. The
                        // CANCELLED and ERROR branches hand it off the same way.
                        startLoader(queuedFile);

                        // Reset name
                        queuedFile = "";
                    }
                }
            }
            else if ("com.valvotia.astrofullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.valvotia.astrofullalbum.extra.FILENAME"
                );
                if (filename != null && filename.equals(savingFile)) {
                    // Notify cancelled
                    notifyCancelled(filename);

                    // Reset filename
                    savingFile = "";

                    // Check for pending load
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);

                        // Reset name
                        queuedFile = "";
                    }
                }
            }
            else if ("com.valvotia.astrofullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.valvotia.astrofullalbum.extra.FILENAME"
                );
                if (filename != null && filename.equals(savingFile)) {
                    // An error occurred
                    notifyError();

                    // Reset filename
                    savingFile = "";

                    // Check for pending load
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);

                        // Reset name
                        queuedFile = "";
                    }
                }
            }
        }
    }
}
