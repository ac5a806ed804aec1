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
 * Runs load, save and expand requests one at a time on the IntentService worker thread. The status
 * is also written to shared preferences, so the static is* helpers can report progress from any
 * context without a running instance.
 */
public class Audio489892_PlaylistManager extends IntentService {
    /**
	 * Action and Intent Extra names
	 */
	public static String getActionPrefix() {
		// Actions and broadcasts use this prefix, but extras use one without "Audio489892.".
		// Senders and receivers must match these exact strings.
		return "com.valvotia.astrofullalbum.Audio489892.PlaylistManager.";
	}

	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// extra names use a prefix without the "Audio489892." part
	static final String EXTRA_FILENAME = "com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS";

	static final String EXTRA_FILES_RES_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast Action names
	 */
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Name of the shared preferences holding the status
	 */
	private static final String PREFS_NAME = "com.valvotia.astrofullalbum.Audio489892.PlaylistManager";

	/**
	 * Local Broadcast Event Manager
	 */
	private LocalBroadcastManager broadcaster;
	// PlaylistLoader used when loading or saving
	private volatile Playlist.PlaylistLoader loader;
	// PlaylistBuilder used when expanding playlist
	private volatile Playlist.PlaylistBuilder expander;
	// Track if we've been asked to cancel
	private volatile boolean cancelled = false;
	// The current playlist, or null
	private static Playlist currentPlaylist;

	public Audio489892_PlaylistManager() {
		super("Audio489892_PlaylistManager");
	}

	/**
	 * Create an intent to be consumed by onStartCommand() to load a playlist.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent result = null;

		// Explicit component intent, so only this service receives it.
		result = new Intent(ACTION_LOAD, null, c, Audio489892_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the age check
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Loads the Playlist from the given file. Note that this should be run
	 * in a background thread, and should generally be delegated by first
	 * creating an intent to start the IntentService (Audio489892_PlaylistManager), which internally
	 * calls this method.
	 *
	 * @param filename            the filename within which to find the playlist
	 * @param maxAgeMilliseconds  the maximum age of the cache, in milliseconds
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		PlaylistStatus error = null;
		Playlist result = null;

		// Kept in a field so onStartCommand and onDestroy can cancel the running load from the
		// main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
                long now = System.currentTimeMillis();
                long playlistAge;

                loader.load(this, filename);
                // Returns null, with ERROR_LOADING after a failure and the status unchanged after
                // a cancel. onHandleIntent then decides between a cancel report and a not-loaded
                // broadcast.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // CANCELLED or ERROR
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // check age when this playlist was saved
                playlistAge = now - loader.timestamp;
                // The check applies only when the max age is positive. For example, with a max age
                // of 86,400,000 and a save 90,000,000 ms ago, the playlist is STALE. A negative
                // age, meaning a save time after now, is also STALE.
                if ((maxAgeMilliseconds > 0) &&
                        ((playlistAge < 0) || ((playlistAge > maxAgeMilliseconds)))) {

                    // set status to STALE and return null
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Everything worked, return the loaded playlist.
                result = loader.getPlaylist(this);
                // FRESH is stored before AudioService is notified, so readStatus already reports
                // it during that call.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            if (error != null) {
                setStatus(error);
            }
        }
		return result;

	}

	/**
	 * Read default status from shared preferences
	 *
	 * @return the saved PlaylistStatus. If the setting is not saved,
	 * return the default status.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		// Returns UNKNOWN when no status was ever stored. valueOf throws if the stored name is no
		// longer a PlaylistStatus constant, so renaming a constant breaks values already saved.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
				c.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Determines the playlist is currently being expanded
	 *
	 * @return true if the playlist is currently being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines the playlist is currently being loaded or expanded
	 *
	 * @return true if the playlist is currently being loaded or expanded, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);

		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Determines the playlist is currently being saved or expanded
	 *
	 * @return true if the playlist is currently being saved or expanded, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);

		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Static, so the playlist outlives the service instance between requests.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the passed playlist to the specified filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus error = null;

		// A null playlist or a null or empty filename is reported as ERROR_SAVING, with the
		// filename, possibly null, in the error broadcast.
		if ((playlist == null) ||
				(filename == null) || ("".equals(filename))) {
			error = PlaylistStatus.ERROR_SAVING;
		} else {

			Intent intent = null;
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader while the status is SAVING keeps onDestroy from cancelling this
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					// Something went wrong during IO to save the file.
					e.printStackTrace();
					error = PlaylistStatus.ERROR_SAVING;
				}
			}
		}

		if (error != null) {
			setStatus(error);
			broadcastError(filename, null);
		}
	}

	/**
	 * Saves status to shared preferences
	 *
	 * @param newStatus sets the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {

		// The field is updated first because broadcastError reads it, not the preferences.
		status = newStatus;

		SharedPreferences prefs =
				this.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus sees the new value before any
				// broadcast that follows.
				editor.commit();
			}

		}
	}

	/**
	 * PlaylistStatus for currently running instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Broadcast an error, filling in the current status.
	 *
	 * @param filename   non-null when this is a playlist load error
	 * @param playlistId non-null when this is a playlist expansion error
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(Audio489892_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status just before calling this, so the broadcast carries the
		// reason for the error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Get the current Playlist
	 *
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Method called on create
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this in-process manager, so only receivers inside this app
		// get them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A load is cancelled on destroy, but a save in progress is left to finish. An expansion is
	 * always cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel any pending loads if not saving
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isStarted() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// cancel expanding
		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();     // always call superclass
	}

	/**
	 * Main callback for the service. The Intent contains info on what kind of
	 * operation to run.
	 *
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action and is dropped.
		if (intent == null) {
			; // IGNORE
		} else {
			final String action = intent.getAction();

			if (Audio489892_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio489892_PlaylistManager.EXTRA_FILENAME);
				// If the extra is absent, the default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
				// day. createLoadIntent always puts 0, which turns the age check off.
				final long maxAgeMillis =
						intent.getLongExtra(Audio489892_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								1000 * 60 * 60 * 24);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// if not cancelled, see if it failed or succeeded
					if (cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						// A cancel takes precedence even when a playlist was loaded. That result
						// is dropped and currentPlaylist stays unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						// EXTRA_STATUS carries whatever status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent whyIntent = new Intent();
						whyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						whyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						whyIntent.putExtra(EXTRA_STATUS, status.name());
						whyIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(whyIntent);
					} else {
						if (loadedPlaylist != null) {
							Intent intent_ = new Intent();
							intent_.setAction(BROADCAST_PLAYLIST_LOADED);
							intent_.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							intent_.putExtra(EXTRA_FILENAME, filename);
							intent_.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(intent_);
						}
					}
				}

			} else if (Audio489892_PlaylistManager.ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// This local hides the static field. Writing the static requires the
				// class-qualified name, as below.
				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					final String playlistId = currentPlaylist.id;
					// All four resource ids must be supplied. The default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(Audio489892_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio489892_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still asks
					// for a save. savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(filename)) &&
							intent.getBooleanExtra(Audio489892_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

					// The cancel flag is read only once here. A cancel that arrives during
					// expansion is seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						// PLAYLIST and RESOURCES exist, so start expanding
						// and specifying the Resources

						if (currentPlaylist == null) {
							; // IGNORE
						} else {
							Resources resources = getResources();
							if (resources == null) {
								; // IGNORE
							} else {
								expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
										currentPlaylist.title);
								if (expander == null) {
									; // IGNORE
								} else {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// set default values for some properties
									expander.artist = currentPlaylist.artist;
									expander.album = currentPlaylist.album;
									expander.genre = currentPlaylist.genre;
									expander.artwork = currentPlaylist.artwork;

									// expand to include all files
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is stored before the optional save, which then moves the status
						// on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent intent_ = new Intent();
							intent_.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent_.addCategory(Intent.CATEGORY_DEFAULT);
							// Class-qualified so the static field is written, not the local
							// variable.
							Audio489892_PlaylistManager.currentPlaylist = expandedPlaylist;

							intent_.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(intent_);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (Audio489892_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if no playlist is current or no
				// filename was given.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (Audio489892_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			; // IGNORE
		} else {
			// Cancel is handled here on the main thread because onHandleIntent would queue it
			// behind the request being cancelled. That is also why the fields it touches are
			// volatile.
			if (Audio489892_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()) == true) {
				this.cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass. onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
