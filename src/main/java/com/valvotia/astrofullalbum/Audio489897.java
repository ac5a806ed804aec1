package com.valvotia.astrofullalbum;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio489897 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * The rotation of the default display when the activity was created
     */
    private int displayRotation = -1;
    /**
     * An optional integer index of the audio item in the list that should be automatically
     * selected for playback.
     */
    private int autoPlayTrack = -1;
    /**
     * AudioService if service is bound; null if service is not bound
     */
    private AudioService audioService;
    /**
     * AudioCacheService if service is bound; null if service is not bound
     */
    private AudioCacheService audioCacheService;
    /**
     * True if the AudioService is bound to this activity
     */
    private boolean serviceBound;
    /**
     * True if the current service binding is in progress
     */
    private boolean bindingPending;
    /**
     * ServiceConnection implementation for use with bindService
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            // Set before updatePlaybackUi so the UI update and a later onStop see the connection.
            serviceBound = true;

            // update the UI
            updatePlaybackUi();

            // resume blinking if we happen to be paused already
            if (audioService != null) {
                // The receiver starts blinking only on a Paused broadcast; this covers connecting
                // while the service is already paused on our playlist.
                if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // start playing the specified track if auto-play is requested
            if ((playlist != null) && (audioService != null)) {
                // An empty service playlist is treated like none, and the service is given ours
                // instead.
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    // if our playlist matches the one in the service, copy over any track state
                    // information.
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 0;
                        audioService.setForceRestart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // the service doesn't have a copy of the current playlist, so give it one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);
                }

                // A requested auto-play track wins over refreshPending. Both are cleared so a
                // later reconnection in the same activity does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }


            // update the display based on the playback mode
            Playlist.ShuffleMode mode = getShuffleMode();
            // The indicators follow the saved preference first, not the service's list.
            updateShuffleIndicator(mode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * ServiceConnection implementation for use with bindService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            // select() names the shared cache index before prefetch() names this activity's own
            // cache file; the calls are made in that order.
            cacheServiceBound = true;

            // set the cache index
            audioCacheService.select("audio_cache.dat");

            // set the cache file for this activity
            audioCacheService.prefetch("Audio489897_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cached reference goes with the connection, so nothing keeps using a cache from a
            // dead binding.
            if (cacheApi != null) {
                cacheApi = null;
            }
        }
    };
    /**
     * Local broadcast receiver for audio service broadcasts
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Local broadcast receiver for ringtone broadcasts (for set actions)
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Mirrors AudioService broadcasts onto the controls. Registered in onStart and unregistered in
     * onStop, so it only runs while the activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Creates a new broadcast receiver for audio service broadcasts.
         */
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service is playing our playlist, so another
            // list's playback never drives these controls.
            String action = intent.getAction();

            // ignore broadcasts if the currently playing track is not from our playlist
            if (!isPlayingCurrentPlaylist()) {
                // not our playlist
                return;
            }

            if ("com.valvotia.astrofullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valvotia.astrofullalbum.extra.STATE");
                intent.getIntExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        // Preparing counts as playing for the buttons, so the pause button shows
                        // while a track is still being prepared.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        // reset the seek bar though
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        // reset our UI in case we had connection problems
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // start blinking
                        if (blinkTask != null) {
                            // Only Paused starts the blinker. Every other handled state stops it,
                            // so the time label blinks exactly while paused.
                            blinkTask.start();
                        }

                        break;

                    case Stopped:
                        // reset the seek bar
                        if (seekBar == null) {
                            // onStop clears seekBar, so it is looked up again when a broadcast
                            // arrives before updatePlaybackUi runs.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // if the current text wasn't the "no track" message, clear the status
                        // text.
                        if (statusText != null) {
                            // A stopped player clears the title unless the no-track message is
                            // already shown, which then stays.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the current track's row follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra gives 0, which resets the bar and shows 0:00.
                    int position = intent.getIntExtra("com.valvotia.astrofullalbum.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.valvotia.astrofullalbum.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes the no-track message. A non-empty text is
                // blanked while the service is stopped, unless the label already shows that
                // message.
                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                status = "";
                            }
                        }
                    }
                }
                setTrackTitle(status);
            } else if ("com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED".equals(action)) {
                // ignore this
            } else if ("com.valvotia.astrofullalbum.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title as it is.
                String error = intent.getStringExtra("com.valvotia.astrofullalbum.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Creates a new broadcast receiver for audio cache service broadcasts.
         */
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Creates a new broadcast receiver for ringtone broadcasts.
         */
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valvotia.astrofullalbum.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Local broadcast receiver for playlist manager broadcasts
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reacts to load, expand and error results from Audio489897_PlaylistManager. The new playlist
     * is read through the manager's static getCurrentPlaylist, not from the broadcast itself.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Creates a new broadcast receiver for playlist manager broadcasts.
         */
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService must be computed before playlist is replaced below, because it
            // compares the service's list with the old local one. A service that holds no list at
            // all is always updated.
            if ("com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if this is the playlist that is currently playing, then we need to update
                // the audio service with the new playlist. If the playlist isn't currently
                // playing, then we don't do anything.
                boolean updateService = (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                // save any state that was set before the state load
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                // Both modes are read before the swap and written back after it, so the loaded
                // file cannot override the shuffle and repeat choice the user has now.
                // getShuffleMode and getRepeatMode read the activity preferences first.
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio489897_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // restore the playback state after the load
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // synchronize with the current version. e.g. correct track #
                    syncPlaylist(playlist);

                    // Update UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the load path saves here. Expansions are started with
                    // SAVE_AFTER_EXPANDING set to true, so the expanded branch below does not call
                    // savePlaylist.
                    savePlaylist();

                    if (updateService) {
                        // update the audio service to pick up the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // update the now playing display
                    updatePlaybackUi();

                    // restart blinking the playback UI (if it was blinking before)
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // we couldn't load the playlist, so start an expansion
                expandPlaylist();
            } else if ("com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // if this is the playlist that is currently playing, then we need to update
                // the audio service with the new playlist. If the playlist isn't currently
                // playing, then we don't do anything.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));

                // save any state that was set before the state load
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio489897_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // restore the playback state after the load
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // synchronize with the current version. e.g. correct track #
                    syncPlaylist(playlist);

                    // Update UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        // update the audio service to pick up the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops whether or not the manager had a new playlist.
                stopRefreshProgress();
            } else if ("com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The load/save/expand call failed for some reason
                String statusStr = intent.getStringExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; a
                    // missing extra is skipped by the check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only a failed expansion has a running spinner to stop; load and save
                        // errors change nothing here.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Music controls: the play button
     */
    private ImageButton playButton;
    /**
     * Music controls: the pause button
     */
    private ImageButton pauseButton;
    /**
     * Music controls: the track title label
     */
    private TextView trackTitleView;
    /**
     * Music controls: the current seek position label
     */
    private TextView currentTimeView;
    /**
     * Music controls: the total time label
     */
    private TextView totalTimeView;
    /**
     * Music controls: the seek bar
     */
    private SeekBar seekBar;

    /**
     * Our task for making the current time label blink
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the label and each later tick
                // flips it.
                int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * True if the current time label is shown on the next blink, false if it is hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Update runnable for the seek bar
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself once a second only while the service reports playing, so a pause or
            // stop ends the loop.
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();

                // -1 means no position is known, and the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // call back to refresh the seek bar
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * For creating dialogs within our UI thread
     */
    private final Handler mainHandler = new Handler();

    /**
     * AsyncTask that we use to get track info.
     */
    InfoTask trackInfoTask;
    /**
     * AudioItem that we are currently getting the metainfo for.
     */
    AudioItem pendingTrackItem;
    /**
     * The view we are using to show the track metadata
     */
    private View trackInfoView;
    /**
     * True if the "TrackInfoDialog" is showing, false if it is not.
     */
    boolean showingTrackInfo;
    /**
     * The title to show in the TrackInfoDialog
     */
    String trackTitle;
    /**
     * The title album in the TrackInfoDialog.
     */
    String trackAlbum;
    /**
     * The track artist to show in the TrackInfoDialog.
     */
    String trackArtist;
    /**
     * The track year to show in the TrackInfoDialog.
     */
    String trackYear;
    /**
     * The description of the shoutcast item to show in the TrackInfoDialog
     */
    String trackShoutcast;
    /**
     * The description of the item to show in the TrackInfoDialog
     */
    String trackDescription;
    /**
     * The URL against which a live stream's URL is compared before fetching its stream info.
     */
    volatile String lastBadHtml;
    /**
     * Scroll position of the trackInfoView when the user switches orientation/page
     */
    int trackInfoScrollY;

    /**
     * String resource id of the station name used in share texts. -1 until onCreate reads it.
     */
    int stationId = -1;

    /**
     * Background color for the music controls
     */
    private int toolbarColor;

    /**
     * Basic information about the current playlist
     */
    private Playlist playlist;

    /**
     * Cache reference; cleared when the cache service disconnects
     */
    private AudioCacheApi cacheApi;

    /**
     * The current player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast notification object for quick messages
     */
    private Toast toast = null;

    /**
     * The color to use for UI elements when in the active state
     */
    private int activeColor = 0xDFFFFFFF;

    /**
     * The color to use for "inactive" UI elements that are meant to be highlighted when active.
     * e.g., when shuffle mode is on or repeat mode is on.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Checks whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
    /**
     * If true, the context menu offers to set a track as the ringtone.
     */
    private boolean ringtoneEnabled = true;
    /**
     * If true, the context menu offers to set a track as the notification sound.
     */
    private boolean notificationEnabled = true;
    /**
     * If true, the context menu offers to set a track as the alarm sound.
     */
    private boolean alarmEnabled = true;
    /**
     * If true, we will show the context menu item that shares a selected item from the list
     */
    private boolean shareEnabled = true;
    /**
     * If true, we will show a share button in the main menu that shares the currently playing song.
     */
    private boolean shareMenuEnabled = true;

    /**
     * True if we should start displaying a progress indicator when we can get a proper
     * refresh action.
     */
    private boolean startProgressWhenReady;
    /**
     * True if we need the refresh action in the main menu, false if we don't need it.
     */
    private boolean needRefreshAction;
    /**
     * true if the playlist can be expanded and has to be loaded or saved through the
     * playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * True if we need to start playing the playlist as soon as the playlist view is refreshed
     * or the service connects
     */
    private boolean refreshPending;
    /**
     * True if the activity is retaining a non-configuration instance.
     */
    private boolean retainingInstance;
    /**
     * True if the cache service is bound, false if it is not.
     */
    private boolean cacheServiceBound;
    /**
     * The current status text; we need this to make sure the status text isn't overwritten by
     * an unnecessary "no track" message or similar.
     */
    private String statusText;

    /**
     * Local broadcast manager so that we can listen for events from the services
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Task for updating cached states
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Recycler view that holds our track list
     */
    protected RecyclerView recyclerView;
    /**
     * The layout manager for the RecyclerView
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item for the activity
     */
    private MenuItem refreshMenuItem;
    /**
     * The request code for the pending permission request
     */
    private int pendingRequestCode = -1;
    /**
     * The track index for the pending permission request
     */
    private int pendingRequestTrack = -1;

    /**
     * Create the event name used by the audio activity.
     */
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get the now playing text for the given AudioItem.
     *
     * @param audioItem the AudioItem object to process
     * @return a "now playing" string
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Example: title "Song", album "Best Of", year "1999" and no artist give "Song (Best Of,
        // 1999)". A shareable item then gets a space and its URL appended. With no title the URL
        // alone is used, and with neither the empty string goes into the format.
        String trackStatus = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                // We have a track title; see if we need to append any metadata
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Parentheses appear only when album, artist or year is non-empty. The parts are
                // joined with ", " in the order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    trackStatus = trackTitle + " (";
                    if (hasAlbum) {
                        trackStatus += album;
                        if (hasArtist) {
                            trackStatus += ", " + artist;
                        }
                        if (hasYear) {
                            trackStatus += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackStatus += artist;
                        if (hasYear) {
                            trackStatus += ", " + year;
                        }
                    } else if (hasYear) {
                        trackStatus += year;
                    }
                    trackStatus += ")";
                } else {
                    trackStatus = trackTitle;
                }

                // append the track URL if it can be shared
                boolean shareable = audioItem.hasUrl();
                if (shareable) {
                    if (trackStatus.length() > 0) {
                        trackStatus += " ";
                    }
                    trackStatus += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0)) {
                    trackStatus = audioItem.url;
                }
            }
        }

        // An empty trackStatus gives an empty text, which the callers replace with the app name.
        return (trackStatus.length() > 0) ? getString(R.string.listening_to, trackStatus) : "";
    }

    /**
     * Sets the shuffle mode of the local and the service playlist, updates the indicator and
     * saves the mode in the activity preferences.
     *
     * @param shuffleMode The new ShuffleMode for the playlist
     * @param message     An optional message string to show (or null)
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // If we have a local playlist reference, update the shuffle mode and then shuffle the
        // playlist for real.
        if (playlist != null) {
            // Only SHUFFLE reorders. Switching to SEQUENTIAL only changes the mode and leaves the
            // current order as it is.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // If the service has a playlist, update its mode and shuffle it unless it has the same
        // tracks as the local playlist.
        Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
        // From here on the local variable playlist is the service's list, and this.playlist is the
        // activity's.
        if (playlist != null) {
            // update the current playlist
            playlist.shuffleMode = shuffleMode;

            // if we are shuffling, shuffle the playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                Playlist localPlaylist = this.playlist;
                if (localPlaylist != null) {
                    // When the service holds the same tracks it is not shuffled again; after
                    // onServiceConnected it can be the very object shuffled above.
                    shuffle = !playlist.sameItemsAs(localPlaylist);
                }
                if (shuffle) {
                    playlist.shuffle();
                }
            }
        }

        // update the shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // save user preference to the activity preference
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes before returning, and getShuffleMode reads this key ahead of any
                // playlist value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode of the service and the local playlist, updates the indicator and
     * saves the mode in the activity preferences.
     *
     * @param repeatMode The new RepeatMode
     * @param message    An optional message string to show (or null)
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service is told first, then the local list; unlike shuffle, no order changes.
            audioService.setRepeat(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update the repeat indicator
        updateRepeatIndicator(repeatMode);

        // save user preference to the activity preference
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getRepeatMode reads this key ahead of any playlist value.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Update the shuffle indicator icon and tint for the given mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SHUFFLE keeps whatever icon is set and changes only the tint; SEQUENTIAL restores
            // the plain shuffle icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat indicator icon and tint for the given mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            // OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the sound if we may write to external storage; otherwise ask for the permission.
     */
    private void setSoundOrRequestPermission(final int requestCode, final int index) {
        // Stored before any dialog or request so the result callbacks can finish the job. Every
        // path that ends the request sets both fields back to -1.
        pendingRequestCode = requestCode;
        pendingRequestTrack = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio489897.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // This is true only after an earlier refusal. The dialog then explains the request,
            // and OK asks again with the stored code.
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(Audio489897.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rationale) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Audio489897.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Don't set the ringtone and reset the state
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showPermissionDialog(title, onClickListener, onCancelListener);
            } else {
                // The request code comes back in onRequestPermissionsResult, which applies the
                // same code-to-type mapping as the switch below.
                ActivityCompat.requestPermissions(Audio489897.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to
            // 4 (alarm). Any other code sets nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setRingtone(index, 1);
                    break;

                case 2:
                    setRingtone(index, 2);
                    break;

                case 3:
                    setRingtone(index, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Ask the user to grant the write settings permission in the system settings.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        // Write-settings access cannot be requested at runtime like a normal permission. The user
        // grants it in the system screen opened below, and onActivityResult then continues with
        // the stored code and track.
        pendingRequestCode = requestCode;
        pendingRequestTrack = index;

        DialogInterface.OnClickListener onClickListener =new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valvotia.astrofullalbum"));
                        // 50 is the request code that onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Don't set the ringtone and reset the state
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        };

        String title = getString(R.string.write_settings_permission_request);
        showPermissionDialog(title, onClickListener, onCancelListener);
    }

    /**
     * Start the SetRingtoneService to set the given track as the given sound type.
     *
     * @param index        the track index in the playlist
     * @param ringtoneType 1 for ringtone, 2 for notification sound, 4 for alarm sound
     */
    private void setRingtone(int index, int ringtoneType) {
        // The checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones. Each failure shows a toast and stops.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 needs telephony; notification and alarm sounds are still set on
                    // devices without a phone.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service gets the item and the asset folder; the outcome arrives later as
                    // a RINGTONE_SET or ERROR broadcast.
                    intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Get the display name for a ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        // Type 4 is the alarm, 1 the ringtone and 2 the notification. Any other value throws
        // IllegalArgumentException, so callers must pass one of these three.
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Called to prepare the track info and progress dialogs for showing.
     *
     * @param id     The ID of the dialog to set up
     * @param dialog The dialog object
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is the track info dialog and dialog 3 the progress dialog, as created in
        // onCreateDialog. This runs every time a dialog is shown, including when it is shown again
        // after recreation, so dialog 3 starts a fresh lookup each time.
        if (id == 2) {
            // The view is filled only while showingTrackInfo is set. Its text comes from the
            // track* fields, which survive recreation through the saved state.
            if (showingTrackInfo && (trackInfoView != null)) {
                // set the title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title;
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        title = trackTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }

                // set the artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, shoutcast, description) shows only when its
                // text is non-empty, and its heading and divider follow the text's visibility.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    // set the text and make everything visible
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide the divider
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // set the album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    // set the text and make everything visible
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide the divider
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // set the year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    // set the text and make everything visible
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide the divider
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // set shoutcast
                View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    // set the visibility
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    // set the text and make everything visible
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackShoutcast);
                        descriptionTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide the shoutcast stuff
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                // set description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextAreaView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    // set the visibility
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    // set the text and make everything visible
                    if (descriptionTextAreaView != null) {
                        descriptionTextAreaView.setText(trackDescription);
                        descriptionTextAreaView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; scrolling before the text is
                            // measured would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // hide the description area (we have no description)
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextAreaView != null) {
                        descriptionTextAreaView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams fetch stream info only when the URL differs from lastBadHtml.
                // Otherwise the dialog shows the item's own data with StreamInfo.empty().
                if (audioItem.source.isStream()) {
                    // if this is a new URL, get the stream info
                    if (isNewHtml(audioItem.url)) {
                        pendingTrackItem = audioItem;

                        InfoListener listener = new InfoListener() {
                            @Override
                            public void onInfoFound(StreamInfo result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        // Kept in a field so cancelling the progress dialog, or onDestroy, can
                        // cancel the task.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.url});
                    } else {
                        // no meta-information available from streams, so show what we've got
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;

                    // The info is read in an AsyncTask so that no file or network access runs on
                    // the UI thread.
                    InfoListener listener = new InfoListener() {
                        @Override
                        public void onInfoFound(StreamInfo result) {
                            // The task state is cleared first. The dialog changes are posted to
                            // the main handler, so they run on the UI thread whichever thread the
                            // callback comes from.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // stop the progress dialog
                                        removeDialog(3);

                                        // set the track information
                                        trackTitle = audioItem.title;
                                        trackAlbum = audioItem.album;
                                        trackArtist = audioItem.artist;
                                        trackYear = audioItem.year;
                                        // Non-live items have no stream data, so the shoutcast
                                        // section is blanked and hidden.
                                        trackShoutcast = "";
                                        trackDescription = audioItem.description;

                                        // set the scroll position to the top
                                        trackInfoScrollY = 0;

                                        // show the track info dialog
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        // create an asset retriever and get the data
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String fileName = audioItem.url;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "audio" and file "a.mp3" open "audio/a.mp3"; with a
                            // null or empty folder, "a.mp3" is opened.
                            String filePath = ((assetFolder != null) && !"".equals(assetFolder))
                                    ? assetFolder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            // A missing or unreadable asset drops the pending state and closes the
                            // progress dialog without showing any info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // the file does not exist or could not be opened; close the progress dialog
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // the file is on the remote server
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;

                        remoteTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (mainHandler != null) {
                // With no pending item there is nothing to look up; the progress dialog is removed
                // through the handler, not inside the prepare call.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Initialize the activity: the music controls, the track list, the saved state and the
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio489897_activity_title);

        // normal item initialization
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of taking a
            // new one.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // connect the play and pause buttons
        if (playButton == null) {
            // The views are looked up after the stub is inflated, so views from the controls
            // layout can be found.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no id was set; AppUtils then supplies the app's label.
        if (stationId == -1) {
            stationId = AppUtils.getStationId(this);
        }

        boolean needShowTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the activity went away is remembered, and it changes
            // the playlist max age below.
            if (pendingTrackItem != null) {
                needShowTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. The value is consumed once, by onServiceConnected or
            // refreshPlaylistView.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Starts false on every creation; nothing from the saved state turns it back on.
        refreshPending = false;
        // While the manager is loading or expanding, no new load is started; the result comes in
        // through the receiver registered in onStart.
        if (!Audio489897_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio489897_track_types, R.array.Audio489897_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms = 24 × 60 × 60 × 1000, one day. While track info is shown or
                // pending, 0 is passed instead.
                long maxAgeMsecs = 0;
                if (!showingTrackInfo && !needShowTrackInfo) {
                    // If we are not currently showing the track info, accept a saved playlist
                    // up to 24 hours old.
                    maxAgeMsecs = 86400000L;
                }

                loadPlaylist(maxAgeMsecs);
            } else {
                // Create an automatic default playlist using our resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // expandPlaylist builds its list with this same id, owner class and modes.
                builder.globalPlaylistKey = "Audio489897/playlist_923712_495624_489897";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio489897_track_files, R.array.Audio489897_track_titles, R.array.Audio489897_track_descriptions, R.array.Audio489897_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = this.getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags are rebuilt from isExpandable;
                // after recreation they come from the saved state above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio489897_track_types,
                        R.array.Audio489897_track_files);
            }

            if (Audio489897_PlaylistManager.isExpanding(this)) {
                // We are expanding
                startRefreshProgress();
            }
        }

        // make sure music stream is in foreground -- NOT ringtone stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach an ad helper to the ad layout on the activity
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Get the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once, at creation, and stays -1 when no display is
            // returned.
            displayRotation = display.getRotation();
        }

        // -1 tints the controls from the toolbar theme's primary color until onToolbarSwatchReady
        // supplies a color.
        applyThemeColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Called when the ad is ready to load.
     */
    @Override
    public void onDelayedAdLoad() {
        // do what our parent does
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Create the dialogs used by the activity: the track info dialog (2) and the progress
     * dialog shown while the track info is read (3).
     *
     * @param id The dialog ID to create.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates a new trackInfoView each time it is created, and onPrepareDialog fills
        // it.
        switch (id) {
            case 2:
                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a dismissed dialog is not
                        // shown again after recreation.
                        showingTrackInfo = false;
                    }
                };

                // read the view to show so we can get a reference to the UI elements on the view later
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonClickListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and forgets the
                        // pending item, so it is not saved and retried after recreation.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Create the options menu: the share action and the refresh action.
     *
     * @param menu The menu to create
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // find the refresh menu item
        if (needRefreshAction) {
            // The refresh item is kept for startRefreshProgress, and a spinner requested before
            // the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // Without a refresh action refreshMenuItem is null, so startRefreshProgress and
            // stopRefreshProgress only set the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called to prepare the options menu for rendering. Checks the current shuffle and
     * repeat entries.
     *
     * @param menu The created menu object.
     * @return the result of the superclass's onPrepareOptionsMenu method.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int entryID;

        // Set the checked entry in the Shuffle Mode submenu
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                entryID = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem entryItem = shuffleSubMenu.findItem(entryID);
                if (entryItem != null) {
                    entryItem.setChecked(true);
                }
            }
        }

        // Set the checked entry in the Repeat Mode submenu
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        entryID = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        entryID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        entryID = R.id.repeat_mode_all;
                        break;

                    default:
                        entryID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem entryItem = repeatSubMenu.findItem(entryID);
                if (entryItem != null) {
                    entryItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state whenever the activity pauses, so
        // refreshPlaylistView can scroll back later.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Destroy the activity.
     */
    @Override
    protected void onDestroy() {
        // stop the info task
        if (trackInfoTask != null) {
            // Cancelled so a running lookup is not reported back to a destroyed activity's
            // dialogs.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // clear the pending item
        pendingTrackItem = null;

        // Only the reference is dropped here; the binding itself is released in onStop.
        audioService = null;
        blinkTask.stop();

        super.onDestroy();
    }

    /**
     * Handle the options menu items.
     *
     * @param item The MenuItem object for the selected menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // note if we did something
        boolean didSomething = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Get the information for the current status
                String nowPlayingText = "";
                // The share text prefers the track the service holds, then the local playlist's
                // current item, then the app title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                } else if ((playlist != null) &&
                        (playlist.currentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrent());
                }

                // if we have no text, show the AppName
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getStationName(this, stationId));
                }

                // Configure a share intent and start the activity to share our info
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                didSomething = true;
                break;

            case R.id.stop: {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    Class<?> serviceClass = audioService.getClass();
                    // Playback control goes through startService with an action on the service's
                    // own class, not through a direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, serviceClass);
                    startService(intent);
                }

                didSomething = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    didSomething = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    didSomething = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    didSomething = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didSomething = true;
                break;

            case R.id.refresh:
                // Save the state of the current playlist before we change anything
                savePlaybackState();

                // expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                didSomething = true;
                break;

            default:
                break;
        }

        // Items not handled above go to the superclass.
        if (!didSomething) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * The activity has become visible. We bind to the audio service and register the local
     * broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to and start the audio service
        if (!serviceBound && !bindingPending) {
            // Guarded by serviceBound and bindingPending so repeated onStart calls bind at most
            // once; onStop clears both after unbinding.
            bindingPending = true;
            Intent intent = new Intent("com.valvotia.astrofullalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when missing. onStop unregisters and nulls
        // them, so each start registers them exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valvotia.astrofullalbum.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valvotia.astrofullalbum.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valvotia.astrofullalbum.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valvotia.astrofullalbum.Audio489897.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Set the initial state of the seek bar.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked again: an expansion that finished while the
        // activity was stopped is run again, and a saved list is reloaded if it is under a day
        // old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio489897_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup in progress is saved so onCreate can note it and onPrepareDialog can run it
        // again.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is shown; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 marks the return from the write-settings screen. If access is now granted, the stored
        // request resumes, which may still ask for storage permission; otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestTrack != -1)) {
                    setSoundOrRequestPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults means the request was interrupted, and it is treated like
                // a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestTrack, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestTrack, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including for codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The activity is no longer visible. We save the playlist, unbind from the audio service
     * and stop listening for broadcasts.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist so that we can reload properly
        if (playlistExpandable && !Audio489897_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // stop cache syncing if we're doing it
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the audio service
        if (bindingPending) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }

        // stop listening for broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the setters look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // clear the progress indicator action
        stopRefreshProgress();
    }

    /**
     * Called by the StreamInfoTask after it reads information from the network.
     *
     * @param audioItem the AudioItem for the item being read
     * @param info      the StreamInfo object with the item data
     */
    void showTrackInfo(AudioItem audioItem, StreamInfo info) {
        // no longer running the task
        trackInfoTask = null;
        // Cleared before posting, so onSaveInstanceState no longer saves a lookup that has already
        // finished.
        pendingTrackItem = null;

        final AudioItem item = audioItem;
        final StreamInfo streamInfo = info;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // remove the progress dialog
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // StreamInfo.empty() is the "no data" value and is compared by identity.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        // set the title
                        String lineSeparator = System.getProperty("line.separator");
                        String description = streamInfo.getText();
                        if (description.length() > 0) {
                            // Example: the title "Radio One" with the description "Jazz" gives
                            // "Radio One", a blank line, then "Jazz".
                            trackTitle = item.title + lineSeparator + lineSeparator + description;
                        } else {
                            trackTitle = item.title;
                        }

                        // set the shoutcast information
                        shoutcastInfo = getString(streamInfo.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.totalListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        // no information on the URL was found or could be read
                        trackTitle = item.title;
                    }
                    // The shoutcast text holds the online status, listeners, peak, maximum and
                    // bitrate on separate lines. It stays empty when no stream info was read.
                    trackShoutcast = shoutcastInfo;

                    // get the rest of the stream description
                    trackArtist = "";
                    // Streams carry no artist, album or year here, so those sections are hidden.
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // set the scroll position to the top
                    trackInfoScrollY = 0;


                    // show the track info dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    if ((streamInfo == null || streamInfo == StreamInfo.empty()) && isNewHtml(item.url)) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    // Cancels and forgets the running track-info lookup, as dialog 3's cancel listener does.
    void cancelLoadTask() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
    }

    // A fresh track-info dialog starts scrolled to the top.
    void prepareDialog() {
        trackInfoScrollY = 0;
    }

    void logTrackInfo() {
        Log.d("Audio489897", "Track info: " + trackTitle + " / " + trackArtist + " / " + trackAlbum
                + " / " + trackYear + " / " + trackShoutcast + " / " + trackDescription);
    }

    /**
     * Stop blinking and make the current time label visible.
     */
    private void stopBlinking() {
        // Does nothing until the time label has been looked up by setCurrentTimeText.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Save the list position and the playback state of the playlist
     */
    private void savePlaybackState() {
        // stick the current position in the preferences
        int firstVisibleItem = 0;
        // Nothing is saved until the layout manager exists.
        if (layoutManager != null) {
            // Only a fully visible row is remembered; NO_POSITION (no row fully visible) falls
            // back to the top.
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            // getPreferences is this activity's own store, separate from the named file that holds
            // the shuffle and repeat modes; refreshPlaylistView reads listIndex from here.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    // Save the play/pause state and the playlist track index.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Implementation of ItemClickListener for play item click event
     */
    @Override
    public void onItemClick(int trackIndex) {
        // safety check for position
        if (trackIndex < 0) {
            // Negative indexes are ignored.
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handle click events for the buttons.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            if (viewID == R.id.play) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    // Play always hands the activity's list to the service first, then starts at
                    // that list's current index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Class<?> serviceClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
                    int startAt = (playlist != null) ? playlist.currentIndex() : 0;
                    intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", startAt);
                    intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    Class<?> serviceClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, serviceClass);
                    startService(intent);
                }
            } else if (viewID == R.id.stop) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    Class<?> serviceClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getStopAction(), null, this, serviceClass);
                    startService(intent);
                }
            } else if (viewID == R.id.prev) {
                // isPlayingCurrentPlaylist implies audioService is non-null, so it is used
                // directly. When another list is playing, only the local cursor moves and the rows
                // are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    AudioService audioService = this.audioService;
                    Class<?> serviceClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, serviceClass);
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService audioService = this.audioService;
                    Class<?> serviceClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getNextAction(), null, this, serviceClass);
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Implementation of ContextMenuListener for create context menu event
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Item ids carry the track index and group ids carry the action: 6 info, 1
                // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on
                // the group.
                int groupID = 6;
                menu.add(groupID, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            int groupID;
            // The ringtone entry is left out on devices without telephony.
            if (ringtoneEnabled && hasTelephony()) {
                groupID = 1;
                menu.add(groupID, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                groupID = 2;
                menu.add(groupID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                groupID = 3;
                menu.add(groupID, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                groupID = 4;
                menu.add(groupID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when the user selects a context menu item
     *
     * @param item The clicked MenuItem object
     * @return true if we did handle the callback, otherwise the result of the superclass
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistItem = item.getItemId();
        // -1 means no track index, so the item goes to the superclass.
        if (playlistItem != -1) {
            // true if playback was started and the event should be reported
            boolean reportEvent = false;

            int groupID = item.getGroupId();
            switch (groupID) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first, and storage permission after it,
                        // so setting a sound can take two separate prompts.
                        if (canWriteSettings()) {
                            setSoundOrRequestPermission(1, playlistItem);
                        } else {
                            // When the permission is granted, the ringtone will be set.
                            requestWriteSettingsPermission(1, playlistItem);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundOrRequestPermission(2, playlistItem);
                        } else {
                            // When the permission is granted, the notification sound will be set.
                            requestWriteSettingsPermission(2, playlistItem);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundOrRequestPermission(3, playlistItem);
                        } else {
                            // When the permission is granted, the alarm sound will be set.
                            requestWriteSettingsPermission(3, playlistItem);
                        }
                    }
                    break;

                case 4:
                    // context menu share was selected
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(playlistItem);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                // if we have no text, show the AppName
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppUtils.getStationName(this, stationId));
                                }

                                // Configure a share intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // track info was selected from the context menu. Show the progress dialog,
                    // which starts reading the selected track's info.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(playlistItem);
                        if (audioItem != null) {
                            audioItem.source.isStream();

                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistItem);
                        // Only remote, non-live items can be downloaded and then played.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.nextCode(). Android treats PendingIntents with the same
                            // code and an equal intent as one, so a shared code would make them
                            // overwrite each other's extras.
                            int serviceRequestCode = RequestCodes.nextCode();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("com.valvotia.astrofullalbum.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", playlistItem);
                            intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The play intent carries the playlist id, the manager prefix and a
                            // pending load intent for the same playlist file.
                            intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio489897_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.valvotia.astrofullalbum.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio489897_PlaylistManager.createLoadIntent(this, "Audio489897_playlist.json");
                            intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
                            PendingIntent serviceIntent = PendingIntent.getService(this, serviceRequestCode, intent, 0);

                            if (serviceIntent != null) {
                                if (audioCacheService != null) {
                                    // The play intent fires after the download. A bound cache
                                    // service is called directly; otherwise the cache service is
                                    // started with a DOWNLOAD intent that carries the play intent
                                    // and has AUTOPLAY set.
                                    audioCacheService.startDownload(audioItem.url, false, true, serviceIntent);
                                } else {
                                    intent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", true);
                                    intent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY_INTENT", serviceIntent);
                                    startService(intent);
                                }

                                reportEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistItem);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                // the audio cache service is not bound right now; start it
                                // to do the download
                                Intent intent;

                                intent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // A cancel is only handled while the cache service is bound; otherwise the
                // selection does nothing.
                case 13:
                    // This is only possible if the audio cache service is bound.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(playlistItem);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen track and count as reported playback.
                    playTrack(playlistItem);

                    reportEvent = true;
                    break;

                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the chosen row is the track the service is
                        // playing from our list.
                        boolean playing = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(playlistItem));
                        if (playing) {
                            audioService.playerType = 0;
                            audioService.setForceRestart(false);

                            // pause the playback
                            Class<?> serviceClass = audioService.getClass();
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, serviceClass);
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playing = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(playlistItem));
                        if (playing) {
                            audioService.playerType = 0;
                            audioService.setForceRestart(false);

                            // stop the playback
                            Class<?> serviceClass = audioService.getClass();
                            Intent intent = new Intent(audioService.getStopAction(), null, this, serviceClass);
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        // A rewind resets the service position and the cached progress for the
                        // playing track. For any other track it resets only the cached progress,
                        // and only while the cache service is bound. The list is redrawn only when
                        // something was reset.
                        boolean reset = false;
                        boolean playing = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(playlistItem));
                        if (playing) {
                            // this is playing, so rewind the service
                            audioService.playerType = 0;
                            audioService.setForceRestart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String url = playlist.getUrl(playlistItem);
                                audioCacheService.setProgress(url, 0);
                            }

                            reset = true;
                        } else if (audioCacheService != null) {
                            // the audio service isn't playing this; set the progress in the item
                            String url = playlist.getUrl(playlistItem);
                            audioCacheService.setProgress(url, 0);

                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistItem);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deleting works whether or not the cache service is bound; when
                                // unbound, a DELETE intent starts the service.
                                audioCacheService.delete(audioItem.url);
                            } else {
                                Intent intent;

                                intent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            if (reportEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            // Any handled group consumes the selection, even when it ended up doing nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Called when the toolbar colors are known. Colors the music controls background and
     * applies the body color to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // -1 means no title color; only the body color is applied then.
        if (titleColor != -1) {
            toolbarColor = titleColor;

            // we have a new toolbar color. Update the music controls, if we have them.
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(bodyColor);
    }

    /**
     * Initialize the content view for the activity
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return the activity title used for Analytics event reporting.
     *
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio489897_activity_title);
    }

    /**
     * Return the activity type used for Analytics event reporting.
     *
     * @return "Audio"
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Return true if the category color should impact window status.
     *
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return the list of parent activity class names.
     *
     * @return The list of activity class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return true if this is a detail activity. This implementation
     * returns false.
     *
     * @return false
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Return true if the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Return true if the toolbar is enabled.
     *
     * @return true
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Start a new task to load the playlist
     */
    private void loadPlaylist(final long maxAgeMS) {
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and "not loaded" starts
        // an expansion.
        Intent intent = new Intent("com.valvotia.astrofullalbum.Audio489897.PlaylistManager.action.LOAD", null, this, Audio489897_PlaylistManager.class);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489897_playlist.json");
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Start a new task to expand the playlist.
     */
    private void expandPlaylist() {
        // Create an Intent to start an expansion for the playlist.
        Intent intent = new Intent("com.valvotia.astrofullalbum.Audio489897.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio489897_PlaylistManager.class);

        // Set up the playlist so that we have what we need for later.
        Playlist.PlaylistBuilder resultBuilder = new Playlist.PlaylistBuilder(this);
        resultBuilder.globalPlaylistKey = "Audio489897/playlist_923712_495624_489897";
        resultBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        resultBuilder.shuffleMode = getShuffleMode();
        resultBuilder.repeatMode = getRepeatMode();
        resultBuilder.playlistId = this.getClass().getName();

        Playlist resultPlaylist = resultBuilder.build();

        // The new list is registered with the manager before the service starts, so it is in place
        // when the expansion runs.
        Audio489897_PlaylistManager.setCurrentPlaylist(resultPlaylist);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio489897_track_files);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio489897_track_titles);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio489897_track_descriptions);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio489897_track_types);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489897_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(intent);

        // Begin spinning the progress control in the menu
        startRefreshProgress();
    }

    /**
     * Begins displaying a progress indicator if the refresh menu item indicates that
     * one can be shown. If not, sets a flag to start it as soon as we can.
     */
    private void startRefreshProgress() {
        // With no menu item yet, the flag makes onCreateOptionsMenu start the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops displaying a progress indicator.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred start is cancelled too, even when no menu item exists.
        startProgressWhenReady = false;
    }

    /**
     * Update the visible playlist after a change to the playlist status.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            // no recycler view, so don't do anything
            return;
        }

        // Create and install an adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once and given new lists afterwards, so the recycler view
            // keeps the same adapter across reloads.
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio489897);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // get the saved position and scroll to it
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from savePlaybackState and is 0 when it was never saved.
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // If we have an index to auto-play, start playing the indicated track. Otherwise, if
        // refreshPending is set, start playing the first track.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is active, or paused on a different list;
                // a service paused on this list stays paused.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play index is consumed even when nothing was played.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play and no pending refresh there is nothing to start.
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Get the activity shared preferences
     *
     * @return the SharedPreferences object for the activity
     */
    private SharedPreferences getActivityPreferences() {
        // A named file, unlike getPreferences, so the stored modes do not depend on the activity
        // class.
        return getSharedPreferences("com.valvotia.astrofullalbum.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Starts playing the audio on the give track index.
     *
     * @param trackIndex The index of the item in the list.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set on the local list before the list goes to the service, so the
            // service gets it already pointing at the track.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Nothing plays when the adapter has no item at that index or no service is connected, but
        // the local index has still moved.
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setForceRestart(false);

            Class<?> serviceClass = audioService.getClass();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
            intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // clear the track title view so that it gets looked up again
            trackTitleView = null;

            // try to bind to the service if we aren't bound
            if (!serviceBound) {
                // When unbound, the play intent is reused to bind. The play request itself was
                // already sent by startService, and onServiceConnected updates the controls.
                bindingPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // update the controls and the play/pause icon
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sync the given playlist with the playlist of the audio service and hand it to the
     * service. This method should always be called after the playlist is loaded or updated.
     */
    private void syncPlaylist(Playlist receivedPlaylist) {
        // Does nothing while the service is unbound or when no list was received.
        if ((audioService != null) && (receivedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Indexes are only remapped when the service's playlist is not the activity's
                // current one but does match the received one. If the service's list matches
                // neither, the method returns here without handing anything to the service.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // this is not the same playlist as the audio service
                    if (!servicePlaylist.matches(receivedPlaylist)) {
                        return;
                    }

                    // Keep the service's index while it still points at the item the service is
                    // playing. Otherwise look that item up in the received list, first by item and
                    // then by URL. Example: the service plays the item at index 3 of its old list,
                    // and the fresh list holds it at 5, so indexOf yields 5.
                    int newIndex = servicePlaylist.currentIndex();
                    if ((newIndex == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = receivedPlaylist.indexOf(audioItem);
                            if (newIndex == -1) {
                                newIndex = receivedPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // A -1 here (item not found, or the service has no current item) is rejected,
                    // so the received list keeps its own current index.
                    if (receivedPlaylist.isValidIndex(newIndex)) {
                        receivedPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The playback state is copied from the service whenever the service holds a
                // playlist, even when no remapping happened.
                receivedPlaylist.playerState = audioService.getState();
            }

            // Apart from the early return above, the service always ends up working from the
            // received list.
            audioService.setPlaylist(receivedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Return true if the cache has an existing file for the given name.
     */
    private boolean cachedFileExists(String fileName) {
        // A null or empty name counts as missing, and so does any name while the cache service is
        // unbound.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Return true if the URL differs from the last bad HTML URL.
     */
    private boolean isNewHtml(String url) {
        // A null URL is never new, so no stream info is fetched for it.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Safely sets the text for the current time.
     *
     * @param text The new time text
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the text for the total play time.
     *
     * @param text The new time text
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Safely sets the text for the track title label and remembers it as the status text.
     *
     * @param text The new track title
     */
    private void setTrackTitle(String text) {
        // statusText is set even when the view is missing, so the saved state and the no-track
        // checks see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Show a Toast (for now)
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so quick taps replace the message instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies a new color to the music controls.
     *
     * @param themeColor color to color the buttons with, or -1 to use the toolbar theme's
     *                   primary color
     */
    private void applyThemeColor(int themeColor) {
        // With -1 and no toolbar theme reference, activeColor keeps its previous value.
        if (themeColor == -1) {
            int toolbarThemeRes = ThemeUtils.findThemeResource(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.colorFromStyle(ThemeUtils.loadThemeStyle(this, toolbarThemeRes));
            }
        } else {
            activeColor = themeColor;
        }

        // Without a toolbar theme, inactiveColor equals activeColor, so the shuffle and repeat
        // indicators look the same on and off.
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeUtils.findThemeResource(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.loadThemeStyle(this, toolbarThemeRes), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // we always tint shuffle to the inactive color, but that may get reset by
            // the shuffle indicator update method.
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Update the playback UI: the seek bar, the time labels, the track title and the
     * play/pause buttons.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop nulls seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Set up the seek bar for the current track
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing or the no-track message is shown, so
                    // error or status text stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    String durationStr = (duration != -1 ? TimeFormat.format(duration) : "0:00");
                    setTotalTimeText(durationStr);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays our list; the
                        // time label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Make sure the timeCurrent label is updated in any event
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // ignore this
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // ignore this
                    }
                });

                // set the play/pause button icon properly
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Save the playlist to private storage
     */
    private void savePlaylist() {
        // The playlist reaches the manager through its static setter before the SAVE service
        // starts; the intent itself carries only the file name.
        Intent serviceIntent = new Intent("com.valvotia.astrofullalbum.Audio489897.PlaylistManager.action.SAVE", null, this, Audio489897_PlaylistManager.class);
        serviceIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489897_playlist.json");

        // save the current playlist to the playlist manager
        Audio489897_PlaylistManager.setCurrentPlaylist(playlist);

        // start the playlist manager
        startService(serviceIntent);
    }

    /**
     * Update the play/pause button states
     *
     * @param isPlaying true if we are currently playing, false if we are not
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        // The pause button shows only while playing and while the service plays our list; exactly
        // one of the two buttons is visible.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Show an OK/Cancel dialog that asks for a permission.
     *
     * @param caption          the message of the alert dialog
     * @param clickListener    the DialogInterface.OnClickListener to call when a button is selected
     * @param cancelListener   the DialogInterface.OnCancelListener to call when the alert is cancelled
     */
    private void showPermissionDialog(String caption,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener is passed for OK and cancel; the listeners in this file branch
        // on BUTTON_POSITIVE and BUTTON_NEGATIVE.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(caption)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Return true if the audio service is playing our playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True implies that audioService and playlist are both non-null.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Get the shuffle mode for the playlist.
     *
     * @return the current ShuffleMode for the playlist
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistShuffleMode = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // The preference wins. Enum.valueOf never returns null, so the playlist and service
            // fallbacks below are reached only when prefs is null. A stored name that is not a
            // ShuffleMode constant throws IllegalArgumentException.
            playlistShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // if we didn't read it from the preferences, then read it from the playlist
        if (playlistShuffleMode == null) {
            if (playlist != null) {
                playlistShuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistShuffleMode = audioService.getShuffleMode();
                } else {
                    playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playlistShuffleMode;
    }

    /**
     * Get the repeat mode for the playlist.
     *
     * @return the current RepeatMode for the playlist
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistRepeatMode = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // Same rule as for shuffle: the preference wins, the fallbacks run only when prefs is
            // null, and an unknown stored name throws.
            playlistRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // if we didn't read it from the preferences, then read it from the playlist
        if (playlistRepeatMode == null) {
            if (playlist != null) {
                playlistRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                playlistRepeatMode = audioService.getRepeatMode();
            } else {
                playlistRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return playlistRepeatMode;
    }

    /**
     * Return true if we may write the system settings. Before Android 6.0 this is always true.
     *
     * @return true if the system settings may be written, false if they may not
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Return true if we have a telephony service, false if we do not. Used for setting ringtones.
     *
     * @return true if we have telephony, false if we do not
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // phone.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Task that brings the cache states of the playlist items in line with the cached files
     * and the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the UI thread and stops early when cancelled, which onStop does. The result
            // says whether any cache entry changed.
            boolean changed = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean storageReady = CacheSettings.cacheOnWifiOnly();
                boolean autoDownload = CacheSettings.autoCacheEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.none() is used as the
                    // current item.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.none();
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A cached flag without a readable file is cleared. A DOWNLOADED
                                // entry without the flag gets it when the file exists, and is
                                // reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start downloading once conditions
                                // allow. A PLAYING or STREAMING entry that is not the current
                                // track is set to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.source.isStream()) {
                                        audioCacheService.download(audioItem.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other service state it is
                            // left alone.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached files are checked; playback states are
                    // not touched.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a run that finished and changed something.
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
