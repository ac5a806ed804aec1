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
 * A service that loads, expands and saves a playlist in the background and
 * tracks the status of the process in the shared preferences, which other
 * components can query.
 * 
 * The service is started and notifies the initiator of various events
 * via local broadcasts.
 * 
 * Expect the following Intents, which are defined as constants of this
 * class:
 * <br/>ACTION_LOAD
 * <br/>ACTION_EXPAND
 * <br/>ACTION_SAVE
 * <br/>ACTION_CANCEL
 */
public class Audio489897_PlaylistManager extends IntentService {

	// request status
    public final static String REQUEST_STATUS = "STATUS";
    // Intent action
	private final static String ACTION_LOAD = 
    		"com.valvotia.astrofullalbum.Audio489897.PlaylistManager.action.LOAD";
	// Intent action
	private final static String ACTION_EXPAND = 
    		"com.valvotia.astrofullalbum.Audio489897.PlaylistManager.action.EXPAND";
	// Intent action
	private final static String ACTION_SAVE = 
    		"com.valvotia.astrofullalbum.Audio489897.PlaylistManager.action.SAVE";
	// Intent action
	public final static String ACTION_CANCEL = 
    		"com.valvotia.astrofullalbum.Audio489897.PlaylistManager.action.CANCEL";

	// Intent extra: name of the playlist file
	public final static String EXTRA_FILENAME =
			"com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME";
	// Intent extra: maximum age of a loaded playlist
	public final static String EXTRA_MAX_AGE_MILLISECS =
			"com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Intent extra: status of the manager
	public final static String EXTRA_STATUS =
			"com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS";
	// Intent extra: id of the playlist
	public final static String EXTRA_PLAYLIST_ID =
			"com.valvotia.astrofullalbum.PlaylistManager.extra.PLAYLIST_ID";
	// Intent extra: resource id of the array of files
	public final static String EXTRA_FILES_RES_ID =
			"com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID";
	// Intent extra: resource id of the array of titles
	public final static String EXTRA_TITLES_RES_ID =
			"com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID";
	// Intent extra: resource id of the array of descriptions
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			"com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Intent extra: resource id of the array of track types
	public final static String EXTRA_TRACK_TYPES_RES_ID =
			"com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Intent extra: whether to save the playlist after expanding it
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast that a particular playlist was loaded
	public final static String BROADCAST_PLAYLIST_LOADED =
    		"com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Broadcast that a particular playlist was NOT loaded
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Broadcast that a particular playlist was expanded
	public final static String BROADCAST_PLAYLIST_EXPANDED =
    		"com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	// Broadcast that a particular playlist was saved.
	public final static String BROADCAST_PLAYLIST_SAVED =
    		"com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Broadcast that a particular error occurred while processing a particular file and/or playlist.
	// The manager's status is broadcast as well
	public final static String BROADCAST_ERROR =
    		Audio489897_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	// Default maximum age of a loaded playlist
	private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	// Name of the shared preferences, also the prefix of the actions
	public final static String KEY_PLAYLIST_MGR = "com.valvotia.astrofullalbum.Audio489897.PlaylistManager";
	// For broadcasting events to other components
	private LocalBroadcastManager lbm;
	// Keeps track of the current playlist
	private static Playlist currentPlaylist;
	// For loading a playlist
	private volatile Playlist.PlaylistLoader loader;
	// For expanding a playlist
	private volatile Playlist.PlaylistBuilder expander;
	// Cancelled?
	private volatile boolean cancelled;
	// Keeps track of the state of the manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/***IMPLEMENTATION ****************/
	/**
	 * Intent to load a particular file. Used by initiators.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The load action is private, so this is how other components request a load. A max age of
		// 0 turns off the age check in loadPlaylist, so a stored playlist is used however old it
		// is; without this extra, onHandleIntent falls back to one day (86400000 ms).
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio489897_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Constructor
	 */
	public Audio489897_PlaylistManager() {
		// The name labels the IntentService worker thread. Intents are handled one at a time, in
		// arrival order, on that thread.
		super("Audio489897_PlaylistManager");
	}

	/**
	 * Loads a stored playlist
	 * @param filename		Name of the playlist
	 * @param maxAgeMillis	If not positive, loads no matter how old it is.
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The loader is kept in a field so onStartCommand and onDestroy, which run on the main
		// thread, can mark a running load as cancelled.
		loader = new Playlist.PlaylistLoader();

		// By default, assume nothing happens
		Playlist playlist = null;
		
		if (loader != null) {
			// Status to set if something goes wrong
			PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
			// The time is taken before loading, so the load itself doesn't count toward the age.
			// With a max age of 86400000, a playlist stamped 90000000 ms before now is STALE, and
			// so is one stamped in the future (negative delta). A max age of 0 or less skips both
			// checks.
			try {
				// Current time
		        long now = System.currentTimeMillis();
		        
				// Attempt to load the playlist
				loader.load(this,
							filename);

				// Only if loaded successfully, continue
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// Get the age of the stored playlist
					long deltaMillis = now - loader.timestamp;
					// If age is invalid (negative), or too old, don't use it
					if ((maxAgeMillis > 0) && ((deltaMillis < 0) || (deltaMillis > maxAgeMillis))) {
						// Nothing is broadcast here; onHandleIntent sends PLAYLIST_NOT_LOADED
						// carrying the STALE status.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Convert to concrete playlist version
					playlist = loader.getPlaylist(this);

					// Update status
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// This is reached when the loader was cancelled or failed without throwing. A
				// failure sets ERROR_LOADING; after a cancel the status stays LOADING, and the
				// caller decides between cancelled and not loaded.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the next one or NOT_FOUND would never be reported.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Update status
			setStatus(status);
		}

		// This is null after any caught exception.
		return playlist;
	}
	
	/**
	 * Returns the current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Assume not even expanding yet
		PlaylistStatus requestStatus = PlaylistStatus.UNKNOWN;
		// The status is read from shared preferences, so any component can query it without a
		// reference to the service. An unset key reads as UNKNOWN; valueOf throws for a stored
		// name that matches no PlaylistStatus constant.
		SharedPreferences prefs = context.getSharedPreferences(KEY_PLAYLIST_MGR, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(REQUEST_STATUS)))  {
			// Get it
			requestStatus = PlaylistStatus.valueOf(prefs.getString(REQUEST_STATUS, 
											PlaylistStatus.UNKNOWN.name()));
		}
		return requestStatus;
	}

	/**
	 * Returns the prefix of the actions of this service
	 */
	public static String getActionPrefix() {
		// BROADCAST_ERROR calls this during static initialisation. That works only because
		// KEY_PLAYLIST_MGR is a compile-time constant and is inlined, although it is declared
		// later.
		return KEY_PLAYLIST_MGR + ".";
	}

	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The playlist is static, so it is shared by every instance and outlives the service.
		// EXPAND and SAVE act on whatever was set last.
		currentPlaylist = playlist;
	}

	/**
	 * Saves given playlist to designated filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename is reported as ERROR_SAVING without
		// touching storage. broadcastError leaves out the filename extra when it is null.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))  {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Keep track of status while making function calls
		setStatus(PlaylistStatus.SAVING);

		// Replacing the loader field lets a cancel from onStartCommand reach this save. onDestroy
		// leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				// If exception was thrown, this wouldn't be executed
				setStatus(PlaylistStatus.SAVED);

				// The saved broadcast is sent only when save returned without an exception.
				Intent intent = new Intent();
				// Add what it is
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, 	// Returns the input, for consistency
									filename);
				// Broadcast that playlist was saved
				lbm.sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// Broadcast error
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets status state
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Update status
		status = newStatus;

		// And store it in the shared preferences
		SharedPreferences prefs = getSharedPreferences(KEY_PLAYLIST_MGR, Context.MODE_PRIVATE);
		// The field is updated first so broadcastError reports the new status. commit() writes
		// synchronously, so readStatus elsewhere sees the value once this returns.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Update status
				editor.putString(REQUEST_STATUS, 
						status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status sent is the current field, so every caller calls setStatus before this.
		Intent intent = new Intent();
		// Add what it is
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, 	// Returns the input, for consistency
											filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, 	// Returns the id of the playlist, if previously loaded
					playlistId);
		}
		// Broadcast the error
		lbm.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the current playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Assume not expanding
		boolean expanding = false;

		// Get status
		PlaylistStatus status = readStatus(context);
		
		// Overwrite if it SAYS it IS expanding
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	/**
	 * Returns true iff the current playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Get status
		PlaylistStatus status = readStatus(context);

		// Return TRUE if loading or expanding
		return ((status == PlaylistStatus.LOADING) 
					|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true IFF the current playlist is being SAVED or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Get status
		PlaylistStatus status = readStatus(context);

		// Return TRUE if saving or expanding
		return ((status == PlaylistStatus.SAVING) 
					|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * lbm has to exist before any broadcast. onCreate runs before the first intent is handled.
	 */
	@Override
	public void onCreate() {
        super.onCreate();
        // Get a reference to the local broadcast manager
        lbm = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * This runs on the main thread while onHandleIntent may still be working on the worker thread.
	 * That is why loader, expander, cancelled and status are volatile.
	 */
	@Override
	public void onDestroy() {
		// If it was saving, let it finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// If loading or saving, stop it
				if ((loader.isStarted()) || (loader.isRunning())) {
					// Mark it as cancelled
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.isStarted())|| (expander.isRunning())) {
				// If expanding, stop it as well
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		// This runs on the worker thread, one intent at a time.
		if (intent != null) {
			String intentName = intent.getAction();
			// The cancelled flag is only ever set to true. After a cancel, every later intent
			// handled by this instance is reported as cancelled.
			if (ACTION_LOAD.equals(intentName)) {
				// Keep track of status
				setStatus(PlaylistStatus.LOADING);

				// Get the filename
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// And how old it's allowed to be
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
														DEFAULT_MAX_AGE_MILLISECS);
				// If there is nothing to load, that's bad.
				if ((filename == null) || ("".equals(filename))) {
					// Keep track of status
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error
					broadcastError(filename, null);
				} else {
					// Load it (this is where the work is done)
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Loader might have been cancelled
					if ((cancelled == true) || ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						// Keep track of status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// And broadcast error
						broadcastError(filename, null);
					} else {
						// If not cancelled, let initiators know whether or not the playlist was
						// loaded
						if (playlist != null) {
							// Broadcast that playlist was loaded
							if (playlist != null) {
								// This is sent only when the load wasn't cancelled and returned a
								// playlist. currentPlaylist is set before sending, so receivers
								// calling getCurrentPlaylist get this playlist.
								Intent i = new Intent();
								// Add what it is
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep the playlist
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, 	// Returns the input, for consistency
													filename);
								i.putExtra(EXTRA_PLAYLIST_ID, 	// Returns the id of the loaded playlist
										playlist.id);
								// Broadcast locally
								lbm.sendBroadcast(i);
								// And that's it
							}
						} else {
							// If the playlist could not be loaded, broadcast it
							// such that an expander can initiate the expansion
							Intent i = new Intent();
							// Add what it is
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME,
												filename);
							// Broadcast that there was a failure
							lbm.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(intentName)) {
				// Keep track of status
				setStatus(PlaylistStatus.EXPANDING);
				// Assume no saving
				boolean save = false;
				// Get current playlist, which is to be expanded
				Playlist rawPlaylist = currentPlaylist;

				// The expanded playlist
				Playlist verbosePlaylist = null;

				// To expand it with, first an instance of class Resources is
				// needed
				Resources resources = null;

				// And four arrays from which the info can be extracted
				String[] urlList = null;
				String[] titlesList = null;
				String[] descriptionsList = null;
				String[] trackTypesList = null;
				
				String playlistId = null;

				// Filename to save the expanded playlist as
				String expandedFilename = null;
				
				// How to build the new, more verbose, playlist
				int urlListResId;
				int titlesListResId;
				int descriptionsListResId;
				int trackTypesListResId;

				// Nothing to expand without a playlist
				if (rawPlaylist == null) {
					// Keep track of status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast error
					broadcastError(null, null);
					// Expansion needs a playlist already held in the static currentPlaylist. This
					// error carries neither a filename nor an id.
					return;
				}

				// Retrieve the id of the raw playlist
				playlistId = rawPlaylist.id;
				
				// To construct the new playlist, the IDs of the 4 references to
				// arrays are necessary
				urlListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
															0);
				// Precondition: all four ids name string-array resources. A missing extra defaults
				// to 0.
				titlesListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
						0);
				descriptionsListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
						0);
				trackTypesListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
						0);

				// Filename is necessary for saving.
				expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								false);

				// Saving needs both the flag and a filename. A null filename passes this test;
				// savePlaylist then rejects it with ERROR_SAVING.
				if ((!"".equals(expandedFilename)) && (saveAfterExpanding == true)) {
					save = true;
				}

				// Do NOT continue if cancelled
				if (cancelled) {
					// Keep track of status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Broadcast error
					broadcastError(null, rawPlaylist.id);
					return;
				} else {
					if (rawPlaylist != null) {
						// Get the resources
						resources = getResources();
						if (resources != null) {
							// Instantiate the builder
							expander = new Playlist.PlaylistBuilder(
															rawPlaylist.id,
															rawPlaylist.title);
							if (expander != null) {
								// Extract the contents of the R.java arrays
								// by passing the ids
								urlList = resources
										.getStringArray(urlListResId);
								titlesList = resources
										.getStringArray(titlesListResId);
								descriptionsList = resources
										.getStringArray(descriptionsListResId);
								trackTypesList = resources
										.getStringArray(trackTypesListResId);

								// Before calling the expander, put in correct
								// info
								expander.created = rawPlaylist.created;
								// The raw playlist's metadata is put on the builder before
								// build(), so the expanded playlist keeps it.
								expander.location = rawPlaylist.location;
								expander.lastChanged = rawPlaylist.lastChanged;
								expander.creator = rawPlaylist.creator;

								// Finally, expand the playlist
								verbosePlaylist = expander.addTracks(urlList,
										titlesList, descriptionsList,
										trackTypesList).build();
							}
						}
					}
				}
				// Expander might have been cancelled
				if ((expander != null) && (expander.isCancelled())) {
					// Keep track of status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Broadcast error
					broadcastError(null, playlistId);
				} else {
					if (verbosePlaylist != null) {
						// Keep track of status
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast that playlist was expanded
						if (verbosePlaylist != null) {
							// Notify the audio service
							AudioService.onPlaylistExpanded(verbosePlaylist);
							// AudioService gets the expanded playlist, which also replaces
							// currentPlaylist before the broadcast.
							Intent i = new Intent();
							// Add what it is
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the VERBOSE playlist
							currentPlaylist = verbosePlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, 	// Returns the id of the expanded playlist
												verbosePlaylist.id);
							// Broadcast locally
							lbm.sendBroadcast(i);
						}
						// Save if applicable
						if (save == true) {
							// The save runs after the expanded broadcast on the same thread, so
							// the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(verbosePlaylist, expandedFilename);
						}
					} else {
						// Update status
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast error
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(intentName)) {
				// Keep track of status
				setStatus(PlaylistStatus.SAVING);
				// Any playlist to save?
				Playlist playlist = currentPlaylist;
				// What filename to save as?
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save it
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(intentName)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service drops intents still queued behind the current one.
				this.stopSelf();
			}
		}
		// The super call queues every intent, including the cancel, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
