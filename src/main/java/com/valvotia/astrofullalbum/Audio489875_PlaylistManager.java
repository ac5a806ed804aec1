/*
 * Handles playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * file through Playlist.PlaylistLoader, EXPAND builds a fuller playlist from string-array
 * resources through Playlist.PlaylistBuilder, and SAVE writes the current playlist. Each state
 * change goes through setStatus into a private SharedPreferences file, so the static readers can
 * query it from any context. Results go out as local broadcasts. The static currentPlaylist links
 * the actions: LOAD sets it, EXPAND needs it and replaces it, and SAVE writes it. CANCEL is
 * intercepted in onStartCommand, which flags the running loader or builder.
 */
package com.valvotia.astrofullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio489875_PlaylistManager extends IntentService {

	/**
	 * Shared by the action and broadcast names only; the extra keys use their own prefix.
	 */
	public static final String ACTION_PREFIX = "com.valvotia.astrofullalbum.Audio489875.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_KEY_FILENAME = "com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_KEY_PLAYLIST_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_KEY_STATUS = "com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_KEY_FILES_RES_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_KEY_TITLES_RES_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String SHARED_PREFS_NAME = "com.valvotia.astrofullalbum.Audio489875.PlaylistManager";
	public static final String PREFS_KEY_STATUS = "STATUS";

	/** 24 hours */
	private static final long DEFAULT_MAX_AGE_MILLS = 24 * 60 * 60 * 1000L;

	/** 
	 * Playlist manager status. It is copied into this variable and into the
	 * shared preferences as soon as anything interesting happens, i.e.
	 * whenever a load, expand or save request is received, or whenever one
	 * of those requests completes, fails or is cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so after one CANCEL it stays true for this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Obtained in onCreate, so every broadcast here stays inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * These hold the most recent operation so the main thread can cancel it. They are not cleared
	 * afterwards, so a later LOAD also checks the old builder's isCancelled.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static, so it outlives a single service instance within the process; each intent handler and
	 * the accessors read and replace it without synchronization.
	 */
	private static Playlist currentPlaylist;

	public Audio489875_PlaylistManager() {
		super("Audio489875_PlaylistManager");
	}

	/**
	 * Create an Intent to load a playlist file. The Intent action is:
	 * {@link #ACTION_LOAD ACTION_LOAD}
	 * <p>
	 * @param context
	 * <br>Application context
	 * @param filename
	 * <br>Relative pathname of file holding playlist.
	 * @return The Intent loads the specified file in a separate thread.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A 0 here means no age limit in loadPlaylist; the 24-hour default in onHandleIntent
		// applies only when this extra is absent.
		final long defaultMaxAge = 0;
		Intent loadIntent = new Intent(
				Audio489875_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio489875_PlaylistManager.class);
		loadIntent.putExtra(
				Audio489875_PlaylistManager.EXTRA_KEY_FILENAME,
				filename);
		// The following extra is optional...
		loadIntent.putExtra(
				Audio489875_PlaylistManager.EXTRA_KEY_MAX_AGE_MILLISECS,
				defaultMaxAge);
		return loadIntent;
	}

	/**
	 * Load a playlist from a file in local storage. If the file is missing,
	 * could not be loaded or is older than the specified lifetime in
	 * milliseconds, no playlist is returned.
	 * 
	 * @param pathname
	 *            Relative pathname of file holding playlist.
	 * @param maxAgeInMilliseconds
	 *            Maximum age of the file; 0 or less means no limit.
	 */
	private Playlist loadPlaylist(String pathname, long maxAgeInMilliseconds) {
		Playlist newPlaylist = null;
		// Each load replaces the previous loader, including one left from a save.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long nowTimeInMilliseconds = System.currentTimeMillis();
				loader.load(this, pathname);
				// A failed load sets ERROR_LOADING; a cancelled load leaves the status unchanged
				// here, and onHandleIntent checks for cancellation afterwards.
				if (loader.isCancelled() || loader.hasFailed()) {
					/* Keep playlist null -- it didn't load */
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: a file stamped 2 h ago passes a 24 h limit and becomes FRESH, while
					// one stamped 25 h ago becomes STALE; a timestamp in the future gives a
					// negative age and counts as STALE.
					long ageInMilliseconds = nowTimeInMilliseconds - loader.timestamp;
					if (maxAgeInMilliseconds <= 0 || (ageInMilliseconds >= 0 && ageInMilliseconds <= maxAgeInMilliseconds)) {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent stores the playlist
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Get the status from the status shared preference in case the service
	 * died and was restarted.
	 * 
	 * @param context
	 *            Context passed as "this"
	 * @return Unknown if not initialized, or any other status from
	 *         PlaylistStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus statusFromSharedPreferences = PlaylistStatus.UNKNOWN;
		// Reads the same file that setStatus writes, so any context can see the worker's last
		// status, even in a service instance started later.
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				// A stored name that matches no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				statusFromSharedPreferences = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusFromSharedPreferences;
	}

	/**
	 * These helpers read the persisted status rather than the status field, so callers outside the
	 * service can use them.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || 
				currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// With no playlist or filename, it reports ERROR_SAVING; the error broadcast then omits
		// the filename extra if it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// While the status is SAVING, onDestroy leaves the loader alone, so a save in progress
			// is not marked cancelled.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The volatile field is updated first and commit writes synchronously. A receiver that calls
	 * readStatus after the following broadcast therefore sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_KEY_STATUS,newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the status field's name, so each caller sets the status before
	 * calling it.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService runs onCreate before any onHandleIntent, so every broadcast finds the
		// manager set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly, while the builder uses cancel().
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent when the service is restarted, and such intents
		// are ignored.
		if (intent == null) return;
		final String action = intent.getAction();
		/** the pathname of the playlist file in local storage */
		String filename;
		/** the playlist loaded from a file or created from the resources */
		Playlist playlist = null;
		/** the maximum age of the playlist, this defaults to 24 hours (milliseconds) */
		long maxAge = DEFAULT_MAX_AGE_MILLS;
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
			// The 24-hour default applies only when the extra is missing; createLoadIntent always
			// sends 0.
			maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAge);
				// A cancel is detected through the service flag, the loader state, or a builder
				// left cancelled by an earlier EXPAND.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only by a successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Intent broadcastIntent;
			String playlistId;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				playlistId = currentPlaylist.id;
				// A missing resource extra reads as 0, which getStringArray cannot resolve, so all
				// four must be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID,0);
				final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID,0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID,0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID,0);
				filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// An empty filename turns off saving. A null filename passes this test and reaches
				// savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding = 
						!("".equals(filename)) &&
						intent.getBooleanExtra(
								EXTRA_KEY_SAVE_AFTER_EXPANDING,
								false);
				// A cancel that arrived before the build skips the work and returns at once.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					playlist = null;
					return;
				} else if (playlist == null && currentPlaylist != null) {
					Resources appResources = getResources();
					if (appResources != null) {
						expander = new Playlist.PlaylistBuilder(
								currentPlaylist.id,
								currentPlaylist.title);
						if (expander != null) {
							String[] files = appResources.getStringArray(filesResId);
							String[] titles = appResources.getStringArray(titlesResId);
							String[] descriptions = appResources.getStringArray(descriptionsResId);
							String[] types = appResources.getStringArray(trackTypesResId);
							// The builder takes its album metadata from the current playlist; the
							// tracks come from the resource arrays.
							expander.artist = currentPlaylist.artist;
							expander.year = currentPlaylist.year;
							expander.album = currentPlaylist.album;
							expander.genre = currentPlaylist.genre;
							playlist = expander.addTracks(
									files,
									titles,
									descriptions,
									types).build();
						}
					}
				}
				// A cancel issued by onStartCommand while the build was running is detected here.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This is called before currentPlaylist is replaced, and it receives the
						// expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(
									ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_KEY_PLAYLIST_ID, 
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no current
			// playlist or filename.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
				currentPlaylist,
				intent.getStringExtra(EXTRA_KEY_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can stop an
			// operation already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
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
		// Every intent, CANCEL included, is still queued to onHandleIntent, which does nothing for
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
