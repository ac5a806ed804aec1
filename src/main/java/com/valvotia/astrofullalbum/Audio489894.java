/*
 * Runs an album screen that joins a track list built on a Playlist, a bar of playback controls and
 * track-info dialogs, while AudioService does the actual playback. onCreate either builds the list
 * from resource arrays or asks Audio489894_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver adopts whatever the manager sends back. onStart binds the service and
 * registers three local broadcast receivers, and onStop undoes all of that. Most controls act on
 * the service only when isServicePlaylistCurrent finds it holding this screen's list; otherwise
 * they move the local cursor or stay idle. Shuffle and repeat choices live in shared preferences
 * and are copied onto both the local and the service's playlist, and the ringtone menu entries
 * pass through a write-settings request and then a storage permission request before
 * SetRingtoneService is started.
 */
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu listener for AudioListAdapter, which calls back with a row index that later also
 * serves as the context menu item id.
 */
public class Audio489894 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so all instances share it; isParentReachable asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static AndromoActivity.ParentResolver sharedParent = new AndromoActivity.ParentResolver();
    /**
     * Last toolbar background colour applied to the controls bar; onToolbarSwatchReady only stores
     * it when the colour passed in is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Text last written to the title label. Several paths compare it with the no_track string to
     * tell a real title from the placeholder, and it is saved in the bundle so recreation can
     * restore it.
     */
    private String statusText;
    /**
     * Filled in when the binder connects and cleared in onDestroy; it is null before binding, so
     * the paths that use it test it first.
     */
    private AudioService audioService;
    /**
     * The three receivers are non-null exactly while they are registered: onStart creates and
     * registers each one when it is null, and onStop unregisters it and sets it back to null, so
     * each start registers it once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheServiceConnection. While cacheService is null the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent, and
     * isCachedFileAvailable reports false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receivers registered through this manager only see broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and clears the reference.
     */
    private Audio489894.CacheSyncTask cacheTask;
    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is read from the view on save, restored in
     * onCreate, reset to 0 for each new result and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The texts shown by dialog 2. setTrackInfo fills them, onPrepareDialog hides every section
     * whose text is null or empty, and all six are written to the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up, set before showDialog(3) and cleared when a result
     * arrives or the lookup is cancelled; onCreate treats a restored value as a lookup still in
     * progress.
     */
    AudioItem trackInfoPendingItem;
    /**
     * The running info lookup, kept so that cancelLoadTask, the progress dialog's cancel listener
     * and onDestroy can stop it.
     */
    InfoTask trackInfoTask;
    /**
     * URL of the last stream whose lookup came back with no info; isNewHtml compares against it so
     * the same URL is not looked up again.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. The
     * list then arrives by broadcast, is saved in onStop and is reloaded or expanded again in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first point at which both the playlist and the service exist plays track 0;
     * the flag is cleared once that check has run.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Created in onCreate. The first fully visible row is saved as listIndex in saveListState and
     * scrolled back to in setupAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null before the menu exists or when the entry was
     * removed; showRefreshProgress expands its action view to show work in progress.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before refreshItem existed, so onCreateOptionsMenu can start
     * it later; it is also carried across recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether the menu keeps its refresh entry; it is set only for an expandable playlist.
     */
    private boolean refreshActionNeeded;
    /**
     * True while dialog 2 should be on screen. Its OK button and cancel clear it, and onCreate
     * uses it to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list. It can be replaced by the service's own instance in onServiceConnected
     * or by the manager's list in PlaylistManagerReceiver, so other objects may hold the same
     * instance.
     */
    private Playlist playlist;
    private AudioCacheApi mediaInfo;
    /**
     * Views are looked up lazily and cached. onStop drops seekBar and trackTitleView so the next
     * start finds them again, and updateControls looks the seek bar up on every call.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Station id used for the fallback share text; it stays -1 until onCreate asks AppUtils for
     * it.
     */
    int sourceId = -1;
    /**
     * A ringtone request that is waiting for a permission (type 1 to 3 and a row index), or -1 for
     * none. The pair survives the settings-screen and permission-dialog round trips and is cleared
     * once the request ends in any way.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of the one already shown rather
     * than queueing another toast.
     */
    private Toast toast = null;
    /**
     * themeColor tints play, pause, skip, title and time labels and the modes that are on;
     * accentColor tints the shuffle and repeat indicators in their off state. applyControlColors
     * recomputes both.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindRequested is set when bindService is called and serviceBound only once the connection
     * arrives. onStart binds only when both are false, which prevents a second bind, and onStop
     * unbinds whenever a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The first four switches are checked both when the context menu is built and when an entry is
     * chosen; shareAsAction decides whether share shows as a toolbar action or is removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Blink phase of the current-time label; each blinker run shows the label when this is true
     * and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it reach that thread; the track-info
     * results use it to change dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once both
     * the playlist and the service are ready, then set back to -1, so a later reconnect does not
     * play it again.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callbacks for AudioService: connecting reconciles the two playlists and runs any
     * pending autoplay, and disconnecting only drops the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, so later calls go straight to
            // its methods rather than through intents.
            Audio489894.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Audio489894.this.serviceBound = true;
            Audio489894.this.updateControls();
            Audio489894.traceSeekBar();
            // Reopening the screen while this list is paused restarts the blinking time label.
            if (Audio489894.this.audioService != null && Audio489894.this.isServicePlaylistCurrent()
                    && Audio489894.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio489894.this.startBlinking();
            }
            // Reconciles the two lists. When the service already plays a matching list, its
            // instance is adopted here and handed to the adapter, so the rows show the service's
            // own cursor and state.
            if (Audio489894.this.playlist != null && Audio489894.this.audioService != null) {
                Playlist servicePlaylist = Audio489894.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio489894.this.playlist.matches(servicePlaylist)) {
                        Audio489894.this.playlist = servicePlaylist;
                        // Every time the service gets a playlist, its playerType is set to 0.
                        // The same pairing appears wherever setPlaylist is called.
                        Audio489894.this.audioService.playerType = 0;
                        // traceCacheState returns false, so force-restart is switched off for the
                        // adopted list.
                        Audio489894.this.audioService.setForceRestart(Audio489894.traceCacheState());
                        Audio489894.traceCacheState();
                        AudioListAdapter adapter = (AudioListAdapter) Audio489894.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it receives this screen's list.
                    // A non-empty list that does not match is left alone, and the service keeps
                    // playing it.
                    Audio489894.this.audioService.setPlaylist(Audio489894.this.playlist);
                    Audio489894.this.audioService.playerType = 0;
                    Audio489894.this.audioService.setForceRestart(Audio489894.traceCacheState());
                }
                Audio489894.traceCacheState();
                // An explicit track from the intent takes precedence over the generic autoplay.
                // For example, AutoPlayTrack 2 makes the service play row 2 here, and both
                // autoplay markers are then cleared.
                if (Audio489894.this.autoPlayTrack >= 0) {
                    Audio489894.this.playTrack(Audio489894.this.autoPlayTrack);
                    Audio489894.this.autoPlayTrack = -1;
                    Audio489894.this.autoPlayPending = false;
                } else if (Audio489894.this.autoPlayPending) {
                    Audio489894.this.playTrack(0);
                    Audio489894.this.autoPlayPending = false;
                }
            }
            // Indicator icons follow the saved modes rather than either playlist.
            Audio489894.this.updateModeIcons();
        }

        // Only the flag is dropped; audioService keeps its last value until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio489894.this.serviceBound = false;
        }
    };
    /**
     * Binding callbacks for the cache service. On connect it selects and prefetches two named
     * cache data files; on disconnect it clears cacheBound and mediaInfo.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio489894.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            Audio489894.this.cacheBound = true;
            Audio489894.this.cacheService.select("audio_cache.dat");
            Audio489894.this.cacheService.prefetch("Audio489894_cache.dat");
            Audio489894.traceCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio489894.this.cacheBound = false;
            Audio489894.this.mediaInfo = null;
            Audio489894.traceCacheState();
        }
    };
    // Toggles the current time label to make it blink while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Runs do nothing before the time label has been looked up. Because each run flips
            // blinkVisible, successive runs alternate between visible and invisible.
            if (Audio489894.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                if (Audio489894.this.blinkVisible) {
                    view = Audio489894.this.timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    view = Audio489894.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audio489894.this.blinkVisible = !Audio489894.this.blinkVisible;
            }
        }
    });
    // Moves the seek bar along with playback once a second.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // The updater posts itself again only while the service reports playing, so pausing or
            // stopping ends the chain; updateControls starts it again later.
            if (Audio489894.this.audioService != null) {
                if (Audio489894.this.seekBar != null) {
                    int position = Audio489894.this.audioService.getPosition();
                    // -1 means the service has no position. The bar is given the value as it is,
                    // and the label shows 0:00.
                    if (position != -1) {
                        Audio489894.this.seekBar.setProgress(position);
                        Audio489894.this.setCurrentTime(Audio489894.formatTime(position));
                    } else {
                        Audio489894.this.seekBar.setProgress(position);
                        Audio489894.this.setCurrentTime("0:00");
                    }
                    if (Audio489894.this.audioService.isPlaying()) {
                        Audio489894.this.seekBar.postDelayed(Audio489894.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                // A null seek bar also ends the chain, because the runnable is not posted again.
                Audio489894.traceSeekBar();
            }
        }
    };

    /**
     * Builds the share line. For example, title "Song", artist "Band", no album and year y give
     * "Song (Band, y)". A shareable URL is added after a space. Without a title the URL alone is
     * used. With neither, or a null item, the text is empty.
     */
    private String getShareText(AudioItem item) {
        // More cases: album A and year y with no artist give "Song (A, y)"; year y alone gives
        // "Song (y)"; a title with no details stays "Song".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // When the item has a URL, the details string is followed by a space and the URL,
                // for example "Song (Band) " plus the URL.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // With no title, only a non-empty URL is used; otherwise the text stays empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The text is wrapped in the listening_to string. An empty result stays empty, so both
        // share paths can fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * First step of setting a ringtone once settings writes are allowed. If storage writing is
     * already granted, it calls setRingtone right away; otherwise it requests the permission, and
     * onRequestPermissionsResult finishes the job with the stored pending index.
     */
    private void requestStoragePermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        // A result other than 0, which is PERMISSION_GRANTED, means storage writes are not allowed
        // yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform advises explaining the request, a confirm dialog comes first. Its
            // negative button, any other button or a cancel forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    Audio489894.this.pendingType = -1;
                                    Audio489894.this.pendingIndex = -1;
                                    return;
                                }
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult's cases 1 to 3 match the context menu
                                // groups.
                                ActivityCompat.requestPermissions(Audio489894.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio489894.this.pendingType);
                                return;
                            default:
                                {
                                    Audio489894.this.pendingType = -1;
                                    Audio489894.this.pendingIndex = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio489894.this.pendingType = -1;
                        Audio489894.this.pendingIndex = -1;
                    }
                });
                return;
            }
            // The pending pair stays set here, because the permission result reads pendingIndex.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Type 3 becomes ringtone type 4, the value getRingtoneTypeName names alarm_sound, while
        // types 1 and 2 pass through unchanged. Other types do nothing.
        int ringtoneType;
        switch (type) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                ringtoneType = 2;
                setRingtone(index, ringtoneType);
                break;
            case 3:
                ringtoneType = 4;
                setRingtone(index, ringtoneType);
                break;
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Asks the playlist manager service to read Audio489894_playlist.json and passes maxAgeMillis
     * as an extra; the answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.action.LOAD", null, this,
                Audio489894_PlaylistManager.class);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489894_playlist.json");
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog-2 fields from an item and optional stream info. Artist, album and year are
     * always cleared, and the description always comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // With info, title "Live" and info text "Now X" give "Live", two line separators, then
        // "Now X". trackInfoShoutcast then gets five lines: online or offline, current and total
        // listeners, peak, max and bitrate. Without info, or with StreamInfo.empty(), only the
        // title is set and that block is empty.
        if (info != null && info != StreamInfo.empty()) {
            String property = System.getProperty("line.separator");
            trackInfoTitle = info.getText().length() > 0
                    ? item.title + property + property + info.getText() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.onlineStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup markers first, so a later cancel finds no running task, and then posts the
     * dialog changes to handler so they run on its thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoPendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one and runs onPrepareDialog again.
                    Audio489894.this.removeDialog(3);
                    Audio489894.this.setTrackInfo(item, info);
                    Audio489894.this.trackInfoScrollY = 0;
                    Audio489894.this.showingTrackInfo = true;
                    Audio489894.this.showDialog(2);
                    // A stream lookup that found nothing marks its URL in lastBadHtml. The next
                    // request for that URL skips the network lookup and shows the dialog at once.
                    if ((info == null || info == StreamInfo.empty()) && Audio489894.this.isNewHtml(item.url)) {
                        Audio489894.this.lastBadHtml = item.url;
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
        trackInfoPendingItem = null;
    }

    // A fresh track-info dialog starts scrolled to the top.
    void prepareDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Writes all six track-info fields to the debug log under the tag Audio489894, separated by
     * slashes.
     */
    void logTrackInfo() {
        Log.d("Audio489894", "Track info: " + trackInfoTitle + " / " + trackInfoArtist + " / " + trackInfoAlbum
                + " / " + trackInfoYear + " / " + trackInfoShoutcast + " / " + trackInfoDescription);
    }

    /**
     * Redraws the shuffle indicator: SEQUENTIAL uses the shuffle icon in accentColor and SHUFFLE
     * keeps the current drawable tinted with themeColor. Nothing happens when the layout has no
     * indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, redraws the indicator,
     * stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the local list at once; turning it off only changes the
            // mode flag here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when it is not sameItemsAs the local
            // one, or when there is no local list.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sameItemsAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The mode is stored by enum name under PLAYLIST_MODE, and getSavedShuffleMode turns it
        // back with valueOf; commit writes before returning.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Only the indicator button passes a message; the menu entries pass null and stay silent.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Redraws the repeat indicator: OFF shows the repeat icon in accentColor, ONE_TRACK the
     * repeat-one icon in themeColor, and ALL_TRACKS the repeat icon that ends tinted with
     * themeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Sends the repeat mode to the service and the local list, redraws the indicator and stores
     * the mode name under REPEAT_MODE; a toast follows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeat(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, while back
     * presses and outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * holds this screen's list, so while another list plays this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean traceControlsUpdate() {
        return true;
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the path the
     * service gives for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null URL or for the URL stored in lastBadHtml. For example, after the lookup for
     * URL u found nothing, isNewHtml(u) stays false until a different URL is marked.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Millisecond position to display text through TimeFormat, as used for the seek labels.
     */
    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Asks the user to allow system-settings writes. OK opens the system screen for this package
     * with request code 50, and onActivityResult picks up the pending type and index from there;
     * any other button or a cancel drops them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Audio489894.this.pendingType = -1;
                            Audio489894.this.pendingIndex = -1;
                            return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.valvotia.astrofullalbum"));
                            Audio489894.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Audio489894.this.pendingType = -1;
                            Audio489894.this.pendingIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                Audio489894.this.pendingType = -1;
                Audio489894.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place in the old one. The
     * callers have already stored the same list in playlist, so the isIdentical check compares
     * against the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service with no list simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the lists differ, a non-matching list is not handed over at all and the
                // service keeps what it plays.
                if (!current.isIdentical(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The old cursor is kept when it still points at the service's current item.
                    // Otherwise that item is looked up in the new list, first as an item and then
                    // by URL; if it sits at position 4 there, the new cursor becomes 4, and an
                    // index of -1 leaves the cursor alone.
                    int index = current.currentIndex();
                    if (index == -1 || !AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows and controls show
                // the right state after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Ignores null or empty messages; otherwise it shows the message in the shared short toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean traceSeekBar() {
        return false;
    }

    /**
     * Sets the control tints. A colour of -1 asks the toolbar theme style for a colour, and if no
     * theme is found, themeColor keeps its current value.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.findThemeResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.colorFromStyle(ThemeUtils.loadThemeStyle(this, theme));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        // accentColor starts equal to themeColor and is replaced by a blend of the toolbar style
        // with themeColor when that style exists; with no theme the indicators get the same tint
        // as the buttons.
        accentColor = this.themeColor;
        int theme = ThemeUtils.findThemeResource(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.blendColor(ThemeUtils.loadThemeStyle(this, theme), this.themeColor);
        }
        // Each view is optional, so layouts without some controls are skipped view by view.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.themeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.themeColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony for type 1. Each failure shows its own long toast; otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become ringtones; the message names the requested kind
                    // through getRingtoneTypeName.
                    if (item.source.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the ringtone type needs a phone. Notification and alarm sounds still
                    // work on devices without telephony.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.AUDIO_ITEM", item);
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
     * Both time labels are looked up lazily, so calls made before the controls layout exists
     * change nothing.
     */
    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private static boolean traceNowPlaying() {
        return true;
    }

    /**
     * Moves the local cursor to index and, when the adapter has an item there and the service
     * exists, hands the list over and sends a play intent with TRACK_INDEX. The cursor moves even
     * when nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            // An explicit track choice never asks the service for a forced restart.
            audioService.setForceRestart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateControls write the service's
            // title, because its check treats a null view as no title shown.
            trackTitleView = null;
            // If not bound yet, the same play intent is used to bind; the connection callback then
            // runs updateControls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean traceCacheState() {
        return false;
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to the ringtone, notification sound and alarm sound names.
     * Any other value throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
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
     * Stores the text first, so the comparisons against no_track still work while the label itself
     * is missing.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds an empty list carrying the saved modes and a fixed global key, places it in the
     * manager's static slot, then sends EXPAND with the four track resource arrays.
     * SAVE_AFTER_EXPANDING makes the manager store the result, and PLAYLIST_EXPANDED later hides
     * the progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio489894_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.globalPlaylistKey = "Audio489894/playlist_923712_495624_489894";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();
        Audio489894_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio489894_track_files);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio489894_track_titles);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio489894_track_descriptions);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio489894_track_types);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489894_playlist.json");
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Attaches or refreshes the adapter for the current list, scrolls back to the saved row and
     * runs any autoplay that is waiting. It returns early when the list view does not exist.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio489894));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by saveListState; 0 is used when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay runs only when both the list and the service exist; otherwise the markers wait
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different list. A service paused on this same list keeps its paused
                // track.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode preferences live in a named file shared by getSavedShuffleMode, getSavedRepeatMode and
     * both setters; the list position uses the activity's own preferences instead.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.valvotia.astrofullalbum.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException if
     * the stored string is not an exact RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        // The fallbacks to the playlist, the service and OFF run only when the preferences object
        // is null.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Records the first fully visible row and, when there is a list, its player state name and
     * current index. A position of -1, meaning no row fully visible, is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The central check for acting on the service: it must exist, this screen must have a list,
     * and that list must match the service's.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API level 23 there is no runtime check for writing settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device reporting phone type 0 (PHONE_TYPE_NONE) has no telephony; a missing
     * TelephonyManager is counted as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action as a progress indicator; when the menu item does not exist yet,
     * it records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Puts the seek bar and the current-time label back at zero, looking the bar up first if
     * needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action if it exists and clears any waiting request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Brings the controls in line with the service. The enabled branch runs only when the service
     * holds this screen's list; otherwise the bar is disabled and every label shows its empty
     * state.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's title is written only when no label is cached or the label
                    // shows nothing or the no_track placeholder, so a now-playing text set by a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String time;
                    // A position of -1 shows as 0 and 0:00; the total time falls back to 0:00 the
                    // same way.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Restarts the once-a-second updater only while playing.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each call. A user drag seeks only while the service
                // still holds this list, but the label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio489894.this.audioService != null) {
                            if (Audio489894.this.isServicePlaylistCurrent()) {
                                Audio489894.this.audioService.seekTo(progress);
                            }
                            Audio489894.this.setCurrentTime(Audio489894.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not on this list: disable and zero the bar, show play, show the no_track title, stop
            // blinking and redraw the rows.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places the current list in the manager's static slot and asks the manager to save it to
     * Audio489894_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.action.SAVE", null, this,
                Audio489894_PlaylistManager.class);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489894_playlist.json");
        Audio489894_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The label is made visible again after stopping, so it does not stay hidden in the invisible
     * phase. Nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the saved preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Every entry uses the row index as its item id and a group id
     * that onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio489894_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedParent.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen. The result code is not
     * consulted; canWriteSettings is checked directly, and a granted write continues the waiting
     * ringtone request through requestStoragePermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play and pause need the service; prev and next fall back to
     * moving the local cursor; the indicators cycle the saved modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands over this screen's list and sends the current index, or 0 when there is
            // no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // With the service on this list, prev goes to the service; otherwise only the
                // local cursor moves and the rows are redrawn, and with no list a toast appears.
                if (id == R.id.prev) {
                    if (isServicePlaylistCurrent()) {
                        startService(new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Next works the same way, moving the local cursor with a manual advance.
                if (id == R.id.next) {
                    if (isServicePlaylistCurrent()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // The toggle reads the saved mode, not the playlist's, so it stays consistent with
                // the icon drawn by updateModeIcons.
                if (id == R.id.indicator_shuffle) {
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getSavedRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Dispatches context menu choices; the item id is the row index. An id of -1 goes to the
     * superclass, as do groups other than 1 to 4, 6 and 11 to 19; every other path returns true,
     * including choices whose feature switch is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int handled = 0;
                groups: switch (groupId) {
                    // Groups 1 to 3 start the permission chain: without settings-write permission
                    // the user is asked first, otherwise storage permission is next.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Share builds the text with getShareText and falls back to the station name;
                    // a missing list or item shows a toast instead.
                    case 4:
                        if (shareEnabled) {
                            int errorId;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = getShareText(selected);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppUtils.getStationName(this, sourceId))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    errorId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorId = R.string.error_no_playlist;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                // Group 11 downloads a cacheable, non-stream track and plays it
                                // when the download ends. The play request is wrapped in a
                                // PendingIntent and handed to the cache service, or sent in a
                                // DOWNLOAD intent when the service is not connected.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isCacheable() && !selected.source.isStream()) {
                                            // Each PendingIntent gets a fresh request code.
                                            // PendingIntents that differ only in extras would
                                            // otherwise be treated as the same one, and a later
                                            // request would reuse an earlier one.
                                            int requestCode = RequestCodes.nextCode();
                                            Playlist list = this.playlist;
                                            String title = selected.title;
                                            Intent playIntent = new Intent("com.valvotia.astrofullalbum.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                                            if (list != null) {
                                                playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_ID",
                                                        list.id);
                                            }
                                            playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio489894_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.valvotia.astrofullalbum.extra.TITLE", title);
                                            }
                                            // The play request also carries a PendingIntent for
                                            // reloading the saved playlist file, alongside the
                                            // playlist id and the manager's action prefix.
                                            Intent loadIntent = Audio489894_PlaylistManager.createLoadIntent(this,
                                                    "Audio489894_playlist.json");
                                            playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                if (cacheService != null) {
                                                    cacheService.startDownload(selected.url, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI",
                                                        selected.url);
                                                downloadIntent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            // getService returned null, so neither download path
                                            // starts and a toast is shown.
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Group 12 downloads without autoplay, directly when connected or
                                // through a DOWNLOAD intent with AUTOPLAY false.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isCacheable() && !selected.source.isStream()) {
                                            if (cacheService != null) {
                                                cacheService.download(selected.url);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", selected.url);
                                            cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Group 13 cancels a download, but only through a connected cache
                                // service.
                                case 13:
                                    if (this.playlist != null && cacheService != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            cacheService.cancelDownload(selected.url);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Groups 14 and 15 both simply play the row.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Groups 16 and 17 pause or stop, but only when the service holds
                                // this list and the row is playable.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.matches(audioService.getPlaylist())
                                            && this.playlist.isPlayable(itemId)) {
                                        audioService.playerType = 0;
                                        audioService.setForceRestart(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.matches(audioService.getPlaylist())
                                            && this.playlist.isPlayable(itemId)) {
                                        audioService.playerType = 0;
                                        audioService.setForceRestart(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                // Group 18 restarts a track. On this list, with the row playable,
                                // the service seeks to 0 and the cached progress is reset;
                                // otherwise only the cached progress is reset. The rows are
                                // redrawn when something changed.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.matches(audioService.getPlaylist())
                                                && this.playlist.isPlayable(itemId)) {
                                            audioService.playerType = 0;
                                            audioService.setForceRestart(false);
                                            audioService.seekTo(0);
                                            if (cacheService != null) {
                                                cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                            }
                                            handled = 1;
                                        } else if (cacheService != null) {
                                            cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                            handled = 1;
                                        }
                                        if (handled != 0) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                // Group 19 deletes the cached file, directly or through a DELETE
                                // intent.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            if (cacheService != null) {
                                                cacheService.delete(selected.url);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", selected.url);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            // These two calls run only after groups 11, 14 and 15; their results
                            // are not kept.
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Group 6 stores the row as the item to look up and shows the progress dialog,
                // whose onPrepareDialog starts the lookup.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.source.isStream();
                    trackInfoPendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and listeners, restores saved state and starts obtaining the playlist. Binding
     * and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio489894_activity_title);
        // The controls bar comes from a stub inflated here; if inflation gives nothing, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = AppUtils.getStationId(this);
        }
        boolean gettingTrackInfo;
        // A restored pending item means a lookup was running when the activity was destroyed, so
        // it counts as getting track info.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoPendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoPendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // The fromNotification extra is read but not kept.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; the running
        // one will broadcast its result.
        if (!Audio489894_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio489894_track_types,
                    R.array.Audio489894_track_files);
            if (playlistIsExpandable) {
                refreshActionNeeded = true;
                // The max age is 86400000 ms, which is 24 hours, unless a track-info dialog is
                // shown or being fetched; then 0 is passed.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable arrays become the list right here, with the saved modes, and the
                // adapter is attached immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.globalPlaylistKey = "Audio489894/playlist_923712_495624_489894";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio489894_track_files,
                        R.array.Audio489894_track_titles,
                        R.array.Audio489894_track_descriptions,
                        R.array.Audio489894_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // After a fresh start the expandable flag and the refresh entry are computed here,
            // because no bundle supplied them.
            if (bundle == null) {
                refreshActionNeeded = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio489894_track_types, R.array.Audio489894_track_files);
            }
            if (Audio489894_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlColors to take the colour from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress dialog shown while a
     * lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio489894.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio489894.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops the lookup and removes the dialog so it
                    // is rebuilt next time; with no running task the cancel does nothing more.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Audio489894.this.trackInfoTask != null) {
                                Audio489894.this.trackInfoTask.cancel(true);
                                Audio489894.this.trackInfoTask = null;
                                Audio489894.this.trackInfoPendingItem = null;
                                Audio489894.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Promotes share to an always-shown action with an icon, or removes it. The refresh entry is
     * kept only when refreshActionNeeded, and any waiting progress request starts once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running lookup, forgets the service and halts the blinker before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoPendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Items that end with handled 0 also reach the superclass; the two shuffle entries change the
     * mode and still report 0.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch (item.getItemId()) {
            // Going to the current track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            // The scroll position is saved before expansion so setupAdapter can restore it when
            // the new list arrives.
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share:
                {
                    String text = "";
                    // Share prefers the service's track: "listening_to" with its title, unless
                    // that is the no_track text, then a space and the URL. Otherwise the local
                    // current item goes through getShareText, and an empty result falls back to
                    // the station name.
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getTitle();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.hasUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.url;
                        }
                    } else if (playlist != null && playlist.currentIndex() != -1) {
                        text = getShareText(playlist.getCurrent());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getStationName(this, sourceId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            // Stop is sent only when the service exists, but the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs each time showDialog is called. For dialog 2 it shows only the sections with text; for
     * dialog 3 it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only while showingTrackInfo is set and the view exists; a missing
            // title shows track_has_no_title.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Artist, album, year, info block and description each hide heading, divider and
                // text together. For example, an empty trackInfoArtist sets all three artist views
                // to GONE.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, after the new text has
                        // been laid out; it is applied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio489894.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // No pending item means nothing to look up, so the progress dialog is removed in a
            // posted step, after the current show finishes.
            final AudioItem pendingItem = this.trackInfoPendingItem;
            if (pendingItem != null) {
                // Streams use StreamInfoTask unless the URL is marked in lastBadHtml; a marked URL
                // goes straight to the dialog with empty info.
                if (pendingItem.source.isStream()) {
                    if (isNewHtml(pendingItem.url)) {
                        this.trackInfoPendingItem = pendingItem;
                        InfoListener streamListener = new InfoListener() {
                            @Override
                            public void onInfoFound(StreamInfo info) {
                                Audio489894.this.showTrackInfo(pendingItem, info);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(streamListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{pendingItem.url});
                        return;
                    }
                    showTrackInfo(pendingItem, StreamInfo.empty());
                    return;
                }
                this.trackInfoPendingItem = pendingItem;
                // Tag results are posted to the handler, so dialog changes happen on the thread
                // that created the handler. The tags found follow the item's own title.
                InfoListener tagListener = new InfoListener() {
                    @Override
                    public void onInfoFound(final StreamInfo info) {
                        Audio489894.this.trackInfoTask = null;
                        Audio489894.this.trackInfoPendingItem = null;
                        Audio489894.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio489894.this.removeDialog(3);
                                Audio489894.this.setTrackInfo(pendingItem, info);
                                Audio489894.this.trackInfoShoutcast = "";
                                Audio489894.this.trackInfoDescription = pendingItem.description;
                                Audio489894.this.trackInfoScrollY = 0;
                                Audio489894.this.showingTrackInfo = true;
                                Audio489894.this.showDialog(2);
                            }
                        });
                    }
                };
                // Asset tracks are read from the app's assets, and other non-stream tracks go to
                // RemoteInfoTask with the URL.
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = pendingItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // A folder "music" and URL "a.mp3" give "music/a.mp3"; with a null or
                        // empty folder the URL is used as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoPendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio489894.this.removeDialog(3);
                                    Audio489894.this.setTrackInfo(pendingItem, null);
                                    Audio489894.this.trackInfoScrollY = 0;
                                    Audio489894.this.showingTrackInfo = true;
                                    Audio489894.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{pendingItem.url});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio489894.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending types; they become ringtone types 1, 2 and 4 with the
     * stored row index. An empty result array counts as not granted, and the pending pair is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index;
        int ringtoneType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    index = this.pendingIndex;
                    ringtoneType = 1;
                    setRingtone(index, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    index = this.pendingIndex;
                    ringtoneType = 2;
                    setRingtone(index, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    index = this.pendingIndex;
                    ringtoneType = 4;
                    setRingtone(index, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * After a return to the screen, an expandable list is refreshed according to the manager's
     * status: EXPANDED triggers a new expansion, and SAVED loads the file with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio489894_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. The scroll offset is taken from the dialog view only
     * while it is showing; otherwise the previously restored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoPendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoPendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", refreshActionNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the service once per start with a START intent, registers the service, ringtone and
     * playlist-manager receivers, then redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.valvotia.astrofullalbum.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.astrofullalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.astrofullalbum.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.astrofullalbum.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs even before the binding completes; without the service it shows the empty control
        // state.
        updateControls();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, the service is unbound and all three receivers are
     * unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio489894_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so the next start looks them up again, and the refresh
        // progress is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Background -1 leaves the controls bar as it is; the foreground colour always goes to
     * applyControlColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valvotia.astrofullalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the local one,
     * keeps the saved modes and is synced to the service; a missing saved list triggers an
     * expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService is decided before the local list is replaced: it stays true only
                // when the service exists and either has no list or its list matches the old local
                // one. The setPlaylist call below therefore never runs without a service.
                if (Audio489894.this.audioService == null
                        || Audio489894.this.audioService.getPlaylist() != null
                        && !Audio489894.this.audioService.getPlaylist().matches(Audio489894.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio489894.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio489894.this.getSavedShuffleMode();
                // The manager leaves its result in the same static slot that expandPlaylist and
                // savePlaylist write to.
                Playlist loadedPlaylist = Audio489894_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio489894.this.playlist = loadedPlaylist;
                    Audio489894.this.playlist.repeatMode = repeatMode;
                    Audio489894.this.playlist.shuffleMode = shuffleMode;
                    Audio489894.this.syncServicePlaylist(Audio489894.this.playlist);
                    Audio489894.this.setupAdapter();
                    Audio489894.this.updateModeIcons();
                    // A loaded list is saved back at once; the expanded branch skips this because
                    // SAVE_AFTER_EXPANDING already asked the manager to save.
                    Audio489894.this.savePlaylist();
                    if (updateService) {
                        Audio489894.this.audioService.setPlaylist(Audio489894.this.playlist);
                        Audio489894.this.audioService.playerType = 0;
                    }
                    Audio489894.traceControlsUpdate();
                    Audio489894.this.updateControls();
                    Audio489894.traceSeekBar();
                    if (Audio489894.this.audioService != null && Audio489894.this.isServicePlaylistCurrent()
                            && Audio489894.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio489894.this.startBlinking();
                    }
                    Audio489894.traceCacheState();
                }
                return;
            }
            // No saved list could be loaded, so it is built from the resource arrays instead.
            if ("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio489894.this.expandPlaylist();
                return;
            }
            if ("com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio489894.this.audioService == null
                        || Audio489894.this.audioService.getPlaylist() != null
                        && !Audio489894.this.audioService.getPlaylist().matches(Audio489894.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio489894.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio489894.this.getSavedShuffleMode();
                Playlist expandedPlaylist = Audio489894_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio489894.this.playlist = expandedPlaylist;
                    Audio489894.this.playlist.repeatMode = repeatMode;
                    Audio489894.this.playlist.shuffleMode = shuffleMode;
                    Audio489894.this.syncServicePlaylist(Audio489894.this.playlist);
                    Audio489894.this.setupAdapter();
                    Audio489894.this.updateModeIcons();
                    if (updateService) {
                        Audio489894.this.audioService.setPlaylist(Audio489894.this.playlist);
                        Audio489894.this.audioService.playerType = 0;
                    }
                    Audio489894.traceCacheState();
                }
                // Progress is hidden even when the manager returned no list.
                Audio489894.this.hideRefreshProgress();
                return;
            }
            // SAVED needs no action. For ERROR, only ERROR_EXPANDING changes anything here, by
            // hiding the progress.
            if (!"com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valvotia.astrofullalbum.Audio489894.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the status is not an exact
                    // PlaylistStatus name.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio489894.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio489894.traceCacheState();
        }
    }

    /**
     * Handles the service's state, position, now-playing text and error broadcasts, and ignores
     * every broadcast while the service is not on this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio489894.this.isServicePlaylistCurrent()) {
                return;
            }
            if ("com.valvotia.astrofullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valvotia.astrofullalbum.extra.STATE");
                intent.getIntExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact state name, so a missing or unknown STATE extra throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the title and pause, and resets the position display.
                    case Preparing:
                        if (Audio489894.this.audioService != null) {
                            Audio489894.this.setStatusText(Audio489894.this.audioService.getTitle());
                        }
                        Audio489894.this.updatePlayPauseButtons(true);
                        Audio489894.this.stopBlinking();
                        if (Audio489894.this.seekBar != null) {
                            Audio489894.this.seekBar.setProgress(0);
                        }
                        Audio489894.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar, shows play, stops blinking and blanks the title
                    // unless it already shows no_track.
                    case Stopped:
                        Audio489894.this.resetSeekBar();
                        Audio489894.this.updatePlayPauseButtons(false);
                        Audio489894.this.stopBlinking();
                        if (Audio489894.this.statusText != null
                                && !Audio489894.this.statusText.equals(Audio489894.this.getString(R.string.no_track))) {
                            Audio489894.this.setStatusText("");
                        }
                        break;
                    // Playing runs updateControls, which sets the bar's maximum and restarts the
                    // updater.
                    case Playing:
                        {
                            Audio489894.traceControlsUpdate();
                            Audio489894.this.updateControls();
                            Audio489894.this.updatePlayPauseButtons(true);
                            Audio489894.this.stopBlinking();
                            break;
                        }
                    // Paused shows play and blinks the time label.
                    case Paused:
                        Audio489894.this.updatePlayPauseButtons(false);
                        Audio489894.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their indicators follow the player.
                RecyclerView.Adapter adapter = Audio489894.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Positions pushed by the service move the bar and label directly; a missing extra
            // reads as 0.
            if ("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio489894.this.seekBar != null) {
                    int position = intent.getIntExtra("com.valvotia.astrofullalbum.extra.SEEK_POSITION", 0);
                    Audio489894.this.seekBar.setProgress(position);
                    Audio489894.this.setCurrentTime(Audio489894.formatTime(position));
                    return;
                }
                Audio489894.traceSeekBar();
                return;
            }
            if ("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio489894.traceNowPlaying();
                String nowPlaying = intent.getStringExtra("com.valvotia.astrofullalbum.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text received while
                // stopped is blanked, unless the label already shows no_track, so stale
                // now-playing text does not reappear after a stop.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio489894.this.audioService != null
                            && Audio489894.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio489894.this.statusText != null
                            && !Audio489894.this.statusText.equals(Audio489894.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio489894.this.getString(R.string.no_track);
                }
                Audio489894.this.setStatusText(nowPlaying);
                return;
            }
            // Errors replace the title with the service's message when one is included.
            if (!"com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valvotia.astrofullalbum.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valvotia.astrofullalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio489894.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist entry in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose list and services the task reads; doInBackground dereferences it at
         * once, so it must be set before execute.
         */
        Audio489894 activity;

        /**
         * Works through the list on a background thread and returns whether any cache entry
         * changed, so onPostExecute knows whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // cacheEnabled comes from CacheSettings.cacheOnWifiOnly() and gates pinning;
                // queueEnabled from autoCacheEnabled() gates starting queued downloads.
                boolean cacheEnabled = CacheSettings.cacheOnWifiOnly();
                boolean queueEnabled = CacheSettings.autoCacheEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.none() stands in when the player is on another playlist. No real
                    // entry should match it, so every entry counts as not current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so a cancel from onStop stops it
                    // between entries.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry loses its pin unless caching is enabled and its
                                // file still exists. An unpinned DOWNLOADED entry gains a pin in
                                // that case and otherwise falls back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state used below was read before the pin changes above.
                                CacheItem.CacheState status = cacheItem.state;
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // An entry still marked PLAYING or STREAMING that is no longer
                                    // the player's track is set to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current entry takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only pins and downloaded files are reconciled;
                    // playback states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
