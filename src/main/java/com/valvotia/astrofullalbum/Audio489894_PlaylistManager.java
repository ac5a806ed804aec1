package com.valvotia.astrofullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each LOAD, EXPAND and SAVE request one at a time on the IntentService worker thread.
 * Progress is kept in mStatus and mirrored to shared preferences, so other components can read it
 * through the static helpers.
 */
public class Audio489894_PlaylistManager extends IntentService {
    /**
     * Use this to generate a prefix for intent actions which need to be unique.
     * 
     * @return the prefix common to all intent actions from this class
     */
    public static String getActionPrefix() {
        return "com.valvotia.astrofullalbum.Audio489894.PlaylistManager.";
    }

    /**
     * Convenience method to create an intent to start this service for playlist
     * loading.
     * 
     * @param context the context
     * @param filename the filename to load from
     * @return the intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(
                "com.valvotia.astrofullalbum.Audio489894.PlaylistManager.action.LOAD",
                null, context, Audio489894_PlaylistManager.class);
        i.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME",
                filename);
        // A max age of 0 turns the age check off. Without this extra, onHandleIntent would apply
        // its 24-hour default.
        i.putExtra(
                "com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
                (long) (0));
        return i;
    }

    /**
     * Read current status from shared preferences.
     * 
     * @param context the context
     * @return the current status; will never be null
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Structure:
        // SharedPrefs.PlaylistManager
        // STATUS = <PlaylistStatus.name()>
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must use the same preferences name as setStatus, or readStatus would always report
        // UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.valvotia.astrofullalbum.Audio489894.PlaylistManager",
                MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // The stored string must exactly match a PlaylistStatus constant name. valueOf throws
            // IllegalArgumentException otherwise, so renaming constants breaks values that are
            // already stored.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Check status to see if playlist is currently expanding.
     * 
     * @param context the context
     * @return true if currently expanding, false if not sure
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, not mStatus, so it works without a service instance. It
        // reports the last status written, even from an earlier run.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check status to see if playlist is currently either loading or expanding.
     * 
     * @param context the context
     * @return true if currently loading or expanding, false if not sure
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check status to see if playlist is currently either saving or expanding.
     * 
     * @param context the context
     * @return true if currently saving or expanding, false if not sure
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Get the current playlist, if any.
     * 
     * @return the current playlist, or null if none
     */
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * We keep track of the current playlist so that we can expand it later.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Shared by every request. EXPAND and SAVE both act on whatever the most recent LOAD or EXPAND
     * stored here.
     */
    private static Playlist sCurrentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager mBroadcastManager = null;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, so volatile is
     * needed for the worker to see cancellation.
     */
    private volatile boolean mCancelled = false;
    private volatile Playlist.PlaylistBuilder mExpander = null;
    private volatile Playlist.PlaylistLoader mLoader = null;
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Constructor.
     */
    public Audio489894_PlaylistManager() {
        super("Audio489894_PlaylistManager");
    }

    /**
     * Load playlist from file.
     * 
     * @param filename the filename to load from
     * @param maxAgeMillis maximum number of milliseconds old since last saved;
     *            if 0 then no maximum age restriction
     * @return the playlist loaded, or null if not loaded
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis) {
        Playlist result = null;

        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                // See how old the file is, if it exists
                long current = System.currentTimeMillis();

                // Try loading the playlist from file; may take a while
                mLoader.load(this, filename);
                // A failed read sets ERROR_LOADING. A cancelled read returns null without changing
                // the status, so the caller's LOADING stays in place.
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    // current is taken before the read, so time spent reading does not count
                    // toward the file's age.
                    long age = current - mLoader.timestamp;
                    // With maxAgeMillis 86,400,000 (24 h), a file saved 25 h ago has age
                    // 90,000,000 and is STALE. A timestamp in the future gives a negative age,
                    // which is also treated as stale.
                    if ((maxAgeMillis > 0)
                            && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = mLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (mLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This clause comes before IOException because FileNotFoundException is a
                // subclass; it would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (result);
    }

    /**
     * Wraps writing playlist to local storage. Sends a broadcast with the
     * result.
     * 
     * @param playlist the playlist to save
     * @param filename the filename to save to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename or a null playlist gives ERROR_SAVING and an error broadcast. A
        // null filename is simply left out of that broadcast.
        if ((playlist != null) && (filename != null)
                && !("".equals(filename))) {
            // SAVING must be set before the write starts, because onDestroy leaves the loader
            // alone only while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Try saving the playlist to file
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader != null) {
                try {
                    mLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent mIntent = new Intent();
                    mIntent.setAction("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mIntent.putExtra(
                            "com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME",
                            filename);
                    mBroadcastManager.sendBroadcast(mIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Wraps setting the current status through both instance variable and
     * shared preferences.
     * 
     * Structure:
     * 
     * SharedPrefs.PlaylistManager STATUS = <PlaylistStatus.name()>
     * 
     * @param status the new status
     */
    private void setStatus(final PlaylistStatus status) {
        // Set first, because broadcastError reads mStatus. Callers must call setStatus before
        // broadcastError.
        this.mStatus = status;

        SharedPreferences preferences = getSharedPreferences(
                "com.valvotia.astrofullalbum.Audio489894.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Wraps broadcasting new status along with information identifying the
     * affected playlist.
     * 
     * @param filename if operating on a playlist stored on local storage
     * @param playlistId if operating on a playlist created in memory
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.ERROR");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra(
                "com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS",
                mStatus.name());
        // Null arguments are left out, so receivers must allow either extra to be missing.
        if (filename != null) {
            mIntent.putExtra(
                    "com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            mIntent.putExtra(
                    "com.valvotia.astrofullalbum.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        mBroadcastManager.sendBroadcast(mIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any request is handled, since every result is passed through it.
        mBroadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader if in process and we're not currently saving
        if ((mStatus != PlaylistStatus.SAVING) && (mLoader != null)) {
            if (mLoader.isStarted() || mLoader.isRunning()) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((mExpander != null) && (mExpander.isStarted() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME");
                // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is absent.
                // createLoadIntent always passes 0.
                final long maxAgeMillis = intent
                        .getLongExtra(
                                "com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                24 * 60 * 60 * 1000);

                // Sanity checks
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // A CANCEL handled in onStartCommand during the load takes priority over any
                    // result.
                    if (mCancelled || ((mLoader != null) && mLoader.isCancelled())
                            || ((mExpander != null) && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (result != null) {
                            // Broadcast result
                            if (result != null) {
                                Intent mIntent = new Intent();
                                mIntent.setAction("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                sCurrentPlaylist = result;
                                mIntent.putExtra(
                                        "com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME",
                                        filename);
                                mIntent.putExtra(
                                        "com.valvotia.astrofullalbum.PlaylistManager.extra.PLAYLIST_ID",
                                        result.id);
                                mBroadcastManager.sendBroadcast(mIntent);
                            }
                        } else {
                            Intent mIntent = new Intent();
                            mIntent.setAction("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            mIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status gives the reason, for example STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            mIntent.putExtra(
                                    "com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS",
                                    mStatus.name());
                            mIntent.putExtra(
                                    "com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME",
                                    filename);
                            mBroadcastManager.sendBroadcast(mIntent);
                        }
                    }
                }
            } else if ("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Use the Playlist we loaded earlier
                final Playlist originalPlaylist = sCurrentPlaylist;
                String originalPlaylistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;
                    // All four resource ids default to 0. getStringArray throws
                    // Resources.NotFoundException for an id that is not a string array, so callers
                    // must supply all four.
                    filesResId = intent
                            .getIntExtra(
                                    "com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    titlesResId = intent
                            .getIntExtra(
                                    "com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    descriptionsResId = intent
                            .getIntExtra(
                                    "com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    trackTypesResId = intent
                            .getIntExtra(
                                    "com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    filename = intent
                            .getStringExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename still passes here when saving
                    // is requested. savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (!("".equals(filename)))
                            && intent
                                    .getBooleanExtra(
                                            "com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);
                }

                // Nothing to expand
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist resultPlaylist = null;

                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        mExpander = new Playlist.PlaylistBuilder(originalPlaylist.id,
                                originalPlaylist.title);
                        if (mExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = res
                                    .getStringArray(trackTypesResId);
                            // The builder takes only id and name, so these display fields must be
                            // copied by hand or the expanded playlist would lose them.
                            mExpander.imageUri = originalPlaylist.imageUri;
                            mExpander.moreInfoUri = originalPlaylist.moreInfoUri;
                            mExpander.infoUri = originalPlaylist.infoUri;
                            mExpander.numImagesToCycle = originalPlaylist.numImagesToCycle;
                            resultPlaylist = mExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after building, because CANCEL can arrive on the main thread while
                // addTracks is running.
                if ((mExpander != null) && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service
                    AudioService.onPlaylistExpanded(resultPlaylist);

                    // Broadcast expanded results
                    if (resultPlaylist != null) {
                        Intent mIntent = new Intent();
                        mIntent.setAction("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the stored playlist before the broadcast, so a later SAVE
                        // writes the expanded version.
                        sCurrentPlaylist = resultPlaylist;
                        mIntent.putExtra(
                                "com.valvotia.astrofullalbum.PlaylistManager.extra.PLAYLIST_ID",
                                resultPlaylist.id);
                        mBroadcastManager.sendBroadcast(mIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(resultPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if ("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sCurrentPlaylist;
                String filename = intent
                        .getStringExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here rather than in onHandleIntent. Queued intents run one at a
            // time, so it would otherwise wait until the running job had finished.
            if ("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                mCancelled = true;

                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                stopSelf();
            }
        }

        // Let the superclass queue the intent for onHandleIntent()
        return super.onStartCommand(intent, flags, startId);
    }
}
