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
 * Audio489887_PlaylistManager is responsible for handling long-running
 * activity that manipulates Playlists.  It runs in a separate thread
 * to keep the UI unblocked.  Since it is an IntentService, it stops
 * itself after its queue is empty.
 * <p>
 * Playlists managed include:
 * <ol>
 * <li>A data file containing Playlist data that has been saved</li>
 * <li>A playlist expanded from array resources bundled with the
 * application (files, titles, descriptions and track types)</li>
 * </ol>
 * <p>
 * Intent actions are
 * <ul>
 * <li>load: load playlist into memory</li>
 * <li>expand: expand resources into memory</li>
 * <li>save: save from memory to file</li>
 * <li>cancel: cancel loading, saving or expanding</li>
 * </ul> Status is communicated
 * with Intent broadcast actions <ul>
 * <li>ERROR: errors or cancellation during loading, expanding, saving</li>
 * <li>PLAYLIST_LOADED: successfully loaded playlist into memory</li>
 * <li>PLAYLIST_NOT_LOADED: playlist was not loaded</li>
 * <li>PLAYLIST_EXPANDED: successfully expanded playlist into memory
 * (broadcast only after a successful expand action)</li>
 * <li>PLAYLIST_SAVED: successfully saved playlist to file (broadcasts
 * only after successful save action)</li></ul>
 */
public class Audio489887_PlaylistManager extends IntentService {

    /**
     * Broadcast action suffix for errors.
     */
    private static final String ERROR = "ERROR";

    /**
     * Action prefix for broadcast errors and messages.
     * See class description for broadcast Intent actions.
     */
    private static final String PLAYLIST_BROADCAST_PREFIX =
            "com.valvotia.astrofullalbum.Audio489887.PlaylistManager.broadcast.";

    /**
     * Action prefix for Intents.
     * See class description for manager Intent actions.
     */
    private static final String PLAYLIST_INTENT_PREFIX =
            "com.valvotia.astrofullalbum.Audio489887.PlaylistManager.";

    /**
     * Prefix for Intent extras.
     */
    private static final String PLAYLIST_EXTRA_PREFIX =
            "com.valvotia.astrofullalbum.PlaylistManager.";

    /**
     * Intent for current playlist name.
     */
    protected static final String FILENAME = PLAYLIST_EXTRA_PREFIX
            + "extra.FILENAME";

    /**
     * Status broadcast intent.
     */
    protected static final String STATUS = PLAYLIST_EXTRA_PREFIX
            + "extra.STATUS";

    /**
     * Playlist ID broadcast intent.
     */
    protected static final String PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX
            + "extra.PLAYLIST_ID";

    /**
     * If set on an "expand" Intent and if expanding succeeds, the expanded
     * playlist will be saved to file.
     */
    protected static final String SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ID of the files array used for expanding.
     */
    protected static final String FILES_RES_ID = PLAYLIST_EXTRA_PREFIX
            + "extra.FILES_RES_ID";

    /**
     * Resource ID of the titles array used for expanding.
     */
    protected static final String TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX
            + "extra.TITLES_RES_ID";

    /**
     * Resource ID of the descriptions array used for expanding.
     */
    protected static final String DESCRIPTIONS_RES_ID =
            PLAYLIST_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of the track types array used for expanding.
     */
    protected static final String TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";

    /**
     * Preferences name.
     */
    private static final String PREFS_NAME =
            "com.valvotia.astrofullalbum.Audio489887.PlaylistManager";

    /**
     * Preferences key for saved status.  The value is the name
     * of a PlaylistStatus enum.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * If set on a Playlist Intent, a Playlist will be loaded only
     * if it is not older than the given milliseconds.
     */
    protected static final String MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    /**
     * Indicates a Playlist load Intent.  Intent should include
     * FILENAME with the filename of the playlist file.
     * Current playlist will be broadcast if loading succeeds.
     */
    protected static final String ACTION_LOAD = PLAYLIST_INTENT_PREFIX
            + "action.LOAD";

    /**
     * Indicates a Playlist expand Intent.  Intent should include the
     * resource IDs of the array resources.
     */
    protected static final String ACTION_EXPAND = PLAYLIST_INTENT_PREFIX
            + "action.EXPAND";

    /**
     * Indicates a Playlist save Intent.  Intent should include
     * FILENAME with the filename to which the current playlist
     * will be saved.
     */
    protected static final String ACTION_SAVE = PLAYLIST_INTENT_PREFIX
            + "action.SAVE";

    /**
     * Indicates loading, saving, or expanding should be cancelled.
     */
    protected static final String ACTION_CANCEL = PLAYLIST_INTENT_PREFIX
            + "action.CANCEL";

    /**
     * Playlist broadcast event.
     * Indicates the playlist has been loaded into memory.
     */
    protected static final String PLAYLIST_LOADED =
            PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Playlist broadcast event.
     * Indicates the playlist was not loaded.
     */
    protected static final String PLAYLIST_NOT_LOADED =
            PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Playlist broadcast event.
     * Indicates the playlist has been expanded into memory.
     */
    protected static final String PLAYLIST_EXPANDED =
            PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Playlist broadcast event.
     * Indicates the playlist has been saved to file.
     */
    protected static final String PLAYLIST_SAVED =
            PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Manager status.  Should be updated via setStatus method.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * PlaylistLoader for loading or saving the current playlist.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * PlaylistBuilder for expanding playlist.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Whether a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * PlaylistManager broadcast manager.  Used for broadcasting
     * information about load, expand, and save actions.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Manager can perform only one command at a time, which is stored
     * in a queue.
     */
    public Audio489887_PlaylistManager() {
        // The name labels the worker thread; intents are handled one at a time on it, in arrival
        // order.
        super("Audio489887_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     * @param context the context in which the playlist is being loaded
     * (typically an activity)
     * @param filename name of playlist filename
     * @return {@link Intent} for querying PlaylistManager for a load
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename) {
        final Intent loadIntent = new Intent(
                ACTION_LOAD, null,
                context, Audio489887_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
        // loads. An intent without this extra gets one day (86400000 ms) in onHandleIntent.
        loadIntent.putExtra(
                MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist from a file.
     * @param filename name of the playlist file
     * @param maxAgeMillisecs maximum age of the playlist, or 0 for any age
     * @return loaded playlist, or null
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                final long currentTimeMillis = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // A failed load sets ERROR_LOADING. A cancelled load sets no status here and
                // returns null, leaving the status set by the caller.
                if (!playlistFile.isCancelled()
                        && !playlistFile.hasFailed()) {
                    final long timeDiffMillis;
                    timeDiffMillis = currentTimeMillis
                            - playlistFile.timestamp;
                    // A max age of 0 or less accepts any timestamp. Otherwise the age must be from
                    // 0 to maxAge inclusive, so a future timestamp counts as stale. Example:
                    // maxAge 86400000 with a file saved 90000000 ms ago gives STALE.
                    if ((maxAgeMillisecs <= 0L)
                            || ((timeDiffMillis >= 0L)
                            && (timeDiffMillis <= maxAgeMillisecs))) {
                        loadedPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so readers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status of the most recent command that was executed by
     * Audio489887_PlaylistManager.  Requires a context (such as an
     * activity) to access PlaylistManager saved preferences.
     * @param context Context or subclass from which to reference
     * PlaylistManager's preferences
     * @return PlaylistStatus of most recent status
     */
    static PlaylistStatus readStatus(
            final ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been saved. valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Gets the action prefix for Intent actions used by
     * this class.
     * @return action prefix string
     */
    public static String getActionPrefix() {
        return PLAYLIST_INTENT_PREFIX;
    }

    /**
     * Sets the current playlist.
     * @param current Playlist
     */
    static void setCurrentPlaylist(
            final Playlist current) {
        currentPlaylist = current;
    }

    /**
     * Saves a playlist to a file.
     * @param toSave playlist to save
     * @param filename name of file to which to save
     */
    private void savePlaylist(final Playlist toSave,
            final String filename) {
        // A null playlist or a null or empty filename fails without touching any file. The error
        // broadcast carries the filename only when it is not null.
        if ((toSave == null)
             || (filename == null)
             || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(toSave);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                // SAVED is recorded before the broadcast, so receivers that read the preference
                // see the final status.
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistBroadcast = new Intent();
                playlistBroadcast.setAction(PLAYLIST_SAVED);
                playlistBroadcast.addCategory(
                        Intent.CATEGORY_DEFAULT);
                playlistBroadcast.putExtra(
                        FILENAME, filename);
                broadcastManager.sendBroadcast(
                    playlistBroadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets and saves status value.
     * @param newStatus PlaylistStatus to set
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first, then persisted. commit writes synchronously, so readStatus sees
        // the new value once this returns.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an error broadcast that a problem occurred while
     * performing a step for the current playlist. Filename and playlist
     * id are optional and may be null.
     * @param filename of playlist for which error occurred
     * @param playlistId of playlist for which error occurred
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        // STATUS carries the status field as it is now, so callers must call setStatus before
        // broadcasting an error.
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(
            PLAYLIST_BROADCAST_PREFIX + ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(
                STATUS, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(
                    FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(
                    PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Gets the current playlist.
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Helper function that determines whether the playlist service is
     * currently expanding a resource.  Requires a context manager
     * (usually an Activity) with preferences.
     * @param context subclass from which to reference
     * PlaylistManager's preferences
     * @return true if the service is currently expanding
     */
    static boolean isExpanding(
            final ContextWrapper context) {
        // These helpers read the persisted status, not the live field, so they report the last
        // recorded status even when the service is not running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper function that determines whether the playlist service is
     * currently loading a resource.  Requires a context manager
     * (usually an Activity) with preferences.
     * @param context subclass from which to reference
     * PlaylistManager's preferences
     * @return true if the service is currently loading or expanding
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper function that determines whether the playlist service is
     * currently saving or expanding a playlist.  Requires a context
     * manager (usually an Activity) with preferences.
     * @param context subclass from which to reference
     * PlaylistManager's preferences
     * @return true if the service is currently saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path sends through this manager, so it must exist before any intent is
        // handled.
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone; otherwise an active load or save is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null)
                        && (playlistFile.isStarted() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if ((playlistExpander != null)
                && (playlistExpander.isRunning()
                        || playlistExpander.isStarted())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents are handled one at a time on the worker thread, so status and the loader fields
        // describe only the current command.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Without the extra, only playlists up to one day old (86400000 ms) load;
                // createLoadIntent passes 0 to accept any age.
                final long maxAge = intent.getLongExtra(
                    MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist;
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns. If the flag, the loader or
                    // the expander shows a cancel, the result becomes CANCELLED_LOADING and
                    // currentPlaylist is not replaced.
                    if (cancelled
                            || ((playlistFile != null)
                                    && playlistFile.isCancelled())
                            || ((playlistExpander != null)
                                    && playlistExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // NOT_LOADED carries the status left by loadPlaylist: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        if (loadedPlaylist == null) {
                            final Intent playlistBroadcast = new Intent();
                            playlistBroadcast.setAction(PLAYLIST_NOT_LOADED);
                            playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistBroadcast.putExtra(STATUS, status.name());
                            playlistBroadcast.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistBroadcast);
                        } else {
                            if (loadedPlaylist != null) {
                                final Intent playlistBroadcast = new Intent();
                                playlistBroadcast.setAction(PLAYLIST_LOADED);
                                playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new one.
                                currentPlaylist = loadedPlaylist;
                                playlistBroadcast.putExtra(FILENAME, filename);
                                playlistBroadcast.putExtra(
                                        PLAYLIST_ID,
                                        loadedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistBroadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // This local shadows the static field. The static one is replaced only after a
                // successful build.
                final Playlist currentPlaylist
                    = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else { // be sure to expand the current playlist
                    final String currentPlaylistId = currentPlaylist.id;
                    // A missing resource ID defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so all four extras are needed.
                    final int filesResourceId = intent.getIntExtra(
                            FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(
                            TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(
                            DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(
                            TRACK_TYPES_RES_ID, 0);
                    final String expandedPlaylistFilename
                            = intent.getStringExtra(FILENAME);
                    // Saving after expanding needs both the flag and a filename that is not empty.
                    // A null filename passes this test and is then rejected by savePlaylist.
                    final boolean saveAfterExpanding
                            = ("".equals(expandedPlaylistFilename) == false)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
                                    false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id,
                                    currentPlaylist.title
                                    );
                            if (playlistExpander != null) {
                                final String[] filesRes =
                                        resources.getStringArray(filesResourceId);
                                final String[] titlesRes =
                                        resources.getStringArray(titlesResourceId);
                                final String[] descriptionsRes =
                                        resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypesRes =
                                        resources.getStringArray(trackTypesResourceId);
                                // Metadata is copied from the current playlist, so the expanded
                                // one keeps its id, title, description, album, artist and genre.
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.album = currentPlaylist.album;
                                playlistExpander.artist = currentPlaylist.artist;
                                playlistExpander.genre = currentPlaylist.genre;
                                expandedPlaylist = playlistExpander.addTracks(
                                        filesRes, titlesRes,
                                        descriptionsRes,
                                        trackTypesRes
                                    ).build();
                            }
                        }
                    }

                    // A cancel that reached the builder during addTracks or build overrides any
                    // result.
                    if ((playlistExpander != null)
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist; the static field
                            // switches to it below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent playlistBroadcast = new Intent();
                                playlistBroadcast.setAction(PLAYLIST_EXPANDED);
                                playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio489887_PlaylistManager.currentPlaylist = expandedPlaylist;
                                playlistBroadcast.putExtra(PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistBroadcast);
                            }

                            // The save runs within the same intent, after the EXPANDED broadcast,
                            // so receivers see PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an
                            // error.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist,
                                    expandedPlaylistFilename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String saveToFilename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, saveToFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
            final int flags,
            final int startId) {
        // A cancel is acted on here because onStartCommand runs on the main thread while
        // onHandleIntent may be busy. Once queued, it would run only after the current command
        // finished.
        if ((intent != null)
                && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf without a start ID stops the service even while other intents are queued.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
