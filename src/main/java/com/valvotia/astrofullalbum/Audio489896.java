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
import android.support.v7.app.AlertDialog;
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
 * Activity for audio playlists with support for downloading, caching,
 * pinning, etc.
 *
 * Handles Audio track buttons common to all layouts. (These buttons might be
 * missing depending on the layout selected.)
 *
 * Also contains a nested receiver class that handles local broadcasts from
 * AudioService.
 */

public class Audio489896 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;

    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static AndromoActivity.ParentResolver parentHelper = new AndromoActivity.ParentResolver();

    /**
     * Primary toolbar colour from onToolbarSwatchReady, kept only when it isn't -1 and painted
     * behind the music_controls layout.
     */
    private int swatchColor;
    // Used to build the current status text.
    private String nowPlayingText;

    // Reference to the service to make things more convenient.
    private AudioService audioService;
    // Local broadcast receiver for the service.
    private AudioServiceReceiver audioServiceReceiver;

    // Whether the audio cache service is bound.
    private boolean cacheBound;
    // Reference to the service to make things more convenient.
    private AudioCacheService audioCacheService;

    /**
     * Each of these receivers is created and registered on the local broadcast manager in onStart,
     * then unregistered and set back to null in onStop. Null therefore means not registered, which
     * is what lets onStart skip a receiver it already registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Used for local broadcasts.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled with cancel(true) and cleared in onStop; the task's per-track loop checks
     * isCancelled on each item and its onPostExecute skips the list refresh once cancelled.
     */
    private Audio489896.PreloadTask preloadTask;

    // Track info dialog.
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog: captured from the scroll view in
     * onSaveInstanceState, restored by a posted scrollTo in onPrepareDialog, and reset to 0
     * whenever a new lookup result is shown.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by dialog 2. They are filled by fillTrackInfo or by the non-stream listener in
     * onPrepareDialog, survive recreation through the saved bundle, and a null or empty value
     * hides its row together with the row's heading and divider.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // Used to fetch track info when the user selects "show track info."
    AudioItem pendingTrack;
    /**
     * Lookup currently running for pendingTrack, or null. It is cleared as soon as a result or an
     * asset failure is handled, and cancelled with interruption by dialog 3's cancel listener and
     * by onDestroy.
     */
    InfoTask infoTask;
    /**
     * URL of the last stream whose lookup returned no information. isNewHtml compares against it,
     * so opening info on the same stream again shows empty info straight away instead of running
     * StreamInfoTask a second time. Saved under the "LastBad7Html" key, which onCreate reads back
     * with the same spelling.
     */
    volatile String lastBadHtml;

    // Whether the file contains references to online tracks that need
    // to be loaded.
    private boolean playlistExpandable;

    /**
     * When true, the first track starts once both playlist and service are available, in
     * onServiceConnected or refreshAdapter. onCreate sets it to false, and each place that acts on
     * it clears it, so it fires at most once.
     */
    private boolean autoPlayFirst;

    // Set to true if we're retaining the config.
    private boolean retainingConfig;

    // Basic UI controls.
    protected RecyclerView recyclerView;
    /**
     * savePreferences reads its first fully visible row and refreshAdapter scrolls back to the
     * stored row, so the list keeps its place across pauses and recreation.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu; null before the menu exists or after needRefreshAction
     * removed it, in which case startRefreshAnimation only records the request in
     * progressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * True when the refresh animation was requested before refreshItem existed;
     * onCreateOptionsMenu starts the animation once the item is found. It is saved across
     * recreation under "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set in onCreate when the playlist is
     * expandable, since the refresh action works through expandPlaylist.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it.
     * Restored in onCreate, where a true value makes loadPlaylist pass a maximum age of 0 instead
     * of 86400000.
     */
    boolean showingTrackInfo;

    // The currently active playlist.
    private Playlist playlist;
    private AudioCacheApi pendingPlaylistOp;

    // Basic controls.
    private SeekBar seekBar;
    /**
     * Time and title views are looked up lazily the first time text is set, so layouts without
     * them are tolerated. onStop and playTrack null trackTitleView so the next setTrackTitle looks
     * it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause swap visibility in updatePlayPauseButtons; each is cached after its first
     * successful lookup.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * -1 until onCreate fills it from AppUtils.getStationId; it selects the station name used as
     * the fallback share text when no track text can be built.
     */
    int themeIndex = -1;
    // The pending ones are used after the user grants/denies permissions.
    private int pendingRequestCode = -1;
    /**
     * Both pending values are -1 when nothing is pending. While the write-settings screen or the
     * storage permission prompt is open they hold the context menu group (1 ringtone, 2
     * notification, 3 alarm) and the track index, and each exit from that flow resets them to -1.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in onStart; the intents and fields sent to the service use
     * 0 as player type regardless of this value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Used for notifications.
    private Toast toast = null;

    /**
     * Starting colours, replaced by applyThemeColors in onCreate and again when
     * onToolbarSwatchReady supplies an accent. accentColor tints play, pause, prev, next and the
     * title and time text; tintColor tints the shuffle and repeat indicators when they are
     * inactive.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    // Whether the service is bound.
    private boolean serviceBound = false;
    // Whether we've requested to bind the service but it's not ready yet.
    private boolean bindRequested = false;

    /**
     * Feature switches: each gates both adding its context menu entry and acting on it in
     * onContextItemSelected, where a disabled group breaks out to the final return true.
     * shareMenuVisible separately decides whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    // Used to blink the current time view.
    private boolean blinkOn = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it. Info task
     * results are posted here before they remove or show dialogs and before they write the fields
     * the dialog reads.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate; stays -1 when the window manager returns no
     * default display.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
     * precedence over autoPlayFirst and is reset to -1 after its first use in onServiceConnected
     * or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService, bound in onStart or by playTrack and unbound in onStop. On
     * connection it reconciles the playlist with the service and performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's service and may be null, so
            // every use below checks audioService first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // The controls refresh right after audioService is set, since updatePlayerControls
            // needs the service to decide whether this playlist is the one playing.
            updatePlayerControls();

            // After reconnecting to a service that is paused on this playlist, the current time
            // starts blinking again, matching what the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist())
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    if (blinker != null)
                        blinker.start();

            // If the service has nothing loaded, it takes this playlist. If it holds a matching
            // one, that instance replaces the local playlist and goes to the adapter, so the
            // current index and state come from the service. A service busy with a non-matching
            // playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Autoplay runs only inside this block, which needs both playlist and service. An
                // explicit autoPlayTrack wins over autoPlayFirst, and both are cleared so a later
                // reconnection doesn't start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }

            }
            // Indicator icons are drawn from the saved preferences rather than from the service's
            // playlist.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. The download and delete context menu actions call the
     * bound service directly and fall back to startService intents while it is unbound; cancelling
     * a download needs it bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // Once bound, "audio_cache.dat" is passed to select and this activity's
            // "Audio489896_cache.dat" to prefetch, in that order.
            audioCacheService.select("audio_cache.dat");
            audioCacheService.prefetch("Audio489896_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnection clears the bound flag and pendingPlaylistOp but leaves the
            // audioCacheService reference set.
            cacheBound = false;
            pendingPlaylistOp = null;
        }
    };

    /**
     * Toggles the current time view between visible and invisible each time it runs, flipping
     * blinkOn. It is started when playback pauses on this playlist, and stopBlink halts it and
     * leaves the time visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar progress and current time indicator as needed.
    private Runnable progressTicker = new Runnable() {
        // Posts itself on the seek bar every 1000 ms while the service reports playing; the chain
        // ends once playback stops or onStop sets seekBar to null, and updatePlayerControls posts
        // it again. A position of -1 means unknown and shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedule the seek bar / current position update.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Protected Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // AndromoActivity overrides
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing settings is now allowed, the saved ringtone,
        // notification or alarm request continues to the storage permission step; otherwise the
        // pending pair is cleared so a later result can't act on it.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handle user interaction other than through the context menu, item click, etc.
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands this playlist to the service before sending the play action, so TRACK_INDEX
        // (the current index, or 0 without a playlist) refers to this list. PLAYER_TYPE 0 matches
        // what onStart sends when binding.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX",
                        playlist != null? playlist.currentIndex() : 0);
                intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track itself;
            // otherwise only the local current index steps back and the list redraws, so a later
            // Play starts from the new position. Next works the same way with a MANUAL advance.
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode rather
            // than the playlist's field, and shows a toast naming the new state.
            Playlist.ShuffleMode playlistMode = getSavedShuffleMode();

            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a saved
            // ONE_TRACK becomes ALL_TRACKS with the repeating-all toast.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // Handle the context menu.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the track index as the item id and the action as the group
        // id. An id of -1 didn't come from that menu and goes to the superclass unchanged.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        AudioItem audioItem;
        switch (groupId) {
            // Track info.
            case 6:
                // Track info: the item becomes pendingTrack and progress dialog 3 opens; its
                // onPrepareDialog starts the lookup, and the result replaces dialog 3 with dialog
                // 2.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isStream();
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Download and play.
            case 11:
                // Download and play applies only to cacheable, non-stream items. A play intent
                // naming the track, playlist id, playlist manager prefix, optional title and a
                // playlist load PendingIntent is wrapped in a PendingIntent and handed to the
                // cache service with the download.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable()
                            && ! audioItem.source.isStream()) {
                        // A fresh code each time keeps this PendingIntent from matching one made
                        // for an earlier track; matching ignores extras, so with flags 0 an equal
                        // earlier one would be returned still carrying its old TRACK_INDEX.
                        int requestCode = RequestCodes.nextCode();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.valvotia.astrofullalbum.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", index);
                        intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra(
                                    "com.valvotia.astrofullalbum.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra(
                                "com.valvotia.astrofullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio489896_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty())
                            intent.putExtra("com.valvotia.astrofullalbum.extra.TITLE", title);
                        // Lets the service load the playlist if the activity is gone.
                        Intent loadIntent = Audio489896_PlaylistManager.createLoadIntent(this,
                                "Audio489896_playlist.json");
                        intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.nextCode(),
                                        loadIntent,
                                        0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent as AUTOPLAY_INTENT.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.url, false, true,
                                        pendingIntent);
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // PendingIntent.getService gave null, so nothing is downloaded and the
                            // user is told the audio service couldn't be started.
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;

            // Download without playing.
            case 12:
                // Download only: the same cacheable and non-stream checks as download and play,
                // sent directly when the cache service is bound or as a DOWNLOAD intent with
                // AUTOPLAY false otherwise.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable()
                            && ! audioItem.source.isStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.url);
                        else {
                            Intent intent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancel download.
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens and the
                // menu event is still reported as handled.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                return true;

            // Delete download.
            case 19:
                // Deleting accepts any item, cacheable or not, with the same bound-or-intent
                // choice as downloading.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.delete(audioItem.url);
                        else {
                            Intent intent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }

                }
                return true;

            // Pause.
            case 16:
                // Pause and stop act only when the service holds this playlist and the index is
                // playable. The intent names no track, so the service pauses or stops whatever it
                // is currently playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(index)) {
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Stop.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(index)) {
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 14:
            case 15:
                // Groups 14 and 15 both start the chosen track through playTrack.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Reset the playback position.
            case 18:
                // Resetting the position seeks the service to 0 when it holds this playlist and
                // the index is playable, and sets the cached progress for the track's URL to 0.
                // With a different playlist in the service only the cached progress is reset,
                // which needs the cache service. The list redraws when either happened.
                if (audioService != null && playlist != null) {
                    boolean complete = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isPlayable(index)) {
                        audioService.playerType = 0;
                        audioService.setForceRestart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        complete = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        complete = true;
                    }

                    if (complete) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Ringtone.
            case 1:
                // Disabled entries break out of the switch and end in the final return true.
                // Otherwise the write-settings check comes first; setSoundWithPermission then
                // handles storage permission and starts the change.
                if (! ringtoneEnabled)
                    break;
                if (canWriteSettings())
                    setSoundWithPermission(1, index);
                else
                    requestWriteSettingsPermission(1, index);
                return true;

            // Notification sound.
            case 2:
                if (! notificationEnabled)
                    break;
                if (canWriteSettings())
                    setSoundWithPermission(2, index);
                else
                    requestWriteSettingsPermission(2, index);
                return true;

            // Alarm sound.
            case 3:
                if (! alarmEnabled)
                    break;
                if (canWriteSettings())
                    setSoundWithPermission(3, index);
                else
                    requestWriteSettingsPermission(3, index);
                return true;

            // Share.
            case 4:
                if (! shareEnabled)
                    break;
                Intent intent = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        // buildNowPlayingText returns an empty string when the item has neither
                        // title nor URL, so the station name is shared instead.
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppUtils.getStationName(this, themeIndex));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);

                    return true;
                }
                // Reached when no share intent could be built; an error toast has already been
                // shown and the event is still reported as handled.
                break;

            default:
                // Unknown item.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio489896_activity_title);

        // The music controls need to be inflated or they take up space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // View.NO_ID lets the inflated root keep the id from its own layout. If inflation
        // yields nothing, the stub is hidden so it takes no space.
        if(stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Basic UI controls. Not every layout may have these.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain R.id.recycler; unlike the buttons, it is used without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is read only while themeIndex is still -1, so a value set earlier is
        // kept.
        if (themeIndex == -1)
            themeIndex = AppUtils.getStationId(this);

        // True when a track info lookup was in progress at save time; like an open info dialog, it
        // makes the playlist load below use a maximum age of 0.
        boolean goingToShowTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState, for example
            // "LastBad7Html" for lastBadHtml and "GettingTrackInfo" for pendingTrack.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                goingToShowTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            nowPlayingText = savedInstanceState.getString("StatusText");
            // A saved status line is put back on screen at once, before the service reconnects and
            // sends new text.
            if (nowPlayingText != null)
                setTrackTitle(nowPlayingText);

            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack stays -1 unless the launching intent names a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set this to true if we should always autoplay the top of the playlist.
        autoPlayFirst = false;

        // When the playlist manager is idle, an expandable playlist is loaded through the manager,
        // while any other is built directly from the four resource arrays. The load's maximum age
        // is 86400000 ms, that is 24 hours, unless a track info dialog is open or pending, which
        // makes it 0.
        if (! Audio489896_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio489896_track_types,
                    R.array.Audio489896_track_files);

            if (playlistExpandable) {
                // If we can expand, we can refresh from the server.
                needRefreshAction = true;

                loadPlaylist(! showingTrackInfo && ! goingToShowTrackInfo
                        ? 86400000L :
                        0L);
            } else {
                // Non-expandable playlist: built with the saved shuffle and repeat modes and the
                // class name as its id, then handed to the adapter at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.globalPlaylistKey = "Audio489896/playlist_923712_495624_489896";
                Playlist.PlaylistBuilder tracksBuilder = builder
                        .withResources(
                                this,
                                R.array.Audio489896_track_files,
                                R.array.Audio489896_track_titles,
                                R.array.Audio489896_track_descriptions,
                                R.array.Audio489896_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();

                refreshAdapter();
            }
        } else {
            // The playlist manager is still busy; pick up its results later.
            if (savedInstanceState == null) {
                // While the manager is still loading or expanding, its broadcast supplies the
                // playlist later. A fresh start recomputes both flags from the resource arrays;
                // after recreation the restored flags are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio489896_track_types,
                        R.array.Audio489896_track_files);
            }
            // Only an expansion shows the refresh animation; if the menu isn't built yet,
            // startRefreshAnimation defers it through progressWhenReady.
            if (Audio489896_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Allows the volume control buttons to affect audio playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Rotation is recorded only when a display is returned.
        Display disp = wm.getDefaultDisplay();
        if (disp != null)
            rotation = disp.getRotation();

        // -1 asks applyThemeColors to derive the accent from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int which){
        // Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown
        // during a lookup. The inflated info view is kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its rows and scroll view.
        Dialog dialog = null;

        switch (which) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Dismissing either way clears showingTrackInfo, so a
                                        // recreated activity neither expects the dialog nor forces
                                        // a zero maximum age on its playlist load.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog interrupts the lookup and removes
                                // dialog 3 so the next showDialog(3) builds and prepares a fresh
                                // one. With no task running, nothing is cleared and the dialog
                                // simply closes.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrack = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(which);
                break;
        }

        return dialog;
    }

    // Menu Options Handling
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is either kept as an always-shown action with its icon or removed from the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item stays only when needRefreshAction is true, and a refresh animation
        // requested before the menu existed starts now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu,false);
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load fills the same content ad layout that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and references dropped here; unbinding the service and removing
        // receivers happen earlier, in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;

        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result starts true; entries left unhandled set it false so the superclass also gets the
        // item.
        boolean result = true;
        switch (item.getItemId()) {
            // Share the track that's currently playing or (as a fallback)
            // the currently selected track.
            case R.id.share:
                String text = "";
                // Share prefers the service's current track: the listening_to string with its
                // title (unless the title is the no_track text), then a space and the item's URL.
                // For example title T and URL U give listening_to(T) + " " + U, while a URL
                // without a usable title gives just U, without the listening_to wrapper.
                if (audioService != null && audioService.hasTrack()) {
                    // Add the title for a stream that's currently playing, if we have one.
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // Add the URI of the currently selected track, if it can be shared.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.url;
                    }
                } else if (playlist != null) {
                    // Without a service track, the local current item is described through
                    // buildNowPlayingText when an index is selected.
                    int trackIndex = playlist.currentIndex();
                    if (trackIndex != -1)
                        text = buildNowPlayingText(playlist.getCurrent());
                }

                // With nothing else to share, the text falls back to listening to the station
                // name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            AppUtils.getStationName(this, themeIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                // Shuffle entries are applied without a toast and then, as result is false, also
                // passed to the superclass.
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries apply only with a playlist; without one they go to the superclass
                // unapplied.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;

            case R.id.refresh:
                // Scroll position and player state are saved before the expansion replaces the
                // playlist.
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This entry shows the no_current_track toast in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
        }

        if (! result)
            result = super.onOptionsItemSelected( item);

        return result;
    }

    @Override
    protected void onPause() {
        // Scroll position and player state are saved on each pause, so refreshAdapter can restore
        // the row later.
        super.onPause();

        savePreferences();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        // Dialog 2 refills its rows from the track fields each time it is shown; dialog 3 starts
        // the lookup for pendingTrack.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title.
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // The title row stays visible, with the no-title placeholder when the title is
                    // null or empty.
                    String title = "";
                    if (trackTitle != null && trackTitle.length() > 0)
                        title = trackTitle;
                    else
                        title = getString(R.string.track_has_no_title);

                    textView.setText(title);
                }

                // Artist.
                View heading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View line = trackInfoView
                        .findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // Artist, album, year, Shoutcast metadata and description each show heading,
                // divider and text when non-empty and are set to GONE otherwise, so an empty field
                // leaves no gap.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Album.
                heading = trackInfoView
                        .findViewById(R.id.album_heading);
                line = trackInfoView
                        .findViewById(R.id.album_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Year.
                heading = trackInfoView
                        .findViewById(R.id.year_heading);
                line = trackInfoView
                        .findViewById(R.id.year_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Shoutcast metadata.
                heading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                line = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Description.
                heading = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView
                        .findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restore is posted so it runs after the dialog's views have been
                            // laid out, using the offset saved with the instance state.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Streams use StreamInfoTask unless their URL is null or equals lastBadHtml, in which
            // case empty info is shown without any lookup.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.source.isStream()) {
                    if (isNewHtml(item.url)) {
                        pendingTrack = item;
                        InfoListener listener = new InfoListener() {
                            @Override
                            public final void onInfoFound(StreamInfo info) {
                                // showTrackInfo posts its work to the handler, so this listener
                                // can be called from the task's thread.
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    } else
                        showTrackInfo(item, StreamInfo.empty());
                } else {
                    // Non-stream items read tags either from an asset file descriptor or, for
                    // other items, from the URL through RemoteInfoTask.
                    pendingTrack = item;
                    InfoListener listener = new InfoListener() {
                        @Override
                        public final void onInfoFound(final StreamInfo info) {
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Dialog 3 is removed rather than dismissed so a later
                                        // lookup creates a new progress dialog.
                                        removeDialog(3);
                                        // The tags found (title, artist, album and year, one a
                                        // line) replace the item's own title, which shows when
                                        // none are found; their own rows stay empty.
                                        trackTitle = info != null && info.getText().length() > 0
                                                ? info.getText() : item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened relative to the playlist folder, for example folder
                    // "music" and URL "a.mp3" open "music/a.mp3"; a null or empty folder uses the
                    // URL alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder))
                                uri = folder + "/" + uri;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending track, dialog 3 is removed on a later handler turn rather than
                // during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes, so the menu reflects the
        // preferences even before a playlist loads.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
                menuItem = sub.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = sub.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {

        // Codes 1 to 3 are the requestCode values passed by setSoundWithPermission, the same
        // numbers as the context menu groups; each maps to its RingtoneManager type. A denied or
        // cancelled request does nothing.
        switch (requestCode) {
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after any result, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's stored status decides what to redo on return:
        // EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status =
                    Audio489896_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the configuration is being retained; onPause clears the flag again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending track is written only when set, so onCreate's null check tells whether a
        // lookup was interrupted.
        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll offset is captured only while it is showing; otherwise the key
        // is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", nowPlayingText);

    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps repeated onStart calls from binding twice before the connection
        // arrives; onStop unbinds and clears it. BIND_AUTO_CREATE creates the service if it isn't
        // running.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.valvotia.astrofullalbum.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Listen for status updates from AudioService.
        if (audioServiceReceiver == null) {
            // All three receivers listen through LocalBroadcastManager, so only broadcasts sent
            // within this app's process reach them.
            IntentFilter filter = new IntentFilter(
                    "com.valvotia.astrofullalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.astrofullalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Get notifications from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.astrofullalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Get notifications for changes in PlaylistManager's state.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valvotia.astrofullalbum.Audio489896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.valvotia.astrofullalbum.Audio489896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.valvotia.astrofullalbum.Audio489896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.valvotia.astrofullalbum.Audio489896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.valvotia.astrofullalbum.Audio489896.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Controls are refreshed here too, for the case where the service is already connected
        // from an earlier bind.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable &&
                ! Audio489896_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (preloadTask != null) {
            preloadTask.cancel(true);
            preloadTask = null;
        }

        // Unbinding depends on bindRequested, which both onStart and playTrack set before binding.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        trackTitleView = null;

        // Clearing seekBar ends progressTicker, which checks it before rescheduling; the views are
        // looked up again on the next start.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor,
                                           int accentColor) {
        // -1 means no primary colour was found; the accent still goes to applyThemeColors, which
        // derives one from the theme when that is -1 too.
        if (primarySwatchColor != -1) {
            swatchColor = primarySwatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // This is the layout file that will be used.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio489896_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; valid ones start playback like the play context menu
        // entries.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Track info (group 6) is added only when the item exists, while the sound and share
        // entries need only a valid index. Each entry's id is the track index, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is offered only when hasPhoneRadio is true; other sound entries
            // don't depend on it.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and cached; without it the text is dropped.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void updatePlayerControls() {
        // seekBar is looked up again on every call because onStop clears it. A layout without a
        // seek bar skips every update below, including the play and pause buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If we're currently playing this playlist, reset the seek bar and set
            // the current track title.
            if (audioService != null && isPlayingThisPlaylist()) {
                // This playlist is the service's: the bar is enabled, its maximum set to the
                // duration, and position and both times filled in; -1 from getPosition or
                // getDuration shows 0:00.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the status only when no title view is cached yet
                    // or the status is null or the no_track text, so text already shown, such as
                    // from a NOW_PLAYING_TEXT_CHANGED broadcast, is kept.
                    if (trackTitleView == null || nowPlayingText == null || nowPlayingText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTitle());

                    String currentTimeString;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);

                    String totalTimeString;
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        totalTimeString = TimeFormat.format(duration);
                    else
                        totalTimeString = "0:00";
                    setTotalTimeText(totalTimeString);

                    // The progress ticker is posted only while the service is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                } else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only drags by the user seek, and only while the service still
                                // holds this playlist; the time label follows the thumb in either
                                // case.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // We're doing something else with the service. Disable and show zeroes on
                // the controls.
                seekBar.setEnabled(false);
                // The service is missing or busy with another playlist: the controls are disabled
                // and zeroed, the title reads no_track, blinking stops, and the list redraws.
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any
        // other mode restore the shuffle drawable tinted with tintColor.
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null)
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and this playlist is the service's; for example the
        // service playing another playlist passes isPlaying true but still leaves Play visible.
        boolean isCorrectPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isCorrectPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCorrectPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void stopBlink() {
        if (blinker != null) {
            // Blinking stops with the time shown; needs currentTimeView found. Until setCurrentTimeText
            // has looked it up, this does nothing.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Name of the analytics event used for this activity.
    private static String getEventName() {
        // Lowercases "Audio" and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isNewHtml(String html) {
        // A null URL is never new, so a stream without a URL goes straight to empty info.
        return (html != null && ! html.equals(lastBadHtml));
    }

    // Whether the cached file at the given path exists.
    private boolean cacheFileExists(String path) {
        // Needs a bound cache service. The path is mapped through getCachePath before the file is
        // checked.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, stored as row 0.
            if (index == -1)
                index = 0;

            // These activity preferences hold the scroll row and playback
            // state, while the shuffle and repeat modes live in getPrefs.
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is stored by enum name and the current index as the
                        // playlist reports it.
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.currentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }

            }
        }

    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // The mode is stored by enum name with OFF as default; valueOf throws
            // IllegalArgumentException for a name that isn't in the enum.
            String savedRepeatModeString =
                    sp.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());

            repeatMode =
                    Playlist.RepeatMode.valueOf(savedRepeatModeString);
        }

        // valueOf never yields null, so this fallback to the playlist and then the service runs
        // only when getPrefs returns null.
        if (repeatMode == null) {
            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // Same scheme as the repeat mode, with SEQUENTIAL as default and the playlist or
            // service as fallback when no preferences object is returned.
            String savedPlaylistModeString =
                    sp.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode =
                    Playlist.ShuffleMode.valueOf(savedPlaylistModeString);
        }

        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // A named file, so these modes aren't tied to this activity class the way getPreferences
        // in savePreferences is.
        return getSharedPreferences("com.valvotia.astrofullalbum.AudioActivity", MODE_PRIVATE);
    }

    // Starts the refresh animation if the button's available, or sets up
    // so it will start when the button's available.
    private void startRefreshAnimation() {
        // The flag is cleared first and set again only when the menu item isn't available yet, so
        // at most one deferred start is pending.
        progressWhenReady = false;

        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        else
            progressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        // Collapsing also cancels any deferred start.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        progressWhenReady = false;
    }

    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as context, click listener and context
        // menu listener; later calls only swap in the new playlist, which keeps playTrack's
        // adapter lookup in step with playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio489896));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The row comes from savePreferences' "listIndex", 0 when nothing was stored.
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int position =
                    sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Autoplay needs both playlist and service; without the service, onServiceConnected
        // handles it once connected.
        if (playlist != null && audioService != null) {
            boolean playThis = false;

            // Prefer the autoPlayTrack setting if present.
            if (autoPlayTrack >= 0) {
                // autoPlayTrack is consumed whether or not it plays. A track starts only if the
                // service is idle, or is paused on another playlist; otherwise the service is
                // left alone.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // For example autoPlayTrack 3 with the service paused on another playlist plays
                // track 3; with the service playing anything, nothing starts, yet autoPlayTrack is
                // still reset.
                if (audioService.isStopped()) {
                    playThis = true;

                } else if (audioService.isPaused() && ! isSamePlaylist)
                    playThis = true;

                if (playThis)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else {
                // Without autoPlayFirst the method returns here, leaving the service alone.
                if (! autoPlayFirst)
                    return;

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playThis = true;
                } else if (audioService.isPaused() && ! isSamePlaylist)
                    playThis = true;

                if (playThis)
                    playTrack(0);
            }

            autoPlayFirst = false;
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load "Audio489896_playlist.json" with maxAge as MAX_AGE_MILLISECS;
        // the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call
        // expandPlaylist.
        Intent intent = new Intent(
                "com.valvotia.astrofullalbum.Audio489896.PlaylistManager.action.LOAD",
                null, this, Audio489896_PlaylistManager.class);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME",
                "Audio489896_playlist.json");
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.valvotia.astrofullalbum.Audio489896.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio489896_PlaylistManager.class);

        // A playlist carrying the saved modes and this class's id is set on the manager before
        // EXPAND is sent. The resource array ids say what to expand and SAVE_AFTER_EXPANDING asks
        // for the file to be written. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the
        // animation started at the end.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.globalPlaylistKey = "Audio489896/playlist_923712_495624_489896";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();
        Audio489896_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio489896_track_files);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio489896_track_titles);
        intent.putExtra(
                "com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio489896_track_descriptions);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio489896_track_types);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME",
                "Audio489896_playlist.json");
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The playlist is handed over through setCurrentPlaylist before SAVE is sent, since the
        // intent carries only the filename.
        Intent intent = new Intent(
                "com.valvotia.astrofullalbum.Audio489896.PlaylistManager.action.SAVE",
                null, this, Audio489896_PlaylistManager.class);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME",
                "Audio489896_playlist.json");
        Audio489896_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service's playlist isn't
        // identical to the local one, the new playlist is applied only if it matches the
        // service's, and it first takes the service's current track.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.isIdentical(playlist)) {
                    if (! servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's index is used when its item is the track the service is
                    // playing; otherwise that item is looked up in the new playlist by item and
                    // then by URL. For example index 5 holding another track while the playing URL
                    // sits at 4 in the new list gives index 4; an invalid result leaves the index
                    // unchanged.
                    int trackIndex = servicePlaylist.currentIndex();
                    if (trackIndex == -1 || ! AudioItem.sameTrack(
                            servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUrl(item.url);
                        } else
                            trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The player state is copied whether or not the index was adjusted; a service
                // without a playlist skips straight to taking the new one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    // Fills the track info fields from the item and its stream metadata.
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // Null or empty info (compared by reference with StreamInfo.empty()) shows the item title
        // alone. Otherwise non-empty stream text follows the title after a blank line, for example
        // title T and text S give T, two line separators, then S.
        if (info == null || info == StreamInfo.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        } else {
            String lineTerminator = System.getProperty("line.separator");

            String streamText = info.getText();
            if (streamText.length() > 0)
                trackTitle = item.title + lineTerminator + lineTerminator + streamText;
            else
                trackTitle = item.title;

            // An onlineStatus of 0 reads as offline and anything else as online. The listener
            // counts and bitrate follow, one per line.
            trackShoutcast =
                    ((info.onlineStatus != 0 ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline)) +
                                    lineTerminator +
                                    getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.totalListeners) +
                                    lineTerminator +
                                    getString(R.string.metadata_peak_listeners,
                                            info.peakListeners) +
                                    lineTerminator +
                                    getString(R.string.metadata_max_listeners,
                                            info.maxListeners) +
                                    lineTerminator +
                                    getString(R.string.metadata_bitrate,
                                            info.bitrate)
                    );
        }


        // Artist, album and year are cleared so values from an earlier lookup don't stay visible
        // in the dialog.
        trackArtist = "";
        trackAlbum= "";
        trackYear = "";

        trackDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task state is cleared at once and the dialog work is posted to the handler, so this
        // can be called from a lookup's thread.
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // An empty result records the URL in lastBadHtml, so the next info request for
                    // that stream skips the lookup through isNewHtml.
                    if ((info == null || info == StreamInfo.empty()) && isNewHtml(item.url))
                        lastBadHtml = item.url;
                }
            });
        }
    }

    // Cancels and forgets the running track-info lookup, as dialog 3's cancel listener does.
    void cancelLoadTask() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
    }

    // A fresh track-info dialog starts scrolled to the top.
    void prepareDialog() {
        trackInfoScrollY = 0;
    }

    void logTrackInfo() {
        // Writes all six track info fields to the debug log under the "Audio489896" tag, separated
        // by slashes.
        Log.d("Audio489896", "Track info: " + trackTitle + " / " + trackArtist + " / " + trackAlbum
                + " / " + trackYear + " / " + trackShoutcast + " / " + trackDescription);
    }

    private void playTrack(int index) {
        // The local index is set even when playback can't start below.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which refreshAdapter keeps on the same playlist;
        // without an adapter item or a service only the index changes.
        AudioItem audioItem = adapter != null? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;

            audioService.setForceRestart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // Unlike the Play button, this intent carries no PLAYER_TYPE extra; player type 0 is
            // set on the service directly above.
            intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the service isn't bound yet, the play intent is also used to bind it and
            // onServiceConnected refreshes the controls; otherwise they refresh now.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else
                updatePlayerControls();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False without service or playlist; otherwise whatever Playlist.matches reports for the
        // service's playlist.
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.matches(
                    audioService.getPlaylist());
        }

        return result;
    }

    private void setTrackTitle(String title) {
        // The text is kept in nowPlayingText even without a view, so it is saved as "StatusText"
        // and restored by onCreate.
        nowPlayingText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // The pending pair is stored before the dialog so onActivityResult can resume. OK opens
        // this package's write-settings screen with request code 50; Cancel or dismissing clears
        // the pair.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valvotia.astrofullalbum"));
                                startActivityForResult(intent,
                                        50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;  // default true on Android 5.1.1 and lower

        // Settings.System.canWrite exists from API level 23 (M), so earlier versions keep the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private String getTypeLabel(int ringtoneType) {
        // Labels the three sound types for toasts; any other type throws IllegalArgumentException.
        String typeLabel = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeLabel;
    }

    // Whether the device has a phone radio (needed to offer ringtones).
    private boolean hasPhoneRadio() {
        // A phone radio is assumed when no telephony service is returned; otherwise
        // PHONE_TYPE_NONE means there is none.
        boolean hasPhoneRadio = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            hasPhoneRadio = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhoneRadio;
    }

    private void startSetRingtone(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, index valid and item
        // found, item not a stream, and a phone radio for ringtones; each failure shows its own
        // toast. SetRingtoneService receives the item, the playlist folder and the type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem audioItem = null;
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(index))
                    audioItem = currentPlaylist.getItem(index);

                if (audioItem != null) {
                    if (audioItem.source.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone additionally needs hasPhoneRadio true; notification and alarm
                    // sounds don't.
                    if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    // Sets the sound once storage permission is granted, asking for it first if needed.
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // The pending pair is stored first so onRequestPermissionsResult knows the track. Without
        // storage permission, a rationale dialog or a direct request uses request code 1 to 3;
        // with it, the code maps straight to a ringtone type and the pair is cleared.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingRequestCode, which
                                        // still holds requestCode unless the pair was reset while
                                        // the dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio489896.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 start nothing, though the pending pair is still cleared.
            switch (requestCode) {
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset the pending data.
            pendingRequestCode = -1;
            pendingItemIndex = -1;

        }
    }

    // Generates the "listening to" text for sharing a track.
    private String buildNowPlayingText(AudioItem selectedItem) {
        // Builds "title (artist, album, year)" with only the parts present, then a space and the
        // URL when hasUrl. For example title "Song", artist "Band", year "1999" and no album give
        // "Song (Band, 1999)"; album only gives "Song (Album)". The result is wrapped in
        // listening_to, or empty when nothing is available.
        String trackName = "";

        if (selectedItem != null) {
            String title = selectedItem.title;
            String artist = selectedItem.artist;
            String album = selectedItem.album;
            String year = selectedItem.year;

            if (title != null && title.length() > 0) {
                boolean artistAvailable = false;
                boolean albumAvailable = false;
                boolean yearAvailable = false;

                if (artist != null && artist.length() > 0)
                    artistAvailable = true;
                if (album != null && album.length() > 0)
                    albumAvailable = true;
                if (year != null && year.length() > 0)
                    yearAvailable = true;

                if (artistAvailable || albumAvailable || yearAvailable)  {
                    title += (" (");
                    if (artistAvailable) {
                        title += artist;
                        if (albumAvailable) {
                            title += ", " + album;
                        }
                        if (yearAvailable) {
                            title += ", " + year;
                        }
                    } else if (albumAvailable) {
                        title += album;

                        if (yearAvailable) {
                            title += ", " + year;
                        }
                    } else if (yearAvailable) {
                        title += year;
                    }

                    title += (")");
                }

                if (selectedItem.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += selectedItem.url;
                }

                trackName = title;
            } else {
                // Without a title, only the URI is used. With neither, the text is empty.
                String uri = selectedItem.url;
                if (uri != null && uri.length() > 0)
                    trackName = selectedItem.url;
            }
        }

        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK shows the repeat-one drawable in the accent colour, ALL_TRACKS the plain
        // repeat drawable in the accent colour, and OFF or any other mode the plain drawable in
        // tintColor.
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            switch (mode) {
                case ALL_TRACKS:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the local playlist, the indicator and the "REPEAT_MODE"
        // preference. Options menu calls pass a null message, so only the indicator button shows a
        // toast.
        if (audioService != null)
            audioService.setRepeat(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    private void applyThemeColors(int accentColor) {
        // -1 derives the accent from the toolbar theme style; if no toolbar theme is found the
        // previous accent stays. tintColor blends the theme with the accent, or equals the accent
        // when there is no theme.
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.findThemeResource(
                    this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.colorFromStyle(
                        ThemeUtils.loadThemeStyle(this, toolbarThemeId));

                this.accentColor = accentColor;
            }
        } else
            this.accentColor = accentColor;

        tintColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.findThemeResource(
                this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.blendColor(
                    ThemeUtils.loadThemeStyle(this, toolbarThemeId), this.accentColor);
        }

        // Transport buttons and the title and time text take the accent; shuffle and repeat take
        // tintColor, which updateShuffleIcon and updateRepeatIcon later adjust per mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.accentColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.accentColor);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Switching to SHUFFLE reshuffles the local playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        // The service's playlist takes the same mode, but is shuffled only when there is no local
        // playlist or it doesn't have the same items as the local one.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || ! servicePlaylist.sameItemsAs(playlist))
                    servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored by enum name under "PLAYLIST_MODE", which getSavedShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);

    }

    private void showToast(String message) {
        // One Toast is created and reused, so a new message replaces the text of the previous one
        // instead of queueing another toast.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share clickListener and are told apart by its which argument; back or
        // touching outside goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't update the UI if the service is currently in use playing
            // some other playlist.
            if (! isPlayingThisPlaylist())
                return;

            if ("com.valvotia.astrofullalbum.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as an enum name; valueOf throws on a missing or unknown name.
                String playbackStateString =
                        intent.getStringExtra("com.valvotia.astrofullalbum.extra.STATE");

                intent.getIntExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                    // Preparing: title from the service, pause shown, blinking stopped and the
                    // time reset to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerControls();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused: play shown and the current time starts blinking until the next state
                    // change.
                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();

                        break;

                    // Stopped: the seek bar is found again if needed and reset; a real title is
                    // blanked, while the no_track text is left in place.
                    case Stopped:
                        if (seekBar == null)
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlink();

                        if (nowPlayingText != null && ! nowPlayingText.equals(
                                getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Update playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list redraws after every state change so its rows can reflect the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar; the position defaults to 0 when the extra is
                // absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.valvotia.astrofullalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra(
                        "com.valvotia.astrofullalbum.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text arriving while the service is stopped is
                // blanked unless the status already reads no_track, for example "Song" after a
                // stop becomes "".
                if (message == null || message.length() == 0)
                    message = Audio489896.this.getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        nowPlayingText != null && ! nowPlayingText.equals(
                        Audio489896.this.getString(R.string.no_track)))
                    message = "";

                setTrackTitle(message);
            } else if ("com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.valvotia.astrofullalbum.broadcast.ERROR".equals(action)) {
                // Errors replace the status line only when a message is given.
                String message =
                        intent.getStringExtra("com.valvotia.astrofullalbum.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.valvotia.astrofullalbum.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valvotia.astrofullalbum.Audio489896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Fires when the local file has successfully loaded.

                boolean isSamePlaylist = true;
                // isSamePlaylist is decided against the old playlist before it is replaced: false
                // without a service, or when the service holds a non-null playlist that doesn't
                // match; a service with no playlist counts as the same. Being false without a
                // service keeps the setPlaylist call below from running on null.
                if (audioService == null || audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().matches(playlist))
                    isSamePlaylist = false;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The loaded playlist comes from the manager's current playlist and takes the
                // saved modes, replacing whatever modes it carried.
                Playlist currentPlaylist = Audio489896_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The freshly loaded playlist is written back through savePlaylist before the
                    // service and controls are updated.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerControls();

                    if (audioService != null && isPlayingThisPlaylist())
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (blinker != null)
                                blinker.start();
                }
            } else if ("com.valvotia.astrofullalbum.Audio489896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Fires when the local file is missing, for example the first time you run the
                // app.
                expandPlaylist();
            } else if ("com.valvotia.astrofullalbum.Audio489896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Fires when the PlaylistManager has finished expanding. Replaces the
                // playlist and updates the UI.

                boolean isSamePlaylist = true;
                // Same steps as PLAYLIST_LOADED, without savePlaylist, the controls refresh or the
                // blink check; the refresh animation stops even when no playlist came back.
                if (audioService == null || audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().matches(playlist))
                    isSamePlaylist = false;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist currentPlaylist = Audio489896_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.valvotia.astrofullalbum.Audio489896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The saving happens entirely in PlaylistManager, so there's nothing in here now.
            } else if ("com.valvotia.astrofullalbum.Audio489896.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name; of the statuses, only ERROR_EXPANDING gets
                // a reaction, stopping the refresh animation.
                String status = intent.getStringExtra(
                        "com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus newStatus =
                            PlaylistStatus.valueOf(status);
                    switch (newStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    // Brings the cache state of the playlist's tracks up to date.
    final class PreloadTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it on a background thread.
         */
        Audio489896 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // Cache entries are reconciled with the settings: pinned entries are unpinned
                // unless keepCached holds and their file exists, and downloaded unpinned ones are
                // pinned in that case or reset to NONE otherwise. With no audio service only this
                // pass runs.
                boolean keepCached = CacheSettings.cacheOnWifiOnly();
                boolean download = CacheSettings.autoCacheEnabled();
                if (activity.audioService == null) {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;

                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.pinned) {
                                    if (! (keepCached && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(key, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCached && activity.cacheFileExists(cacheItem.fileName))
                                            activity.audioCacheService.setPinned(key, true);
                                        else
                                            activity.audioCacheService.setStatus(key,
                                                    CacheItem.CacheState.NONE);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With a service, each item is compared with the service's current item when
                    // the playlists match, and with AudioItem.none() otherwise.
                    boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSame? activity.audioService.getCurrentItem() :
                            AudioItem.none();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isSameItem = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.pinned) {
                                    if (! (keepCached && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(key, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCached && activity.cacheFileExists(cacheItem.fileName))
                                            activity.audioCacheService.setPinned(key, true);
                                        else
                                            activity.audioCacheService.setStatus(key,
                                                    CacheItem.CacheState.NONE);

                                        changed = true;
                                    }
                                }

                                // Besides the pin reconciliation, entries marked PLAYING or
                                // STREAMING that aren't the service's current track are set to
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when download is on
                                // and the item is downloadable and not live.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.source.isStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (! isSame || ! isSameItem) {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED; in
                            // any other state the loop moves to the next item without marking a
                            // change.
                            if (isSame && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                } else
                                    continue;

                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object status) {
            // onPostExecute runs on the main thread, so the list redraw happens there, and is
            // skipped when cancelled or when nothing changed.
            Boolean changed = (Boolean) status;
            if (! isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
