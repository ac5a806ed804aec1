package com.valvotia.astrofullalbum;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so list rows and buttons all route into the handlers below.
 */
public class Audio489892 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it to resume the ringtone flow. It differs from the codes 1 to 3
	 * used for the storage permission, so the two kinds of result cannot be confused.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	private static boolean readyFlag = true;
	/**
	 * One resolver shared by every instance of this screen; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
	/**
	 * Background colour reported by onToolbarSwatchReady and applied to the music controls bar;
	 * left untouched when the swatch reports -1.
	 */
	private int barColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText", and comparisons with R.string.no_track decide whether the title should
	 * be refreshed from the service or blanked on stop.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; it is null until the binding completes,
	 * which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheServiceConnection.
	 */
	private boolean cacheServiceBound;
	/**
	 * Cache service reached through cacheServiceConnection. When it is null, the download, delete
	 * and play-after-download actions fall back to starting AudioCacheService with an intent
	 * instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference so a stopped
	 * screen does not receive its result.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info description, saved and restored across recreation and
	 * reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by the track-info dialog. fillStreamTrackInfo or the music info listener fills
	 * these fields, they are saved in onSaveInstanceState and restored in onCreate, and an empty
	 * or null field hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog (id 3). It is saved as
	 * "GettingTrackInfo", and a restored non-null value makes onCreate force a fresh playlist
	 * expansion.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info lookup. cancelLoadTask, the progress dialog's cancel listener and onDestroy
	 * cancel it; the listeners set it back to null when results arrive.
	 */
	InfoTask pendingTask;
	/**
	 * Url of the last stream whose info lookup returned null. isNewHtml compares against it so the
	 * same stream is not queried again. Being volatile, a write made on one thread is seen by
	 * reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need the playlist manager to expand them; it decides whether
	 * onStop saves and onRestart reloads the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played as soon as both the service and the playlist are
	 * available; onServiceConnected or refreshPlaylistView clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view is expanded to show progress; null before the options
	 * menu exists or when the menu drops the refresh item.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was requested before refreshItem existed. onCreateOptionsMenu
	 * starts the animation once the item is available, and the flag is saved as
	 * "StartProgressWhenActionReady" so a recreated screen resumes it.
	 */
	private boolean refreshProgressRunning;
	/**
	 * Keeps the refresh item in the options menu; only expandable playlists set it.
	 */
	private boolean needsRefresh;
	/**
	 * True while the track-info dialog should be visible; saved across recreation and cleared by
	 * the dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist this screen shows. onServiceConnected can replace it with the service's instance,
	 * and PlaylistManagerReceiver can replace it with the one the manager loaded or expanded.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi cacheServiceHolder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills it from AppUtils.getStationId; the share actions use it to fetch the
	 * station name when there is no track text to share.
	 */
	int appTitleResId = -1;
	/**
	 * Ringtone request waiting for a permission result: the code (1 ringtone, 2 notification, 3
	 * alarm) and the playlist position. Both fields are -1 when nothing is pending, and every
	 * dialog cancel or finished result resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestPosition = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a quick series of messages replaces the visible text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Tints for the controls, replaced by applyThemeColors; active is used for enabled modes and
	 * the transport buttons, inactive for disabled shuffle or repeat indicators.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound is true between onServiceConnected and a disconnect or onStop; serviceBinding
	 * is true from bindService until onStop unbinds, which keeps onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context menu entries; each one both adds its item in onCreateContextMenu
	 * and allows its action in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Next visibility the blinker applies to the elapsed-time label; flipped on every blink.
	 */
	private boolean titleVisible = false;
	/**
	 * Created when the activity is constructed, so it posts to the main thread; the info listeners
	 * use it to update dialogs from result callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
	 * precedence over autoPlayPending and is cleared once acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Completes the binding that onStart or playTrackAt starts, then brings this screen and the
	 * service onto one playlist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder wraps the service in a holder whose get() result is checked for null
			// below before the service is used.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			// Drawn before the playlist reconciliation below, so the controls first reflect
			// whatever the service is already doing.
			updatePlaybackUi();
			if (audioService != null)
			{
				// A service paused on this playlist shows its state by blinking the elapsed time,
				// just as the Paused broadcast does.
				if (isPlayingThisPlaylist())
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
			}

			// Both the service and the local playlist are needed; if the playlist is still
			// loading, PlaylistManagerReceiver performs the hand-off when it arrives.
			if ((playlist != null) && (audioService != null))
			{
				// Get the currently playing playlist, if any
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// If the service already plays the same playlist,
					// use its instance here
					if (playlist.matches(servicePlaylist))
					{
						// Sharing one instance means the current index, shuffle order and player
						// state shown in the list are the same ones the service uses.
						playlist = servicePlaylist;

						audioService.playerType = 0;
						audioService.setForceRestart(false);

						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Just pass the playlist to the audio service
					audioService.setPlaylist(playlist);

					audioService.playerType = 0;
					audioService.setForceRestart(false);
				}

				// An explicit track wins over the generic auto-play flag; both are cleared so a
				// later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Reapply the shuffle and repeat mode indicators
			updateShuffleIcon(getShuffleMode());
			// Indicators come from the stored preferences, not the service, so they match the menu
			// checks in onPrepareOptionsMenu.
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * Connection for the cache service; once connected, cache actions call the service directly
	 * instead of sending intents.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;

			// The cache service is given the shared data file name first and then this screen's
			// own cache file, in that order, as soon as it connects.
			audioCacheService.select("audio_cache.dat");
			audioCacheService.prefetch("Audio489892_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheServiceHolder = null;
		}
	};
	/**
	 * Each run flips currentTimeView between visible and invisible, so the elapsed time blinks
	 * while playback is paused; stopTitleBlink stops it and leaves the label visible.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// titleVisible starts false, so the first run hides the label and the second shows
				// it again.
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE :
					View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed time and posts itself again after 1000 ms for as long as
	 * the service reports playing. When playback stops the chain ends, and updatePlaybackUi starts
	 * a new one on the next Playing state.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int position = audioService.getPosition();
			// A position of -1 means the service has no position yet; the label then reads 0:00
			// instead of a formatted time.
			if (position != -1)
			{
				seekBar.setProgress(position);
				String positionString = TimeFormat.format(position);
				setCurrentTimeText(positionString);
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				// Update the progress periodically
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Song" with album "A" and artist "B" gives "Song
	 * (A, B)"; the parts in brackets are album, artist and year, in that order, and missing
	 * ones are skipped. When the item has a shareable uri it is appended after a space. With
	 * neither title nor uri the text is empty.
	 */
	private String describeItem(AudioItem item)
	{
		String fileTitle = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear)
				{
					String fileDesc = itemTitle + " (";
					if (hasAlbum)
					{
						fileDesc += album;
						if (hasArtist)
							fileDesc += ", " + artist;
						if (hasYear)
							fileDesc += ", " + year;
					}
					else if (hasArtist)
					{
						fileDesc += artist;
						if (hasYear)
							fileDesc += ", " + year;
					}
					else if (hasYear)
					{
						fileDesc += year;
					}
					fileDesc += ")";
					itemTitle = fileDesc;
				}

				if (item.hasUrl())
				{
					if (itemTitle.length() > 0)
						itemTitle += " ";
					itemTitle += item.url;
				}
				fileTitle = itemTitle;
			}
			else
			{
				// Make sure there's a filename to use
				String filename = item.url;
				if ((filename != null) && (filename.length() > 0))
					fileTitle = item.url;
			}
		}
		// Returning an empty string instead of a "listening to" sentence lets both share paths
		// detect that nothing was found and fall back to the station name.
		return (fileTitle.length() > 0) ? getString(R.string.listening_to, fileTitle) : "";
	}

	/**
	 * Request codes 1, 2 and 3 mean ringtone, notification sound and alarm sound. They match the
	 * context menu group ids and the cases in onRequestPermissionsResult. The position is stored
	 * in pendingRequestPosition so that an asynchronous permission result can resume with it; -1 in
	 * both fields means nothing is pending.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingRequestPosition = position;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int checkPermission = ContextCompat.checkSelfPermission(this, permission);
		boolean hasPermission = (checkPermission == PackageManager.PERMISSION_GRANTED);
		// Without storage permission the request is deferred: either a rationale dialog is shown
		// first or the system prompt is opened, and onRequestPermissionsResult later finishes the
		// job using pendingRequestPosition.
		if (!hasPermission)
		{
			boolean showRequestPermissionExplanation =
				ActivityCompat.shouldShowRequestPermissionRationale(
					this, permission);
			// The rationale dialog reuses pendingRequestCode when asking, so a positive answer
			// carries the same 1 to 3 code into onRequestPermissionsResult; any other answer or a
			// cancel drops the pending request.
			if (showRequestPermissionExplanation)
			{
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio489892.this,
									new String[]{permission}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRequestPosition = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestPosition = -1;
					}
				};

				showConfirmDialog(msg, dialogListener, cancelListener);
			}
			else
			{
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
					new String[]{permission}, requestCode);
			}
		}
		else
		{
			// With permission already granted the ringtone is set at once and the pending pair is
			// cleared; a code outside 1 to 3 just clears it.
			switch (requestCode)
			{
				case 1:
				{
					setRingtoneFromPlaylist(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtoneFromPlaylist(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtoneFromPlaylist(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingRequestPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this screen's saved playlist file, accepting it
	 * only if it is no older than maxAgeMillis; onCreate passes a one-day limit (86400000 ms) or
	 * 0. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist again.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent importIntent = new Intent("com.valvotia.astrofullalbum.Audio489892.PlaylistManager.action.LOAD",
			null, this, Audio489892_PlaylistManager.class);
		importIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489892_playlist.json");
		importIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(importIntent);
	}

	/**
	 * Fills the track-info fields for a live stream. With real info the title gets two line breaks
	 * and the info text appended, and the stream block lists online status, current and total
	 * listeners, peak, maximum and bitrate, one per line. Artist, album and year are emptied so
	 * the dialog hides those rows.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcastText;
		// Compared by reference with StreamInfo.empty(), the value the info listener substitutes
		// when a stream returns nothing, so that case falls through to the plain title.
		if ((info != null) && (info != StreamInfo.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (info.getText().length() > 0) ?
				item.title + lineSeparator + lineSeparator + info.getText() : item.title;
			String onlineStatus = getString((info.onlineStatus != 0) ? R.string.metadata_status_online :
				R.string.metadata_status_offline);
			shoutcastText =
				onlineStatus + lineSeparator +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
					getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the stream info listener; the fields are cleared at once, but the dialog work is
	 * posted to the main thread. There the progress dialog is removed before dialog 2 is filled
	 * and shown, so the two never appear together.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		pendingTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	// Cancels and forgets the running track-info lookup, as dialog 3's cancel listener does.
	void cancelLoadTask()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
	}

	// A fresh track-info dialog starts scrolled to the top.
	void prepareDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Writes all six track-info fields to the debug log under the tag "Audio489892", separated by
	 * slashes.
	 */
	void logTrackInfo()
	{
		Log.d("Audio489892", "Track info: " + trackInfoTitle + " / " + trackInfoArtist + " / " + trackInfoAlbum
			+ " / " + trackInfoYear + " / " + trackInfoShoutcast + " / " + trackInfoDescription);
	}

	/**
	 * SEQUENTIAL resets the drawable and applies the inactive tint; SHUFFLE keeps the drawable and
	 * applies the active tint; any other value resets the drawable, applies the inactive tint and
	 * returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE:
				{
					color = activeColor;
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist, then the service's playlist, then the indicator,
	 * then the "PLAYLIST_MODE" preference, and finally shows msg if it is not empty. Menu items
	 * pass null, so they change the mode without a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		// Update playlist
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Note: This might be null because this method might
		// be called before the playlist is set from onServiceConnected
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is shuffled on its own only when there is no local playlist or it
			// does not hold the same items; otherwise the local shuffle above is taken as enough.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
				((playlist == null) || !servicePlaylist.sameItemsAs(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		// Set indicator icon
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				// Save shuffle mode to preferences
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				// getShuffleMode treats this preference as the current mode, so the toggle in
				// onClick depends on this write.
				ed.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}

	/**
	 * OFF or an unknown value shows the plain repeat icon with the inactive tint, ONE_TRACK shows
	 * the repeat-one icon with the active tint, and ALL_TRACKS shows the plain icon with the
	 * active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// A second setColorFilter replaces the filter set just before, so the active
					// tint is what is displayed.
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Updates the service first, then the local playlist, the indicator and the "REPEAT_MODE"
	 * preference; getRepeatMode later reads that preference back as the current mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// Update playlist
		if (audioService != null)
			audioService.setRepeat(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Set indicator icon
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				// Save repeat mode to preferences
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}

	/**
	 * OK and Cancel share one click listener that decides by the button code, while dismissing
	 * with Back goes to cancelListener; the pending-request callers reset their state in both
	 * places.
	 */
	private void showConfirmDialog(String msg,
								   DialogInterface.OnClickListener dialogListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(msg)
			.setPositiveButton(android.R.string.ok, dialogListener)
			.setNegativeButton(android.R.string.cancel, dialogListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause appears only when enablePause is true and
	 * the service holds this playlist. The button views are looked up the first time and cached.
	 */
	private void updatePlayPauseButtons(boolean enablePause)
	{
		// Considering whether it's playing this playlist or not
		boolean playThisList = enablePause && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playThisList)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playThisList)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise checks
	 * the disk for the path the cache service resolves for that name.
	 */
	private boolean cacheFileExists(String filename)
	{
		return (audioCacheService != null) && (filename != null) && (filename.length() > 0) &&
			new File(audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * True for any non-null url other than the one stored in lastBadHtml. For example, after
	 * stream X returns no info, lastBadHtml is X and the next request for X shows empty info at
	 * once instead of querying again.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * Changing a ringtone also needs the write-settings grant, which cannot be requested with a
	 * runtime prompt, so the user is sent to the system settings page for this package;
	 * onActivityResult receives code 50 and resumes with the stored code and position.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingRequestPosition = position;

		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.valvotia.astrofullalbum"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRequestPosition = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestPosition = -1;
			}
		};
		showConfirmDialog(msg, dialogListener, cancelListener);
	}

	// Hands the loaded playlist to the audio service, keeping the current track selected
	private void syncServicePlaylist(Playlist srcPlaylist)
	{
		// Nothing happens without a connected service or a source playlist; when the service has
		// no playlist yet it simply receives srcPlaylist.
		if ((audioService != null) && (srcPlaylist != null))
		{
			Playlist destPlaylist = audioService.getPlaylist();
			if (destPlaylist != null)
			{
				Playlist.prepare();
				// If the service already holds this screen's own instance, the index lookup is
				// skipped and only the state copy and hand-off run.
				if (!destPlaylist.isIdentical(playlist))
				{
					// The service is playing some other playlist, so it is left untouched and
					// srcPlaylist keeps its own selection.
					if (!destPlaylist.matches(srcPlaylist))
					{
						return;
					}
					// The service's index may not point at what it is actually playing; the
					// playing item is then searched for in srcPlaylist, first by item and then by
					// url. For example, service index 3 with the playing track at source position
					// 5 selects 5.
					int destPlaylistIndex = destPlaylist.currentIndex();
					if ((destPlaylistIndex == -1) ||
						(!AudioItem.sameTrack(destPlaylist.getItem(destPlaylistIndex), audioService.getCurrentItem())))
					{
						AudioItem playerItem = audioService.getCurrentItem();
						if (playerItem != null)
						{
							destPlaylistIndex = srcPlaylist.indexOf(playerItem);
							if (destPlaylistIndex == -1)
							{
								destPlaylistIndex = srcPlaylist.indexOfUrl(playerItem.url);
							}
						}
						else
						{
							destPlaylistIndex = -1;
						}
					}

					// If an equivalent track was found, indicate that it's selected
					if (srcPlaylist.isValidIndex(destPlaylistIndex))
					{
						srcPlaylist.setCurrentIndex(destPlaylistIndex);
					}
				}
				// Copying the player state lets the list rows show playing or paused markers for
				// the adopted playlist.
				srcPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(srcPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Empty or null messages are ignored; otherwise the reused toast is updated and shown.
	 */
	private void showToast(String msg)
	{
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * color -1 asks for the foreground colour of the toolbar theme, which also means a real colour
	 * whose int value is -1 cannot be passed in. The inactive tint is a blend computed from the
	 * toolbar theme when it exists, otherwise the same as the active one.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.findThemeResource(this, R.attr.toolbar_theme);
			// Without a toolbar theme, activeColor keeps its previous value.
			if (toolbarTheme != 0)
			{
				android.content.res.Resources.Theme toolbarStyle = ThemeUtils.loadThemeStyle(this, toolbarTheme);
				color = ThemeUtils.colorFromStyle(toolbarStyle);
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.findThemeResource(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			android.content.res.Resources.Theme toolbarStyle = ThemeUtils.loadThemeStyle(this, toolbarTheme);
			inactiveColor = ThemeUtils.blendColor(toolbarStyle, activeColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Indicators start with the inactive tint here; updateShuffleIcon and updateRepeatIcon
		// later apply the tint for the current mode.
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
	}

	/**
	 * Setting a ringtone needs mounted external storage, a non-stream item and, for TYPE_RINGTONE,
	 * a phone radio; every refusal is a long toast. A valid request is handed to
	 * SetRingtoneService with the item, the playlist folder and the type, and its outcome is
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneFromPlaylist(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String msg = null;

			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.source.isStream())
					{
						msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}
					else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					msg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				msg = getString(R.string.error_no_playlist);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// No external storage for ringtones, so bail out
			String typeName = getTypeLabel(ringtoneType);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up on first use and caches it; onStop does not clear this cache.
	 */
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Selects index in the local playlist and only continues if the adapter has an item there and
	 * the service is connected. The service then receives the playlist and a play intent carrying
	 * TRACK_INDEX.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null)
		{
			trackItem = adapter.getItem(index);
		}
		if (trackItem == null)
		{
			return;
		}
		if (audioService == null)
		{
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 0;
		audioService.setForceRestart(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", index);
		startService(intent);
		// Dropping the cached title view makes updatePlaybackUi take the title again from the
		// service, since a null view is one of its refresh conditions.
		trackTitleView = null;
		// After a disconnect the play intent is also used to bind again; onServiceConnected then
		// redraws the controls, so the redraw here is skipped.
		if (serviceBound == false)
		{
			serviceBinding = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updatePlaybackUi();
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Produces the string "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getTypeLabel(int type)
	{
		String typeLabel;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeLabel = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeLabel = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				typeLabel = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeLabel;
	}

	/**
	 * statusText is recorded before the view lookup, so saved state and the no_track checks stay
	 * correct even when the title view is missing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Starts a fresh expansion: a new playlist carrying the stored shuffle and repeat modes is
	 * made the manager's current playlist, then the manager is given the four track resource
	 * arrays and the file name, with SAVE_AFTER_EXPANDING. The result comes back as
	 * PLAYLIST_EXPANDED, which stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.valvotia.astrofullalbum.Audio489892.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio489892_PlaylistManager.class);

		// Create a new playlist instance with the current shuffle and repeat modes
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

		playlistBuilder.globalPlaylistKey = "Audio489892/playlist_923712_495624_489892";
		playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.playlistId = getClass().getName();

		// Stored before startService so the manager finds the new playlist when it handles the
		// intent.
		Audio489892_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		// Used by the PlaylistManager
		expandIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio489892_track_files);
		expandIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio489892_track_titles);
		expandIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio489892_track_descriptions);
		expandIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio489892_track_types);
		expandIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489892_playlist.json");
		expandIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Start the progress animation
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the current playlist, scrolls to
	 * the row saved as "listIndex", and then handles any pending auto-play. Nothing happens before
	 * onCreate has found the recycler view.
	 */
	private void refreshPlaylistView()
	{
		// Create adapter if it doesn't exist, or update if it does
		if (playlistView == null)
			return;
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new AudioListAdapter(this,
				this, this, playlist, R.layout.audio_list_row_audio489892));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to last position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Process a pending auto-play request
		if (playlist != null)
		{
			if (audioService != null)
			{
				boolean playThisList = false;
				if (autoPlayTrack >= 0)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					playThisList =
						playlist.matches(servicePlaylist);
					// Auto-play starts only when the service is stopped, or paused on another
					// playlist, so a track already playing or paused on this playlist is not
					// restarted.
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playThisList))
					{
						playTrackAt(autoPlayTrack);
					}
					// Cleared even when nothing was played, so the request from the launch intent
					// is used at most once.
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					playThisList =
						playlist.matches(servicePlaylist);
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playThisList))
					{
						playTrackAt(0);
					}
				}
				// Cleared here only when the service is connected; otherwise onServiceConnected
				// still sees the request.
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Uses one fixed file name that does not depend on this class, so any screen reading the same
	 * name shares the shuffle and repeat modes.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.valvotia.astrofullalbum.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads "REPEAT_MODE", defaulting to OFF. Enum valueOf either returns a value or throws on an
	 * unknown name, so the fallbacks to the playlist and the service are reached only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null)
		{
			String repeatModeName = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null)
		{
			// Fall back to the playlist's, then the audio service's repeat mode
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null)
		{
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null)
		{
			// Fall back to the playlist's, then the audio service's shuffle mode
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the playlist's player state and
	 * current index, in this activity's private preferences; refreshPlaylistView scrolls back to
	 * that row. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackPosition()
	{
		// Save scroll position
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences preferences = Audio489892.this.getPreferences(
				Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor ed = preferences.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", index);

					// Save player state
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.currentIndex());
					}

					// Commit edits
					ed.commit();
				}
			}
		}
	}

	/**
	 * Decided only by Playlist.matches against the service's playlist, not by whether anything is
	 * playing; a service stopped on this playlist still counts.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null)
		{
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.matches(servicePlaylist))
					return true;
			}
		}
		return false;
	}

	/**
	 * Before API 23 the write-settings grant is given at install time, so it is treated as
	 * granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Verify permission
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}

	/**
	 * Only a TelephonyManager reporting PHONE_TYPE_NONE means no telephony; a missing manager
	 * counts as having it.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	/**
	 * With the menu item available the progress view is expanded at once and nothing stays
	 * pending; without it the flag records the request so onCreateOptionsMenu can start the
	 * animation later.
	 */
	private void startRefreshAnimation()
	{
		boolean progressRunning = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressRunning = false;
		}
		refreshProgressRunning = progressRunning;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressRunning = false;
	}

	/**
	 * Looks up the seek bar again on every call because onStop clears it. If this playlist is in
	 * the service, the bar is enabled and synced to the track and a user seek is sent to the
	 * service; otherwise all controls are reset to the no-track state.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The bar's range is the track duration, so progress values are positions in
					// the same unit the service reports and seekTo accepts.
					seekBar.setMax(audioService.getDuration());

					// Set initial settings
					if ((trackTitleView == null) ||
						(statusText == null) ||
						(statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getPosition();
					String timeText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);
					int totalDuration = audioService.getDuration();
					timeText = (totalDuration != -1) ?
						TimeFormat.format(totalDuration) : "0:00";
					setTotalTimeText(timeText);

					// Starts the one-second progress chain; progressRunnable keeps reposting
					// itself only while playback continues.
					if (audioService.isPlaying())
					{
						// Update the progress periodically
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek; progress set by code also triggers this
						// callback, and the check keeps it from seeking.
						if (fromUser && (audioService != null))
						{
							// Adjust playback if it's playing this playlist
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			// The list is redrawn too, so rows drop any playing or paused marks.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Publishes the current playlist to the manager and asks it to write the playlist file; the
	 * PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist()
	{
		Intent exportIntent = new Intent("com.valvotia.astrofullalbum.Audio489892.PlaylistManager.action.SAVE",
			null, this, Audio489892_PlaylistManager.class);
		exportIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME",
			"Audio489892_playlist.json");

		Audio489892_PlaylistManager.setCurrentPlaylist(playlist);
		startService(exportIntent);
	}

	/**
	 * Nothing happens while the time view has not been looked up yet.
	 */
	private void stopTitleBlink()
	{
		if ((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id for the action (6 track info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and the playlist position as its item id, which onContextItemSelected reads
	 * back. The ringtone entry also needs telephony, matching the check in
	 * setRingtoneFromPlaylist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				String contextMenuTitle = item.title;
				menu.setHeaderTitle(contextMenuTitle);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// The menu must have a title
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set ringtone, notification sound, alarm and share
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio489892_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Resolved through the shared static resolver with the key "material".
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Back from the write-settings screen: if the grant is now present and a request is pending,
	 * the flow continues to the storage permission step; otherwise the request is dropped. super
	 * still receives every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			boolean canWrite = canWriteSettings();
			if (canWrite)
			{
				if ((pendingRequestCode != -1) && (pendingRequestPosition != -1))
				{
					// Permission has been granted. Set the ringtone
					setRingtoneWithPermission(pendingRequestCode, pendingRequestPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		// Play hands the local playlist to the service and plays its current index (0 without a
		// playlist); pause and stop only send intents to the service.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int trackIndex = 0;
				if (playlist != null)
				{
					trackIndex = playlist.currentIndex();
				}
				intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", trackIndex);

				intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// With this playlist in the service, previous and next go through the service;
			// otherwise only the local selection moves and the list is redrawn, with nothing
			// playing.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any stored mode other than
			// SEQUENTIAL turns it off.
			Playlist.ShuffleMode newMode = null;
			String msg = null;
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				newMode = Playlist.ShuffleMode.SHUFFLE;
				msg = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				msg = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(newMode, msg);
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode newMode = null;
			String msg = null;

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example ONE_TRACK
			// becomes ALL_TRACKS with the repeating_all_songs toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode)
			{
				case OFF:
				{
					newMode = Playlist.RepeatMode.ONE_TRACK;
					msg = getString(R.string.repeating_current_song);
					break;
				}
				case ONE_TRACK:
				{
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					msg = getString(R.string.repeating_all_songs);
					break;
				}
				case ALL_TRACKS:
				{
					newMode = Playlist.RepeatMode.OFF;
					msg = getString(R.string.repeat_is_off);
					break;
				}
				default:
				{
					return;
				}
			}

			setRepeatMode(newMode, msg);
		}
	}

	/**
	 * The item id is a playlist position and the group id chooses the action. Each group listed
	 * here returns true, even when its checks fail and nothing happens; only NO_POSITION and
	 * unknown groups go to the parent class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		String msg = null;

		final int position = item.getItemId();

		// Items without a position are handled by the parent class
		if (position == RecyclerView.NO_POSITION)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Only records the item and opens the progress dialog (id 3); onPrepareDialog starts
			// the lookup that fills it.
			case 6: // Track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.source.isStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 1: // Ringtone
			{
				// Setting a ringtone needs the write-settings grant first and the storage
				// permission second; each path stores the code and position so the chain can
				// resume after the user returns.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
					return true;
				}
				break;
			}
			case 2: // Notification sound
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
					return true;
				}
				break;
			}
			case 3: // Alarm sound
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
					return true;
				}
				break;
			}
			case 4: // Share
			{
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// An empty description falls back to the station name, so a share
							// always has some text.
							String fileTitle = describeItem(audioItem);
							if (fileTitle.length() == 0)
							{
								fileTitle = getString(R.string.listening_to, AppUtils.getStationName(this,
									appTitleResId));
							}

							// Create share intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, fileTitle);
						}
						else
						{
							msg = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						msg = getString(R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			// Builds a play intent for this position and wraps it in a PendingIntent that the
			// cache service fires once the download finishes. A second PendingIntent carries the
			// playlist load intent, so the playlist can be loaded again before the track plays.
			case 11: // Download and play when finished
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isStream())
					{
						// Every PendingIntent gets its own request code from RequestCodes.nextCode().
						// PendingIntents that differ only in extras count as the same, so sharing
						// a code would merge separate requests.
						int requestCode = RequestCodes.nextCode();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.valvotia.astrofullalbum.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_MANAGER_PREFIX",
							Audio489892_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty()))
						{
							playIntent.putExtra("com.valvotia.astrofullalbum.extra.TITLE", title);
						}
						Intent loadIntent = Audio489892_PlaylistManager.createLoadIntent(this, "Audio489892_playlist.json");
						playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
							}
							else
							{
								// Let the cache service start and play after the download
								Intent cacheIntent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// Reached only when no PendingIntent was returned; the error is shown and
						// the menu event still counts as handled.
						msg = getString(R.string.error_unable_to_start_audio_service);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			case 12: // Download
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isStream())
					{
						// A connected cache service is called directly; otherwise the same
						// download is requested by starting the cache service with AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.url);
							return true;
						}
						Intent cacheIntent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", audioItem.url);
						cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			}
			case 13: // Cancel download
			{
				// Cancelling needs the connected cache service, as there is no intent fallback for
				// it.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15: // Play
			{
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: // Pause
			{
				// Pause and stop act only when the service holds this playlist and the position is
				// playable, so a context menu on this screen cannot stop another playlist.
				if ((audioService != null) && (playlist != null))
				{
					boolean isPlaying = playlist.matches(audioService.getPlaylist());
					if (isPlaying && playlist.isPlayable(position))
					{
						audioService.playerType = 0;
						audioService.setForceRestart(false);
						intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 17: // Stop
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean isPlaying = playlist.matches(audioService.getPlaylist());
					if (isPlaying && playlist.isPlayable(position))
					{
						audioService.playerType = 0;
						audioService.setForceRestart(false);
						intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 18: // Stop and reset progress
			{
				// Rewinds the service if this track is the one loaded and, in either case, resets
				// the stored cache progress for the url to 0; the list is redrawn whenever
				// something was reset.
				if ((audioService != null) && (playlist != null))
				{
					boolean redrawView = false;
					boolean isPlaying = playlist.matches(audioService.getPlaylist());
					if (isPlaying && playlist.isPlayable(position))
					{
						audioService.playerType = 0;
						audioService.setForceRestart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(position), 0);
						}
						redrawView = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUrl(position), 0);
						redrawView = true;
					}

					if (redrawView)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19: // Delete
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.delete(audioItem.url);
							return true;
						}
						Intent cacheIntent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", audioItem.url);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Setup order matters: the control stub must be inflated before its buttons can be wired, the
	 * recycler must exist before refreshPlaylistView runs, and saved state is restored before
	 * deciding how to load the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio489892_activity_title);

		// Inflate music_controls stub
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout rather than replacing
			// it.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// Get music control buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Setup playlist recycler view
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// The station id is only looked up if nothing has set it yet; the share fallbacks use it.
		if (appTitleResId == -1)
		{
			appTitleResId = AppUtils.getStationId(this);
		}

		boolean restartIfStopped = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys read here must match those written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running when the screen was destroyed makes restartIfStopped true,
			// which forces a fresh expansion below.
			restartIfStopped |= (trackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding, its broadcast will bring the playlist,
		// so only the refresh state and animation are restored; otherwise the playlist is loaded,
		// or built from the bundled arrays when nothing needs expanding.
		if (!Audio489892_PlaylistManager.isLoadingOrExpanding(this))
		{
			boolean hasUri = Playlist.isExpandable(this, R.array.Audio489892_track_types, R.array.Audio489892_track_files);
			playlistExpandable = hasUri;
			if (playlistExpandable)
			{
				// Show the refresh button for expandable playlists
				needsRefresh = true;

				// Equal to one day in milliseconds.
				long maxAgeMillis = 86400000L;

				if (showingTrackInfo || restartIfStopped)
				{
					// Pass 0 to maxAgeMillis to force
					// reexpansion.
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			}

			else
			{
				// All tracks are bundled with the app, so build the playlist directly
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

				playlistBuilder.globalPlaylistKey = "Audio489892/playlist_923712_495624_489892";
				playlistBuilder = playlistBuilder.withResources(this, R.array.Audio489892_track_files,
					R.array.Audio489892_track_titles,
					R.array.Audio489892_track_descriptions,
					R.array.Audio489892_track_types);
				playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.playlistId = getClass().getName();

				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On recreation the expandable and refresh flags restored from the bundle are kept;
			// only a first creation works them out again.
			if (savedInstanceState == null)
			{
				boolean hasUri = Playlist.isExpandable(this, R.array.Audio489892_track_types, R.array.Audio489892_track_files);
				playlistExpandable = hasUri;
				needsRefresh = playlistExpandable;
			}

			// Restore the refresh progress
			if (Audio489892_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the current display rotation
		Display display = ((WindowManager)
			getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the colours from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it each
			// time the dialog is shown; both OK and cancel clear showingTrackInfo, so a recreated
			// screen does not reopen it.
			case 2: // Track info
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, clickListener)
					.setOnCancelListener(cancelListener)
					.create();
			}
			case 3: // Loading track info
			{
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
				// creates a new one and onPrepareDialog starts a new lookup.
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel download and remove dialog
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned as an action with its own icon; with showShareAction false it
		// is removed from the menu.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; once it is found, an animation
		// requested earlier is started.
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressRunning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Any running lookup is cancelled and the service reference dropped, so late callbacks
		// find nothing to act on.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		titleBlinker.stop();

		super.onDestroy();
	}

	/**
	 * Items handled here return true; the rest, including both shuffle items after their mode has
	 * been applied, are passed to the parent class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent = null;
		String msg = null;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Always answers with the no_current_track toast.
				msg = getString(R.string.no_current_track);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before expanding, so refreshPlaylistView can scroll
				// back to it when the expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				// Share the now playing text, which may not be from this playlist
				String fileTitle = "";
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String trackTitle = audioService.getTitle();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
						(!trackTitle.equals(getString(R.string.no_track))))
					{
						fileTitle = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && audioItem.hasUrl())
					{
						if (fileTitle.length() > 0)
							fileTitle += " ";
						fileTitle += audioItem.url;
					}
				}
				else if ((playlist != null) && (playlist.currentIndex() != -1))
				{
					AudioItem audioItem = playlist.getCurrent();
					fileTitle = describeItem(audioItem);
				}
				if (fileTitle.length() == 0)
				{
					fileTitle = getString(R.string.listening_to, AppUtils.getStationName(this,
						appTitleResId));
				}

				// Create share intent
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, fileTitle);
				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
			{
				handled = false;
			}
		}

		if (handled)
		{
			return true;
		}
		else
		{
			// Defer the remaining items to the parent class
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	@Override
	protected void onPause()
	{
		// The list position and player state are saved every time the screen leaves the
		// foreground.
		super.onPause();
		savePlaybackPosition();

		configChanging = false;
	}

	/**
	 * Dialog 2 shows the stored track-info fields; dialog 3 starts the lookup that will replace it
	 * with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2: // Track info
			{
				// Each of artist, album, year, stream block and description shows its heading,
				// divider and text when the field is non-empty and hides all three otherwise; an
				// empty title shows track_has_no_title.
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						String title = trackInfoTitle;
						if ((title == null) || (title.length() == 0))
						{
							title = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(title);
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistDividerView != null)
						{
							artistDividerView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistDividerView != null)
						{
							artistDividerView.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumDividerView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumDividerView != null)
						{
							albumDividerView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumDividerView != null)
						{
							albumDividerView.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearDividerView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearDividerView != null)
						{
							yearDividerView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearDividerView != null)
						{
							yearDividerView.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastDividerView != null)
						{
							shoutcastDividerView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastDividerView != null)
						{
							shoutcastDividerView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionDividerView != null)
						{
							descriptionDividerView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the new text is laid out; the
								// saved offset is restored only when a description is shown.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Restore the saved scroll position
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionDividerView != null)
						{
							descriptionDividerView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: // Loading track info
			{
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					// A stream is queried unless it is the url that last returned no info; that
					// url gets empty info at once, so dialog 2 shows only the title.
					if (item.source.isStream())
					{
						if (isNewHtml(item.url))
						{
							trackInfoItem = item;

							// Asynchronously load and show stream extra info
							InfoListener streamListener = new InfoListener()
							{
								@Override
								public void onInfoFound(StreamInfo info)
								{
									if (info == null)
									{
										// Remember the stream that gave no info
										lastBadHtml = item.url;
										// StreamInfo.empty() makes fillStreamTrackInfo take its
										// no-info branch, and lastBadHtml stops the same stream
										// from being queried next time.
										info = StreamInfo.empty();
									}
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
							pendingTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.url});
							return;
						}

						// Show the most recent info
						showTrackInfo(item, StreamInfo.empty());
						return;
					}

					trackInfoItem = item;
					// Shared by the asset and remote lookups. It clears the pending state, then on
					// the main thread replaces the progress dialog with dialog 2, using the item
					// title when the found title is missing or empty.
					InfoListener musicListener = new InfoListener()
					{
						@Override
						public void onInfoFound(final StreamInfo info)
						{
							pendingTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ?
											info.title : item.title;
										trackInfoArtist = (info != null) ? info.artist : "";
										trackInfoAlbum = (info != null) ? info.album : "";
										trackInfoYear = (info != null) ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Bundled tracks are opened from the assets, under the playlist folder when
					// one is set; for example folder "audio" and url "a.mp3" give "audio/a.mp3".
					// Other tracks are looked up remotely by url.
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(musicListener);
						pendingTask = assetInfoTask;
						try
						{
							String pathname = item.url;
							String audioFolder = (playlist != null) ? playlist.folder : null;
							String assetFileName;
							if ((audioFolder == null) || ("".equals(audioFolder)))
							{
								assetFileName = pathname;
							}
							else
							{
								assetFileName = audioFolder + "/" + pathname;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										Toast.makeText(Audio489892.this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
									}
								});
							}
							return;
						}
					}

					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(musicListener);
					pendingTask = remoteInfoTask;
					remoteInfoTask.execute(new String[]{item.url});
					return;
				}

				// No item to look up: the progress dialog is removed and an error toast shown.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							Toast.makeText(Audio489892.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items from the stored modes, the same values the
	 * indicators show; repeat defaults to the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the shuffle mode submenu checks
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				int checkedItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				MenuItem checkedItem = shuffleMenu.findItem(checkedItemId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		// Set the repeat mode submenu checks
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						checkedItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						checkedItemId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem checkedItem = repeatMenu.findItem(checkedItemId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 finish the ringtone request at the stored position when the first grant result
	 * is positive; an empty result array means the prompt was dismissed. The pending pair is
	 * cleared after any code, including ones passed to the parent class.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// If request is cancelled, the result arrays are empty.
			case 1:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromPlaylist(pendingRequestPosition,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromPlaylist(pendingRequestPosition,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromPlaylist(pendingRequestPosition,
						RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingRequestPosition = -1;
	}

	/**
	 * Coming back to an expandable playlist, the saved manager status decides what happens:
	 * EXPANDED expands again, SAVED reloads the file with a one-day limit, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio489892_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the screen is being recreated for a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set the activity configuration changing flag
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key onCreate reads. The dialog scroll position is taken from the live view only
	 * while the track-info dialog is showing; otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the refresh progress state so it can be restored when the menu is recreated
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);

		// Save the current need-refresh state
		outState.putBoolean("NeedRefreshAction", needsRefresh);

		// Save whether or not the current playlist is expandable
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The stored player type is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to local Service
		if ((!serviceBound) && (!serviceBinding))
		{
			serviceBinding = true;
			Intent intent = new Intent("com.valvotia.astrofullalbum.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when it is null, and onStop unregisters it and sets it
		// back to null, so registrations stay paired with unregistrations.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valvotia.astrofullalbum.broadcast.STATE_CHANGED");
			filter.addAction("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED");
			filter.addAction("com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED");
			filter.addAction("com.valvotia.astrofullalbum.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valvotia.astrofullalbum.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.valvotia.astrofullalbum.Audio489892.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valvotia.astrofullalbum.Audio489892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valvotia.astrofullalbum.Audio489892.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valvotia.astrofullalbum.Audio489892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valvotia.astrofullalbum.Audio489892.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Set the play/pause button characteristics
		updatePlaybackUi();
	}

	/**
	 * Unless the manager is already saving or expanding, an expandable playlist is saved here, so
	 * the next load can start from the file.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (Audio489892_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Checks serviceBinding rather than serviceBound, so a bind that has not connected yet is
		// also released.
		if (serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so updatePlaybackUi and setTrackTitle find them again on
		// the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the controls bar unchanged, and the foreground goes to
	 * applyThemeColors, where -1 means using the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			barColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(barColor);
			}
		}

		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.valvotia.astrofullalbum.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results and brings the loaded or expanded playlist into this
	 * screen and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.valvotia.astrofullalbum.Audio489892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the local playlist is replaced, so it compares the service's
				// playlist with the old local one; a service without a playlist also accepts the
				// new one.
				boolean updateService = (audioService != null) &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist srcPlaylist = Audio489892_PlaylistManager.getCurrentPlaylist();
				if (srcPlaylist != null)
				{
					playlist = srcPlaylist;
					// Modes from the preferences are applied over those stored in the loaded file,
					// so the user's latest choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The adopted playlist is written back to the file right after loading.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlaybackUi();

					if ((audioService != null) && isPlayingThisPlaylist()
						&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						// Playback is paused. Blink the time text
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
				return;
			}
			if ("com.valvotia.astrofullalbum.Audio489892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, so the playlist is built again by expanding it.
				expandPlaylist();
				return;
			}
			// Same adoption as for a loaded playlist, without the extra save, since expandPlaylist
			// asks the manager to save after expanding; the refresh animation stops here.
			if ("com.valvotia.astrofullalbum.Audio489892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = (audioService != null) &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist srcPlaylist = Audio489892_PlaylistManager.getCurrentPlaylist();
				if (srcPlaylist != null)
				{
					playlist = srcPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}
			if (!"com.valvotia.astrofullalbum.Audio489892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.valvotia.astrofullalbum.Audio489892.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusMessage = intent.getStringExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS");
				if (statusMessage != null)
				{
					// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING needs
					// action, stopping the refresh animation that expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns service broadcasts into control updates; broadcasts are ignored while the service
	 * holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				// The service is playing a different playlist
				return;
			}
			if ("com.valvotia.astrofullalbum.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.valvotia.astrofullalbum.extra.STATE");
				intent.getIntExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);

				// Preparing shows the new title and the pause button with the time reset; Stopped
				// resets the time, shows play and blanks the title; Playing redraws everything,
				// which restarts the progress chain; Paused shows play and blinks the time.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
					{
						// Set the track title
						if (audioService != null)
							setTrackTitle(audioService.getTitle());

						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) Audio489892.this.findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopTitleBlink();

						if ((statusText != null) &&
							(!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);

						// Blink the time text
						if (titleBlinker != null)
							titleBlinker.start();
						break;
					}
					default:
					{
						break;
					}
				}

				// The rows are redrawn after every state change so their playing marks follow the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED".equals(action))
			{
				// Seek bar position changed
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.valvotia.astrofullalbum.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);
					String timeText = TimeFormat.format(seekPos);
					setCurrentTimeText(timeText);
				}
			}
			else if ("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.valvotia.astrofullalbum.extra.NOW_PLAYING_TEXT");
				if ((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							(!statusText.equals(getString(R.string.no_track))))
						{
							// Blank out the text while playback is stopped
							title = "";
						}
					}
				}
				setTrackTitle(title);
			}
			else if ("com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED".equals(action))
			{
				// Do nothing
			}
			else if ("com.valvotia.astrofullalbum.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the track title.
				String message = intent.getStringExtra("com.valvotia.astrofullalbum.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that matches the cache service's records for this playlist with what is on
	 * disk and what the player is doing; it returns true when any record changed, so onPostExecute
	 * redraws the list. It reads the activity's fields from the background thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] parameters)
		{
			Playlist playlist = Audio489892.this.playlist;
			boolean rv = false;

			if ((playlist != null) && (Audio489892.this.audioCacheService != null))
			{
				// The two values come from CacheSettings; the first decides, together with the
				// file check, whether a pinned or downloaded item keeps its record.
				boolean networkAllowed = CacheSettings.cacheOnWifiOnly();
				boolean queuingAllowed = CacheSettings.autoCacheEnabled();

				if (Audio489892.this.audioService != null)
				{
					boolean isPlayingThisPlaylist =
						Audio489892.this.playlist.matches(Audio489892.this.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.none() is compared in
					// place of its current item.
					AudioItem playerItem = (isPlayingThisPlaylist) ?
						Audio489892.this.audioService.getCurrentItem() : AudioItem.none();

					final int size = Audio489892.this.playlist.size();

					for (int i = 0; (i < size) && (!isCancelled()); i++)
					{
						AudioItem item = Audio489892.this.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean isPlayerVersion = item.isSameTrack(playerItem);

							if (Audio489892.this.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = Audio489892.this.audioCacheService.getItem(uri);
								// A pinned record stays pinned only while the first setting holds
								// and its file exists; a downloaded record is pinned under the
								// same test or else reset to NONE.
								if (cacheItem.pinned)
								{
									if (!(networkAllowed && cacheFileExists(cacheItem.fileName)))
									{
										// The file doesn't exist, remove its stream-only status
										Audio489892.this.audioCacheService.setPinned(uri, false);
										rv = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (networkAllowed && cacheFileExists(cacheItem.fileName))
									{
										Audio489892.this.audioCacheService.setPinned(uri, true);
									}
									else
									{
										// Can't find the file. Mark the uri as NONE
										Audio489892.this.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									rv = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// A queued download is restarted only when automatic caching is
								// allowed; records marked playing or streaming that are not the
								// player's current track are set back to STOPPED.
								if (queuingAllowed && (cacheState == CacheItem.CacheState.QUEUED))
								{
									// Restart a queued download
									if (item.isCacheable() && !item.source.isStream())
									{
										Audio489892.this.audioCacheService.download(item.url);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)) &&
									((!isPlayingThisPlaylist) || (!isPlayerVersion)))
								{
									Audio489892.this.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									rv = true;
								}
							}

							// The player's current track gets STREAMING, PLAYING or PAUSED from
							// the service; a player that is neither playing nor paused leaves the
							// record alone.
							if (isPlayingThisPlaylist && isPlayerVersion)
							{
								CacheItem.CacheState cacheState;
								if (Audio489892.this.audioService.isPlaying())
								{
									cacheState = (Audio489892.this.audioService.isStreaming()) ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!Audio489892.this.audioService.isPaused())
									{
										continue;
									}
									cacheState = CacheItem.CacheState.PAUSED;
								}
								Audio489892.this.audioCacheService.setStatus(uri, cacheState);
								rv = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the pinned and downloaded checks run, since no track
					// can be playing.
					final int size = Audio489892.this.playlist.size();

					for (int i = 0; (i < size) && (!isCancelled()); i++)
					{
						AudioItem item = Audio489892.this.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							if (Audio489892.this.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = Audio489892.this.audioCacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									if (networkAllowed && cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									Audio489892.this.audioCacheService.setPinned(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (networkAllowed && cacheFileExists(cacheItem.fileName))
									{
										Audio489892.this.audioCacheService.setPinned(uri, true);
									}
									else
									{
										Audio489892.this.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								rv = true;
							}
						}
					}
				}
			}

			return new Boolean(rv);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The redraw is skipped when the task was cancelled or nothing changed, and when the
			// list view is gone.
			Boolean updatedRV = (Boolean) result;

			// If cancel came before completion, ignore the result
			if (!isCancelled() && updatedRV && (Audio489892.this.playlistView != null))
			{
				RecyclerView.Adapter adapter = Audio489892.this.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
