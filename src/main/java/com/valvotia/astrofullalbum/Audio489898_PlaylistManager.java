/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks the branch by intent action.
 * Load reads a file through Playlist.PlaylistLoader and rejects it if it is too old. Expand
 * rebuilds the static current playlist from string-array resources with Playlist.PlaylistBuilder
 * and can then save it. Save writes the current playlist to a file. Each step goes through
 * setStatus, which records the status in a field and in shared preferences, so the static helpers
 * can poll it; cancel requests are caught in onStartCommand on the main thread.
 */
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

public class Audio489898_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent; CANCEL is also caught earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD
            = "com.valvotia.astrofullalbum.Audio489898.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.valvotia.astrofullalbum.Audio489898.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL
            = "com.valvotia.astrofullalbum.Audio489898.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE
            = "com.valvotia.astrofullalbum.Audio489898.PlaylistManager.action.SAVE";
    /**
     * Outcome actions sent through broadcastManager, each with CATEGORY_DEFAULT; like the request
     * actions, they begin with the value getPrefix returns.
     */
    private static final String ACTION_PLAYLIST_LOADED
            = "com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED
            = "com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED
            = "com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED
            = "com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR
            = "com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.ERROR";


    /**
     * Extra keys use a prefix without the Audio489898 segment, so they do not begin with
     * getPrefix.
     */
    public static final String EXTRA_PLAYLIST_ID
            = "com.valvotia.astrofullalbum.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS
            = "com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME
            = "com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID
            = "com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or below turns the age check in loadPlaylist off; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Shared-preferences file where setStatus writes the status name under STATUS_KEY and
     * readStatus reads it back.
     */
    private static final String PREFS_NAME
            = "com.valvotia.astrofullalbum.Audio489898.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";


    /**
     * Static, so it outlives any one service instance and can be read by static callers; it is
     * replaced only after a load or expand succeeds and is not cancelled.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager    broadcastManager = null;

    /**
     * Volatile because onStartCommand, cancel and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus            status      = PlaylistStatus.UNKNOWN;
    private volatile boolean                   cancelled   = false;
    /**
     * Holds the loader of the latest load or save, so onDestroy checks status before cancelling
     * it.
     */
    private volatile Playlist.PlaylistLoader   loader      = null;
    private volatile Playlist.PlaylistBuilder  expander   = null;



    public Audio489898_PlaylistManager() {
        super("Audio489898_PlaylistManager");
    }


    /**
     * The max-age extra is always set here, so the one-day default in onHandleIntent never applies
     * to these intents.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio489898_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // If it has been longer than this since the last save this
        // will force a reload. If 0, no check will be done.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }


    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the age check
     * passes. Example: maxAgeMillis 86400000 with an elapsed time of 90000000 gives STALE and
     * null, and a negative elapsed time counts as stale too. A cancelled load sets no status here,
     * so it stays LOADING and the caller detects the cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load and compared with loader.timestamp once the load
                // has finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader.isCancelled() == false) && (loader.hasFailed() == false)) {
                    final long elapsedTime = now - loader.timestamp;
                    if (maxAgeMillis <= 0
                            || (elapsedTime >= 0 && elapsedTime <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation and
                        // sends any broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string is not an enum name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }


    /**
     * Matches the start of the action strings and of PREFS_NAME, but not of the extra keys.
     */
    public static String getPrefix() {
        return "com.valvotia.astrofullalbum.Audio489898.PlaylistManager.";
    }


    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the loader field is replaced by one that wraps the playlist, and SAVED is recorded
     * before the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While this status is SAVING, onDestroy leaves the loader running.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);
            } catch (final IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value; the field copy feeds the EXTRA_STATUS of the broadcasts.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;

        final SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(STATUS_KEY, newStatus.name());
                prefsEd.commit();
            }
        }
    }


    /**
     * EXTRA_STATUS comes from the status field, so every caller sets the status first; the
     * filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errIntent = new Intent();
        errIntent.setAction(ACTION_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These helpers read the persisted status, which stays after the service stops, so a run that
     * ends partway leaves them reporting the last value written.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Loaders are not cancelled while saving, so a save in progress can finish; the expander
        // is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            // Try to interrupt any loading
            if (loader != null) {
                if (loader.isStarted() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status becomes LOADING before the filename is checked, so pollers see the request at
            // once.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maxAge is one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, without reading anything.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist loaded just before a
                // cancel is dropped and its FRESH status is overwritten. cancelled is never
                // cleared, and the expander may remain from an earlier expand in this instance, so
                // either can mark this load as cancelled.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // Becomes the current playlist before the broadcast, so receivers that call
                    // getCurrentPlaylist get it.
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // EXTRA_STATUS holds the status loadPlaylist left, e.g. STALE when past the
                    // max age, NOT_FOUND when the file is missing, or ERROR_LOADING.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the playlist set by an earlier load or expand; with none, the
                // request ends with ERROR_EXPANDING and no filename or ID.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio489898_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;

                Playlist playlist = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // Each ID is passed to getStringArray below, so all four extras need valid
                    // array resources.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns off saving; a null one passes this test and
                    // reaches savePlaylist, which rejects it with ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding
                                = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before building starts is reported with the current
                    // playlist's ID and ends the request.
                    if (cancelled) {
                        // Report the cancellation, and nothing more
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescrips
                                        = resources.getStringArray(descriptionsResId);
                                String[] trackTypes
                                        = resources.getStringArray(trackTypesResId);
                                // Title, description, album, artist and artwork carry over from
                                // the current playlist; the tracks come from the four arrays, read
                                // in parallel by addTracks.
                                expander.description = currentPlaylist.description;
                                expander.album = currentPlaylist.album;
                                expander.artist = currentPlaylist.artist;
                                expander.artwork = currentPlaylist.artwork;
                                playlist = expander.addTracks(trackFiles, trackTitles, trackDescrips, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build wins over any playlist produced, and the
                    // static current playlist is left unchanged.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        // AudioService is told, then the static playlist is replaced and the
                        // expanded broadcast sent, all before any save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // With saving on, receivers get PLAYLIST_EXPANDED first and then
                        // PLAYLIST_SAVED or ERROR, and the status goes from EXPANDED through
                        // SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Reached when resources were unavailable or the builder returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,  null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current at this moment; if nothing has been loaded,
                // savePlaylist records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Audio489898_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work already
     * running on the worker thread; the queued cancel intent itself does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Unlike onDestroy, this marks the loader cancelled even during a save. stopSelf then ends the
     * service, and onDestroy repeats the expander cancel.
     */
    private void cancel() {
        cancelled = true;
        if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        stopSelf();
    }
}
