package com.valvotia.astrofullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent on one worker thread, one at a time, while onStartCommand runs on the main
 * thread. That is why cancel is caught there and why the fields shared by both threads are
 * volatile. Status is kept in memory and also persisted, so other components can query it through
 * readStatus without binding to the service.
 */
public class Audio489896_PlaylistManager extends IntentService {
    // Flag to remember whether user cancelled the current operation.
    private volatile boolean cancelled;
    // Broadcaster.
    private LocalBroadcastManager broadcaster;

    // Current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current playlist, prepared by background thread and accessed by anyone.
    private static Playlist currentPlaylist;

    // Loads and saves playlist files.
    private volatile Playlist.PlaylistLoader loader;

    // Expands the playlist with track info taken from resource arrays.
    private volatile Playlist.PlaylistBuilder expander;

    /** Action for loading a specified playlist.
     *  Only PlaylistManager should use this.
     */
    static private final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /** Action for saving the current playlist to a file.
     */
    static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /** Action for expanding the current playlist with the track info
     *  found in the given resource arrays.
     */
    static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /** Action for cancelling immediately the entire operation.
     */
    static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";


    // Extras.
    /** Filename intent extra.
     */
    static final String EXTRA_FILENAME =
            "com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME";
    /** Maximum age of cached playlist, in milliseconds.
     */
    static private final String EXTRA_MAX_AGE_MILLISECS =
            "com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Playlist ID intent extra.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.valvotia.astrofullalbum.PlaylistManager.extra.PLAYLIST_ID";
    /** Resource ID for the file names array to be used when expanding a
     *  playlist.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID";
    /** Resource ID for the track titles array to be used when expanding a
     *  playlist.
     */
    static final String EXTRA_TITLES_RES_ID =
            "com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID";
    /** Resource ID for the track descriptions array to be used when expanding a
     *  playlist.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Resource ID for the tracks types array to be used when expanding a
     *  playlist.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Flag to be set after expansion is over, causing the current playlist to
     *  be saved if expansion is successful.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Preferences file for storing the current playlist status.
     */
    static final String PREFERENCES_FILE =
            "com.valvotia.astrofullalbum.Audio489896.PlaylistManager";
    /** Preferences key for the status value.
     */
    static final String PREFERENCE_STATUS =
            "STATUS";

    // Broadcast actions and extras.
    /** Intent action for notifying that a playlist has been loaded,
     *  and can therefore be accessed by calling getCurrentPlaylist().
     */
    static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** Intent action for notifying that the current playlist has not been
     *  loaded.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Intent action for notifying that the current playlist has been
     *  expanded, and can therefore be accessed by calling
     *  getCurrentPlaylist().
     */
    static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Intent action for notifying that a playlist has been saved.
     */
    static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** Intent action for notifying that there has been an error, the
     *  cause of which can be examined through the EXTRA_STATUS extra.
     */
    static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    /** Intent status extra for those actions.
     *  For possible values, see PlaylistStatus.
     */
    static final String EXTRA_STATUS =
            "com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS";

    /** Prefix for action strings used by this and other classes.
     * @return Prefix.
     */
    static public String getActionPrefix() {
        // Every action and broadcast name is built from this prefix, so changing it renames them
        // all and receivers using the old names stop matching. The extra keys and the preferences
        // file use their own literal strings instead.
        return "com.valvotia.astrofullalbum.Audio489896.PlaylistManager.";
    }

    /** Sets the current playlist. Set it to null when it's not needed
     *  anymore.
     *  @param playlist Playlist to pass to another caller.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // The field is static, so the playlist outlives the service instance and is shared across
        // the process. Passing null releases it.
        currentPlaylist = playlist;
    }

    /** Creates the intent for requesting the load of the specified
     *  playlist.
     *  @param context Current context.
     *  @param filename File to load from, optionally containing full path.
     *                  If null or empty, no loading will take place.
     *  @return Intent to be used for requesting the playlist load.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename
    ) {
        // An explicit intent, so only this service receives ACTION_LOAD.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                    Audio489896_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so these intents accept
        // any cached file whatever its timestamp. Without this extra, onHandleIntent falls back to
        // one day: 86400000 ms = 24 × 60 × 60 × 1000.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Creates the service.
     */
    public Audio489896_PlaylistManager() {
        super("Audio489896_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this process. Receivers must register through
        // LocalBroadcastManager, not through a Context, to see them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Interrupt any processing, if running.
        if (status != PlaylistStatus.SAVING) {
            // Do not interrupt saving.
            if (loader != null) {
                // Setting the state directly is enough; loadPlaylist checks isCancelled() after
                // load() and then returns null.
                if (loader.isStarted() || loader.isRunning()) {
                    // Flag the loader as cancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        // Call superclass.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            // Check for particular actions.
            if (ACTION_LOAD.equals(action)) {
                // Flag this operation as being loading.
                writeStatus(PlaylistStatus.LOADING);
                // Get filename.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Get maximum cache age, one day by default.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    // Attempt to load playlist.
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Decide whether to broadcast resulting status.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        // Flag this operation as being cancelled.
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation is checked before the result, so a playlist that finished
                        // loading after a cancel request is discarded and reported as
                        // CANCELLED_LOADING.
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        // Put action.
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        // Add other details to the intent.
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save for later retrieval.
                        currentPlaylist = loadedPlaylist;
                        // Also put playlist info on intent, so other processes can react.
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        // currentPlaylist is assigned before this send, so receivers calling
                        // getCurrentPlaylist() get the new playlist. Only its id travels in the
                        // intent.
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        // Playlist is not loaded.
                        Intent notLoadedIntent = new Intent();
                        // Put action.
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        // Add other details to the intent.
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds whatever loadPlaylist last wrote: STALE, NOT_FOUND or
                        // ERROR_LOADING, or FRESH if getPlaylist returned null. Receivers can use
                        // it to tell a stale cache from a missing file.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        // Broadcast that it is not loaded.
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Null or empty filename.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcastError leaves out the filename extra when filename is null.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Flag this operation as being expansion.
                writeStatus(PlaylistStatus.EXPANDING);
                // Get current playlist.
                Playlist currentPlaylist = Audio489896_PlaylistManager.currentPlaylist;
                // Declared outside the null check so the error broadcasts below can send it. It
                // stays null when there is no current playlist, and then no playlist id extra is
                // sent.
                String playlistId = null;
                // Use expander to expand current playlist.
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    // Get original playlist ID.
                    playlistId = currentPlaylist.id;
                    // Get parameters.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    // A missing resource id extra defaults to 0. getStringArray(0) then throws
                    // Resources.NotFoundException, which is not caught here.
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename that is not empty. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // onStartCommand sets this flag on the main thread. Checking it here keeps a
                    // new expansion from starting after a cancel request.
                    if (cancelled) {
                        // Expansion already interrupted, don't execute it.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // Prepare expander.
                        Resources resources = getResources();
                        // Only expand if there are resources.
                        if (resources != null) {
                            // Prepare expander, using playlist ID.
                            expander = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id,
                                    currentPlaylist.title);
                            // Expansion is only possible if there is an expander.
                            if (expander != null) {
                                // Get string arrays from resources.
                                String[] filenameArray = resources.getStringArray(filesResId);
                                String[] titleArray = resources.getStringArray(titlesResId);
                                String[] descriptionArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                                // Set playlist attributes.
                                expander.creator = currentPlaylist.creator;
                                // Only the id and title go through the constructor, so the other
                                // playlist-level attributes are copied by hand to carry them over.
                                expander.info = currentPlaylist.info;
                                expander.annotation = currentPlaylist.annotation;
                                expander.image = currentPlaylist.image;
                                // Now use expander.
                                expandedPlaylist = expander.addTracks(
                                        filenameArray, titleArray,
                                        descriptionArray, trackTypeArray).build();
                            }
                        }
                    }
                    // Now that the expansion is over, let's check whether it was
                    // cancelled.
                    if ((expander != null) && expander.isCancelled()) {
                        // Yes, it has been cancelled.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Cancellation takes priority over a result: a playlist built while a
                        // cancel was arriving is dropped.
                        broadcastError(null, playlistId);
                    } else {
                        boolean expansionSuccessful = (expandedPlaylist != null);
                        if (expansionSuccessful) {
                            // Set status.
                            writeStatus(PlaylistStatus.EXPANDED);
                            // Let AudioService know about the expansion.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Now broadcast.
                            if (expandedPlaylist != null) {
                                // As with loading, the static playlist is replaced before the
                                // broadcast is sent.
                                Intent expandedIntent = new Intent();
                                // Put action.
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                // Add other details to the intent.
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save for later retrieval.
                                Audio489896_PlaylistManager.currentPlaylist = expandedPlaylist;
                                // Also put playlist info on intent, so other processes can react.
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                // Broadcast end of operation.
                                broadcaster.sendBroadcast(expandedIntent);
                            }
                            // Check whether it is to save immediately after this.
                            if (saveAfterExpanding) {
                                // Runs on this same worker thread after the expanded broadcast, so
                                // receivers see EXPANDED before SAVING and then SAVED.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // Something failed during expansion.
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Broadcast error.
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Current playlist is null.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    // playlistId is still null here, so the error carries only the status.
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Flag this operation as being saving.
                writeStatus(PlaylistStatus.SAVING);
                // Get current playlist.
                final Playlist playlist = Audio489896_PlaylistManager.currentPlaylist;
                // Get filename.
                final String filename = intent.getStringExtra(
                        Audio489896_PlaylistManager.EXTRA_FILENAME);
                // savePlaylist itself handles a null playlist or a null or empty filename by
                // broadcasting ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Currently doing nothing! Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while
     * onHandleIntent is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for cancel intent, that *must* be given immediate execution.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Remember that it has been cancelled, so onHandleIntent can react.
            cancelled = true;
            if (loader != null) {
                // Flag the loader as cancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Kill service and return immediately.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it. stopSelf() leads to
        // onDestroy, which cancels the loader and expander again.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Loads a playlist from a file.
     *  @param filename File name, optionally containing full path.
     *  @param maxAge Maximum age for cache to stay out of date, in
     *                milliseconds. A value of zero or less means never
     *                reload.
     *  @return The loaded playlist, or null if not successful.
     */
    private Playlist loadPlaylist(
            final String filename,
            final long maxAge
    ) {
        // Returns null for a cancel, a failure, a stale cache, a missing file or an I/O error.
        // Callers tell these apart through status.
        Playlist loadedPlaylist = null;
        // Loading is not started yet.
        loader = new Playlist.PlaylistLoader();
        // The loader is stored in the field before load starts, so onStartCommand and onDestroy
        // can flag it cancelled while it runs.
        if (loader != null) {
            // FileNotFoundException extends IOException, so its catch must stay before the
            // IOException one or the code will not compile.
            try {
                // Get current time for checking cache age.
                final long now = System.currentTimeMillis();
                // Load.
                loader.load(this, filename);
                // load() can return normally after a cancel or a failure, so both flags are
                // checked instead of relying on exceptions.
                boolean canceled = (loader != null) && loader.isCancelled();
                boolean failed = (loader != null) && loader.hasFailed();
                if (canceled || (loader == null) || failed) {
                    // Cancelled or failed, nothing to return.
                    if (failed) {
                        // Set status to fail, as for a read error.
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check age of cache.
                    final long cacheAgeMillisecs = now - loader.timestamp;
                    // With maxAge 86400000 and a file stamped 90000000 ms before now, the age
                    // exceeds maxAge and the cache is STALE. A negative age, meaning a timestamp
                    // in the future, also counts as stale. A maxAge of zero or less skips the
                    // check entirely.
                    if ((maxAge > 0) && ((cacheAgeMillisecs < 0)
                            || (cacheAgeMillisecs > maxAge))) {
                        // Cache too old, meaning playlist has to be recreated.
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        // Now that the file has been loaded, process it.
                        loadedPlaylist = loader.getPlaylist(this);
                        // Flag this operation as having been successfully
                        // completed.
                        writeStatus(PlaylistStatus.FRESH);
                        // Pass the loaded playlist to AudioService.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This is an expected exception, if cache does not exist
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                // Set status to fail.
                writeStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return loadedPlaylist;
    }

    /** Saves a playlist in a file.
     *  @param toSave Playlist to save.
     *  @param filename File name, optionally containing full path.
     *                  If null or empty, an error is broadcast.
     */
    private void savePlaylist(
            final Playlist toSave,
            final String filename
    ) {
        if (toSave == null) {
            // Null playlist.
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else if ((filename == null) || "".equals(filename)) {
            // Null or empty filename.
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Now save current playlist, passed to loader.
            writeStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later onDestroy sees this loader. onDestroy does not flag
            // it while status is SAVING.
            loader = new Playlist.PlaylistLoader(toSave);
            if (loader != null) {
                try {
                    // SAVED is written and broadcast only if save returns without an exception.
                    loader.save(this, filename);
                    // Set status.
                    writeStatus(PlaylistStatus.SAVED);
                    // Broadcast notification.
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    // Add other details to the intent.
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // Notify error.
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /** Writes the current status.
     *  @param status The status to set.
     */
    private void writeStatus(final PlaylistStatus status) {
        // The in-memory status is set first. broadcastError reads this field, so writeStatus must
        // come before each broadcastError call.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Prefs present.
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREFERENCE_STATUS, status.name());
                // commit() writes synchronously, so the status is on disk before the broadcast
                // that follows. apply() does not give that guarantee.
                prefsEdit.commit();
            }
        }
    }

    /** Reads the current status.
     *  @param context Current context.
     *  @return Status read from shared preferences, or
     *          PlaylistStatus.UNKNOWN if it can't be read from shared 
     *          preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Prefs present.
            // Get status as string.
            if (prefs.contains(PREFERENCE_STATUS)) {
                final String statusName = prefs.getString(PREFERENCE_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant, for example after a constant is renamed.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /** Broadcasts that there has been an error.
     *  @param filename File name parameter. It can be null.
     *  @param playlistId Playlist ID parameter. It can be null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        // Put action.
        intent.setAction(
                Audio489896_PlaylistManager.ACTION_ERROR);
        // Add other details to the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it is at send time, so callers set it before calling.
        intent.putExtra(Audio489896_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio489896_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio489896_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast the error.
        broadcaster.sendBroadcast(intent);
    }

    /** Gets the current playlist.
     *  @return The current playlist, if already loaded, or null otherwise.
     */
    static Playlist getCurrentPlaylist() {
        // Returns the object shared across the process until a load or an expansion replaces it,
        // or setCurrentPlaylist(null) clears it.
        return currentPlaylist;
    }

    /** Returns whether playlist is currently expanding.
     *  @param context Current context.
     *  @return Whether it is expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        boolean expanding = false;
        // Status must be expanding.
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            // It is expanding.
            expanding = true;
        }
        // Reads the persisted value, so it works from any component even when the service is not
        // running. A LOADING, SAVING or EXPANDING value remains if the process died during that
        // operation.
        return expanding;
    }

    /** Returns whether playlist is still loading or expanding.
     *  @param context Current context.
     *  @return Whether it is either loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean busy = false;
        // Status must be either loading or expanding.
        switch (readStatus(context)) {
            case EXPANDING:
            case LOADING:
                // It is either loading or expanding.
                busy = true;
                break;
        }
        return busy;
    }

    /** Returns whether playlist is still saving or expanding.
     *  @param context Current context.
     *  @return Whether it is either saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean busy = false;
        // Status must be either saving or expanding.
        switch (readStatus(context)) {
            case EXPANDING:
            case SAVING:
                // It is either saving or expanding.
                busy = true;
                break;
        }
        return busy;
    }
}
