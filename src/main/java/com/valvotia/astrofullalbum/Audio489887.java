/*
 * Runs an audio track-list screen. It shows the playlist in a RecyclerView above a bar of play,
 * pause, previous, next, shuffle and repeat controls, and drives playback by sending action
 * intents to AudioService, which it also binds to read position, state and title. A playlist
 * either comes straight from resource arrays or, when Playlist.isExpandable says so, is loaded,
 * expanded and saved by Audio489887_PlaylistManager, which answers through local broadcasts that
 * replace the playlist field and push it to the service. onStart binds the service and registers
 * three receivers, and onStop saves, unbinds and unregisters them. Context menu actions reach the
 * ringtone service after a permission sequence, reach the audio cache service, or start a
 * track-info lookup shown through two managed dialogs.
 */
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
 * Acts as the click listener for the control buttons and as a listener for AudioListAdapter;
 * refreshAdapter passes this instance three times to the adapter's constructor.
 */
public class Audio489887 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {

    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable asks
     * it with this activity and the key "material".
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    private static boolean enabled = true;

    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask syncTask;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Toolbar color, if custom.
    private int toolbarColor;
    /**
     * Station id used as the share-text fallback. -1 means not read yet, so onCreate loads it from
     * AppUtils only once per instance.
     */
    int stationId = -1;

    // Pending ringtone request (type code and playlist index) while permissions are requested
    private int requestCode = -1;
    /**
     * Codes 1, 2 and 3 stand for ringtone, notification and alarm, and requestArg holds the
     * playlist row. Every ending path of the permission flow puts both back to -1, and
     * onActivityResult resumes only when neither is -1.
     */
    private int requestArg = -1;

    /**
     * Visibility that the blink runnable applies on its next tick; it flips after each tick, so
     * the current time text alternates between hidden and shown.
     */
    private boolean blinkVisible = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
     * only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call and cleared in onStop. onStart skips binding while
     * this or serviceBound is set, and onStop unbinds only when it is set, which keeps binds and
     * unbinds paired.
     */
    private boolean serviceStarting = false;
    /**
     * Tracks the cache service connection: true after its onServiceConnected, false after its
     * onServiceDisconnected.
     */
    private boolean cacheBound;

    /**
     * Starts as STREAM and is re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * When true, the next refreshAdapter or audio service connection plays row 0. refreshAdapter
     * does so only when the service is stopped, or is paused on another playlist. onCreate clears
     * the flag.
     */
    private boolean autoRefreshPending;

    // Colors of the player controls
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tints for the controls. primaryColor is used for play, pause, prev, next and the time and
     * title texts, and secondaryColor for the shuffle and repeat indicators when inactive.
     * applyThemeColors replaces both during onCreate.
     */
    private int secondaryColor = 0xDFFFFFFF;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Feature switches. The first four decide which context menu entries onCreateContextMenu adds
     * and whether their handlers act; shareMenuEnabled keeps or removes the toolbar share item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. Track-info callbacks and dialog removals go through it so dialog calls happen on that
     * thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Display rotation, read once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the shared Toast
     * instead of creating a second one.
     */
    private Toast toast = null;
    /**
     * URL of the last item whose lookup ended with no info. For a stream with that URL,
     * onPrepareDialog shows empty info at once instead of starting StreamInfoTask. It is saved
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Track-info dialog state. setTrackInfo fills the text fields, onPrepareDialog shows them, and
     * onSaveInstanceState and onCreate carry them across recreation together with the
     * description's scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The lookup behind the progress dialog. It is set in onPrepareDialog and cleared when the
     * result arrives, when the asset cannot be opened, when the dialog is cancelled, or in
     * onDestroy.
     */
    InfoTask currentTask;
    /**
     * Item whose info is being fetched. It is saved as a parcelable; after recreation, onCreate
     * then reloads the playlist with a max age of 0, and onPrepareDialog can start the lookup
     * again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Row to play once, taken from the "AutoPlayTrack" extra; -1 means none. refreshAdapter or the
     * service connection consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    // The playlist holds the track list and has state and settings
    // for repeat/shuffle mode and the current track selection.
    private Playlist playlist;

    /**
     * True when Playlist.isExpandable says the resource arrays go through the playlist manager. It
     * decides whether onStop saves the playlist and whether onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item, kept while refreshNeeded holds so that updateRefreshItem and
     * stopRefreshItem can expand or collapse its action view. It is null when the item has been
     * removed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists.
     */
    private boolean refreshNeeded;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle. It is kept so the title survives rotation and so the
     * receivers can tell the no_track placeholder from a real title.
     */
    private String statusText;
    private TextView trackTitleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;

    private AudioCacheApi cacheApi;

    /**
     * Lowercasing "Audio" and appending "_event" gives "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Fixed switches: seek-bar updates and now-playing updates return true, and the seek-bar debug
     * check returns false.
     */
    private static boolean shouldUpdateSeekBar() {
        return true;
    }

    private static boolean isSeekBarDebugEnabled() {
        return false;
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    /**
     * Always false, so each setForceRestart(isCacheDebugEnabled()) call in the service connection
     * passes false.
     */
    private static boolean isCacheDebugEnabled() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio489887_activity_title);

        // Inflate the music controls (from a stub)
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be missing from the layout, so each step is guarded. NO_ID as the inflated
        // id leaves the inflated root with whatever id its own layout gives it.
        // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is still null; updatePlayPauseButtons uses
        // the same lazy lookup.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Prev, next and the two mode indicators are all wired to onClick, which dispatches on the
        // view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // recyclerView is used without a null check here and elsewhere, so the layout must provide
        // R.id.recycler. A fixed size lets RecyclerView skip re-measuring itself when the
        // adapter's contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the station id hasn't been read yet.
        if (stationId == -1)
            stationId = AppUtils.getStationId(Audio489887.this);

        // Becomes true when a track-info lookup was pending before recreation; together with
        // showingTrackInfo it forces the max age of 0 below.
        boolean gettingInfo = false;
        // Keys match those written in onSaveInstanceState, and a missing key yields null, false or
        // 0. A restored statusText is put back into the title view right away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore the refresh action state.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoRefreshPending = false;

        // If the manager is not already loading, this instance decides how to get the playlist: an
        // expandable resource set asks the manager to load it, and a plain one is built right
        // here. While a load is already running, the PLAYLIST_LOADED or PLAYLIST_EXPANDED
        // broadcast supplies the playlist later.
        if (!Audio489887_PlaylistManager.isLoading(Audio489887.this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio489887_track_types, R.array.Audio489887_track_files);

            if (playlistExpandable) {

                // The playlist is expanded asynchronously by the playlist manager.
                refreshNeeded = true;
                // One day: 1000 × 60 × 60 × 24 = 86,400,000 ms. A max age of 0 is passed instead
                // while a track-info dialog is showing or its lookup was pending.
                long maxAgeMillis = 1000L * 60L * 60L * 24L;
                if (showingTrackInfo || gettingInfo) {
                    maxAgeMillis = 0L;
                }
                requestPlaylistReload(maxAgeMillis);

            } else {

                // Builds the playlist from the four parallel resource arrays with the user's
                // stored shuffle and repeat modes, using this class's name as playlistId.
                // refreshAdapter then shows it and handles autoplay.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.globalPlaylistKey = "Audio489887/playlist_923712_495624_489887";
                Playlist.PlaylistBuilder withTracks = builder.withResources(Audio489887.this, R.array.Audio489887_track_files, R.array.Audio489887_track_titles, R.array.Audio489887_track_descriptions, R.array.Audio489887_track_types);
                withTracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.playlistId = getClass().getName();
                playlist = withTracks.build();
                refreshAdapter();

            }

        } else {

            // On a fresh start the flags are computed here; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio489887_track_types, R.array.Audio489887_track_files);
            }

            // No menu exists yet, so updateRefreshItem only records the request in
            // refreshAnimating for onCreateOptionsMenu to act on.
            if (Audio489887_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The volume keys then adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Audio489887.this, adHolder);

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 tells applyThemeColors to take the control color from the toolbar theme;
        // onToolbarSwatchReady may call it again later with a concrete color.
        applyThemeColors(-1);
    }

    /**
     * True only for a non-null URL that differs from the last recorded one. For example, with
     * lastBadHtml "u1", "u2" gives true, while "u1" or null gives false.
     */
    private boolean hasNewBadHtml(String bad) {
        return (bad != null && !bad.equals(lastBadHtml));
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it asks
     * the service for the file's path and checks that the file exists on disk. CacheSyncTask calls
     * this from its worker thread.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Builds share text inside the listening_to string. Known details go in brackets after the
     * title; for example, title "T", artist "A", no album and year "Y" give "T (A, Y)". A URL item
     * adds its path after a space. Without a title, the path alone is used; with neither, the text
     * is empty.
     */
    private String describeTrack(AudioItem item) {

        String desc = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                desc = title;

                if (item.hasUrl()) {
                    if (desc.length() > 0) desc = desc + " ";
                    desc = desc + item.url;
                }

            } else {
                String path = item.url;
                if (path != null && path.length() > 0) {
                    desc = item.url;
                }
            }
        }

        // An empty description returns "" rather than a formatted string, so share callers can
        // fall back to the station name.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Stores the request before checking the permission, because the rationale dialog and
     * onRequestPermissionsResult read it from the fields. Without WRITE_EXTERNAL_STORAGE, it
     * either explains first (when the platform asks for a rationale) or requests the permission at
     * once, and then returns. With the permission, it sets the ringtone now and clears the
     * request.
     */
    private void startRingtoneSetup(int requestCode, int audioItemIndex) {

        this.requestCode = requestCode;
        this.requestArg = audioItemIndex;

        // Setting a ringtone needs permission to write to the external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String prompt = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Passes on the stored code, so onRequestPermissionsResult can map
                                // it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio489887.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio489887.this.requestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, abandons the pending
                                // request.
                                Audio489887.this.requestCode = -1;
                                Audio489887.this.requestArg = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio489887.this.requestCode = -1;
                        Audio489887.this.requestArg = -1;
                    }
                };

                showConfirmDialog(prompt, listener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other code
        // sets nothing but still clears the request below.
        switch (requestCode) {
            case 1:
                setRingtoneFor(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFor(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFor(audioItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.requestCode = -1;
        this.requestArg = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Uses the row stored in requestArg, since the result carries only the code. An empty
        // grantResults array (a cancelled request) or a denial sets nothing. Codes other than 1 to
        // 3 go to the superclass, and every path clears the pending request afterwards.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(requestArg, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(requestArg, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        Audio489887.this.requestCode = -1;
        Audio489887.this.requestArg = -1;
    }

    /**
     * Asks the user to open the system screen that lets this app modify system settings, which
     * setting a sound needs on API 23 and above. OK opens that screen for this app's package, and
     * the outcome returns to onActivityResult under ACTIVITY_REQUEST_WRITE_SETTINGS (50). Cancel
     * or dismissing the dialog clears the stored request.
     */
    private void startWriteSettingsFlow(int requestCode, int audioItemIndex) {

        // Store this for later
        this.requestCode = requestCode;
        this.requestArg = audioItemIndex;

        String prompt = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valvotia.astrofullalbum"));
                        Audio489887.this.startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                    }
                    return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio489887.this.requestCode = -1;
                        Audio489887.this.requestArg = -1;
                    }
                    return;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio489887.this.requestCode = -1;
                Audio489887.this.requestArg = -1;
            }
        };

        showConfirmDialog(prompt, listener, cancelListener);
    }

    static final private int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Does not rely on the result code; canWriteSettings is checked again. When writing is
        // allowed and a request is still stored, startRingtoneSetup continues with it, and may
        // still have to ask for the storage permission.
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && this.requestArg != -1) {
                    startRingtoneSetup(this.requestCode, this.requestArg);
                }
            } else {
                // Not allowed, stop here
                this.requestCode = -1;
                this.requestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public void onClick(View view) {
        if (view != null) {

            int id = view.getId();

            // Play hands this activity's playlist to the service and starts it with the play
            // action and the current row (0 when there is no playlist). Commands go through
            // startService with an action intent, so the service handles them as start commands.
            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {

                // Pause and stop act only while the service is bound; otherwise the tap does
                // nothing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {

                // When the service is playing this playlist, the service itself moves to the
                // previous track. Otherwise only the local selection moves and the list is
                // redrawn; with no playlist, a toast explains.
                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // Toggles the mode: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a tap while
                // ONE_TRACK is stored sets ALL_TRACKS and toasts repeating_all_songs.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and Playlist.matches accepts the
     * service's playlist. The service receiver, the seek bar, the play/pause buttons and prev/next
     * all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {

        return (audioService != null && playlist != null &&
                 playlist.matches(audioService.getPlaylist()));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info lookup, drops the service reference and stops the blink
        // timer before the superclass tears down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public final void onItemClick(int playlistIndex) {
        // Negative rows are ignored, for example RecyclerView.NO_POSITION (-1).
        if (playlistIndex < 0) return;
        playTrackAt(playlistIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
    // 11-19 cache and playback actions.
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist row and the group id carries the action, both as added
        // in onCreateContextMenu. An id of -1 is not a track row, so it goes to the superclass.
        int playlistIndex = menuItem.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // The item must be stored before showDialog, because onPrepareDialog for the progress
            // dialog reads pendingTrackInfoItem to start the lookup.
            case 6: {

                if (playlist != null) {

                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        item.source.isStream();
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            return true;

            // Ringtone, notification and alarm share one sequence. If the app cannot yet modify
            // system settings, the settings flow runs first and resumes through onActivityResult;
            // otherwise startRingtoneSetup goes straight to the storage permission check. A
            // disabled feature still consumes the selection.
            case 1: {

                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSetup(1, playlistIndex);
                    } else {
                        startWriteSettingsFlow(1, playlistIndex);
                    }
                }
            }
            return true;

            case 2: {

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSetup(2, playlistIndex);
                    } else {
                        startWriteSettingsFlow(2, playlistIndex);
                    }
                }
            }
            return true;

            case 3: {

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSetup(3, playlistIndex);
                    } else {
                        startWriteSettingsFlow(3, playlistIndex);
                    }
                }
            }
            return true;

            // Shares the row's description as plain text, or the station name when describeTrack
            // yields nothing. A missing playlist or item shows an error toast and sends nothing.
            case 4: {

                if (!shareEnabled) return true;

                Intent send = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        String msg = describeTrack(item);
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                        }
                        send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (send != null) {
                    startActivity(send);
                }
            }
            return true;

            // Download and then play. The cache service gets a PendingIntent to fire when the
            // download finishes; it wraps a play intent for this row and playlist, plus a second
            // PendingIntent that loads the playlist file. Each PendingIntent gets its own code
            // from RequestCodes.nextCode(), because with flags 0 an existing PendingIntent for an
            // equal intent and the same code would be returned with its old extras.
            case 11: {

                if (playlist == null) return true;

                AudioItem item = playlist.getItem(playlistIndex);
                // Streams and items not marked cacheable have nothing to download.
                if (item == null || !item.isCacheable() || item.source.isStream()) return true;

                int requestCode = RequestCodes.nextCode();
                Playlist currentPlaylist = playlist;
                String trackTitle = item.title;

                Intent autoplayIntent = new Intent("com.valvotia.astrofullalbum.audio.action.PLAY", null, this, AudioService.class);
                autoplayIntent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", playlistIndex);
                autoplayIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    autoplayIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                autoplayIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio489887_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                    autoplayIntent.putExtra("com.valvotia.astrofullalbum.extra.TITLE", trackTitle);
                }
                Intent loadPlaylist = Audio489887_PlaylistManager.createLoadIntent(this, "Audio489887_playlist.json");
                autoplayIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.nextCode(), loadPlaylist, 0));

                // AudioCacheService starts this when the download is complete
                PendingIntent pending = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                if (pending != null) {

                    // A bound cache service is called directly; otherwise the same request goes
                    // out as a DOWNLOAD intent that starts the service.
                    if (cacheService != null) {
                        cacheService.startDownload(item.url, false, true, pending);
                    } else {

                        Intent cache = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cache.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", item.url);
                        cache.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", true);
                        cache.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY_INTENT", pending);
                        startService(cache);
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();

                } else {
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
            }
            return true;

            case 12: {

                if (playlist == null) return true;

                AudioItem item = playlist.getItem(playlistIndex);
                if (item == null || !item.isCacheable() || item.source.isStream()) return true;

                // A plain download with no playback afterwards; on the intent path the AUTOPLAY
                // extra is false.
                if (cacheService != null) {
                    cacheService.download(item.url);
                } else {

                    Intent cache = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cache.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", item.url);
                    cache.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", false);
                    startService(cache);
                }
            }
            return true;

            case 13: {

                // Cancelling needs the bound service; without one, the selection is consumed and
                // nothing happens.
                if (playlist == null) return true;
                if (cacheService == null) return true;

                AudioItem item = playlist.getItem(playlistIndex);
                if (item == null) return true;

                cacheService.cancelDownload(item.url);
            }
            return true;

            case 14:
            case 15: {
                playTrackAt(playlistIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;

            // Acts only when the service holds this playlist and the row is playable. The
            // service's current playback is paused, whichever row was long-pressed.
            case 16: {

                boolean pause =
                        (audioService != null && playlist != null &&
                         playlist.matches(audioService.getPlaylist()) &&
                         playlist.isPlayable(playlistIndex));

                if (pause) {
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;

            case 17: {

                boolean stop =
                        (audioService != null && playlist != null &&
                         playlist.matches(audioService.getPlaylist()) &&
                         playlist.isPlayable(playlistIndex));

                if (stop) {
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;

            case 18: {

                // Resets a row's stored position to 0. When this playlist is in the service and
                // the row is playable, the service also seeks to 0; otherwise only the cache
                // service's stored progress is cleared, if that service is bound. The list is
                // redrawn only when something was reset.
                if (audioService == null || playlist == null) return true;

                boolean changed = false;

                boolean reset =
                        (playlist.matches(audioService.getPlaylist()) &&
                         playlist.isPlayable(playlistIndex));

                if (reset) {
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(playlistIndex), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUrl(playlistIndex), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

            case 19: {

                if (playlist == null) return true;

                AudioItem item = playlist.getItem(playlistIndex);
                if (item == null) return true;

                // Deletes the cached copy, either directly through the bound service or with a
                // DELETE intent that starts the service.
                if (cacheService != null) {
                    cacheService.delete(item.url);
                } else {

                    Intent cache = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cache.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", item.url);
                    startService(cache);
                }
            }
            return true;

            default:
                return super.onContextItemSelected(menuItem);

        }
    }

    /**
     * Select the track and start playing it.
     */
    private void playTrackAt(int playlistIndex) {

        // The playlist's current row changes even when playback cannot start. Playback needs both
        // an adapter item at that row and a bound service.
        if (playlist != null) playlist.setCurrentIndex(playlistIndex);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null ? adapter.getItem(playlistIndex) : null);

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setForceRestart(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", playlistIndex);
            startService(play);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleText = null;

            // The play intent doubles as the bind intent, and serviceStarting is set so that
            // onStop will unbind. When the service is already bound, the seek bar is refreshed at
            // once instead.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * Reconciles, on a worker thread, the cache service's per-URL records with the playlist, the
     * cache settings and what the service is playing. activity must be set before execute, because
     * the task reads the activity's fields directly; onStop cancels the task, and the loops stop
     * early once it is cancelled. The Boolean result tells onPostExecute whether to redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio489887 activity;

        // Synchronizes the pinned and cached states of the audio cache
        // with the playlist, the cache settings and the audio service state.
        // Returns true if anything changed.
        @Override
        protected final Object doInBackground(Object[] args) {

            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean keepCached = CacheSettings.cacheOnWifiOnly();
                boolean autoDownload = CacheSettings.autoCacheEnabled();

                if (activity.audioService != null) {

                    boolean playService = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem current = (playService ? activity.audioService.getCurrentItem() : AudioItem.none());

                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.url;
                        boolean isCurrent = item.isSameTrack(current);

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cached = activity.cacheService.getItem(uri);

                            // A pinned entry stays pinned only while files are kept
                            // (cacheOnWifiOnly) and its file still exists. For example, a deleted
                            // file unpins the entry and counts as a change.
                            if (cached.pinned) {

                                if (!(keepCached && activity.hasCachedFile(cached.fileName))) {
                                    activity.cacheService.setPinned(uri, false);
                                    changed = true;
                                }

                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {

                                // An unpinned finished download becomes pinned when files are kept
                                // and present; otherwise its status drops to NONE.
                                if (keepCached && activity.hasCachedFile(cached.fileName)) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cached.state;

                            // Queued entries start downloading when auto caching is on and the
                            // track is cacheable and not a stream. A PLAYING or STREAMING record
                            // that is not the service's current track, or whose playlist is not in
                            // the service, becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isStream()) {
                                    activity.cacheService.download(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!playService || !isCurrent)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // live service state; in any other state its record is left as it is.
                        if (playService && isCurrent) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setStatus(uri, state);
                            changed = true;
                        }
                    }

                } else {

                    // Without the service, only pinned entries and finished downloads are
                    // reconciled, with the same rules as above. Every tracked entry that reaches
                    // the end of the loop body counts as a change.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.url;

                        if (activity.cacheService.isTracked(uri)) {

                            CacheItem cached = activity.cacheService.getItem(uri);

                            if (cached.pinned) {

                                if (keepCached && activity.hasCachedFile(cached.fileName)) continue;

                                activity.cacheService.setPinned(uri, false);

                            } else {

                                if (cached.state != CacheItem.CacheState.DOWNLOADED) continue;

                                if (keepCached && activity.hasCachedFile(cached.fileName)) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;

            // Runs on the UI thread; a cancelled task or a false result leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the view up lazily and does nothing when the layout has no such view; setTotalTimeText
     * works the same way.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) currentTimeText.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) totalTimeText.setText(time);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // handled decides whether the superclass also sees the item. The shuffle entries set the
        // mode but leave handled false, so they are passed on as well.
        switch (item.getItemId()) {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        Audio489887.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The share text prefers the service's track: its title (unless empty or the no_track
            // placeholder) followed by its URL. Without a service track it describes the
            // playlist's current row, and the station name is the last fallback, so the intent
            // always carries some text.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasUrl()) {
                        if (msg.length() > 0) msg = msg + " ";
                        msg = msg + nowPlaying.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrent());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getStationName(Audio489887.this, stationId));
                }

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(send);
            }
            handled = true;
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves the scroll position before expanding, so refreshAdapter can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

        }

        // Returns true when either this method or the superclass handled the item.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, player state and current row are written on every pause.
        savePlaylistState();
        retainedForConfigChange = false;
    }

    /**
     * Managed dialog ids. onCreateDialog builds each dialog once, and onPrepareDialog runs on
     * every showDialog; removeDialog discards a dialog so that the next showDialog builds it
     * again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {

                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling while a lookup runs stops it and discards the dialog, so a later
                // request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;

            }
            break;
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView because onPrepareDialog fills its fields and
                // onSaveInstanceState reads its scroll offset. Both OK and cancel clear
                // showingTrackInfo, so a later recreation neither restores the flag nor reloads
                // with a max age of 0.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int button) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, listener);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);

                dialog = builder.create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // There is nothing to fill unless the dialog is meant to show and its view exists.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = trackInfoTitle;
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }

            // Each optional section hides its heading, line and text views together when its value
            // is null or empty, and shows all three otherwise. setTrackInfo leaves artist, album
            // and year empty.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);

                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posting delays the scroll until the ScrollView has laid out the new text, so
                    // the restored offset is not clamped against empty content.
                    if (scroll != null) scroll.post(new Runnable() {
                        @Override
                        public final void run() {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Starting the lookup here, rather than where the dialog is requested, means every
            // preparation of the progress dialog starts a lookup for the pending item.
            final AudioItem pending = pendingTrackInfoItem;

            if (pending != null) {
                // A stream goes to StreamInfoTask unless its URL is the last one that gave no
                // info; in that case empty info is shown straight away.
                if (pending.source.isStream()) {
                    if (hasNewBadHtml(pending.url)) {
                        pendingTrackInfoItem = pending;
                        InfoListener listener = new InfoListener() {
                            @Override
                            public void onInfoFound(StreamInfo info) {
                                showTrackInfo(pending, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{pending.url});
                    } else {
                        showTrackInfo(pending, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = pending;
                    InfoListener listener = new InfoListener() {
                        @Override
                        public void onInfoFound(StreamInfo info) {
                            showTrackInfo(pending, info);
                        }
                    };
                    // Bundled assets are opened from the app's assets, with the playlist folder as
                    // a prefix when set: folder "music" and URL "a.mp3" open "music/a.mp3". Other
                    // items go to RemoteInfoTask with their URL.
                    if (pending.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;
                        try {
                            String path = pending.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the lookup is dropped and the dialog
                            // is removed; the removal is posted so it runs after this prepare call
                            // returns.
                            ex.printStackTrace();
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{pending.url});
                    }
                }
            } else {
                // With nothing pending, the progress dialog removes itself, again through a posted
                // call.
                if (uiHandler != null) uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }

        }

    }

    /**
     * Fills the dialog fields from an item and its lookup result. info is compared by reference
     * with StreamInfo.empty(). For any other result, non-empty info text is appended to the title
     * after a blank line, and the status text lists online or offline, current and total
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
     * emptied, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {

        String shoutcast;

        if (info != null && info != StreamInfo.empty()) {

            String endl = System.getProperty("line.separator");

            if (info.getText().length() > 0) {
                trackInfoTitle = item.title + endl + endl + info.getText();
            } else {
                trackInfoTitle = item.title;
            }

            shoutcast =
                    getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners)) + endl +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + endl +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + endl +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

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

    // Callback from the task that retrieved the track info
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        // Called by the task listeners. Clearing the task and item first means onSaveInstanceState
        // stops storing the item. The posted runnable removes the progress dialog, fills the
        // fields and resets the scroll before showDialog, because onPrepareDialog reads them. An
        // empty result records the URL in lastBadHtml, so that stream is not queried again.
        currentTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler == null) return;

        uiHandler.post(new Runnable() {
            @Override
            public final void run() {

                removeDialog(DIALOG_GETTING_TRACK_INFO);

                setTrackInfo(item, info);
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                if ((info == null || info == StreamInfo.empty()) && hasNewBadHtml(item.url)) lastBadHtml = item.url;
            }
        });
    }

    // Cancels and forgets the running track-info lookup, as dialog 3's cancel listener does.
    void cancelLoadTask() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;
    }

    // A fresh track-info dialog starts scrolled to the top.
    void prepareDialog() {
        trackInfoScrollY = 0;
    }

    void logTrackInfo() {
        // Writes all six dialog fields to the debug log under the tag Audio489887.
        Log.d("Audio489887", "Track info: " + trackInfoTitle + " / " + trackInfoArtist + " / " + trackInfoAlbum
                + " / " + trackInfoYear + " / " + trackInfoShoutcast + " / " + trackInfoDescription);
    }

    /**
     * Each time the menu is shown, ticks the submenu entries that match the stored modes. A repeat
     * mode other than ONE_TRACK or ALL_TRACKS ticks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shufflemode = menu.findItem(R.id.shuffle_mode);
        if (shufflemode != null) {
            SubMenu submenu = shufflemode.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int selected = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selectedMenuItem = submenu.findItem(selected);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatmode = menu.findItem(R.id.repeat_mode);
        if (repeatmode != null) {
            SubMenu submenu = repeatmode.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selected = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selected = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selected = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedMenuItem = submenu.findItem(selected);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either promoted to an always-visible action with the share icon or
        // removed.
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

        // Only expandable playlists keep the refresh item. A spin requested before the menu
        // existed (refreshAnimating) is applied once the item is found.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) updateRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each entry's group id names the action and its item id carries the row, and
     * onContextItemSelected decodes the pair. Rows outside the playlist get no entries. A null
     * item still gets the action entries, but with a generic header and no track-info entry. The
     * ringtone entry is offered only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Reads the stored name, defaulting to OFF; Enum.valueOf throws IllegalArgumentException if
     * the stored text names no constant. The fallback chain (local playlist, then service, then
     * OFF) is reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefsValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(prefsValue);
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String prefsValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(prefsValue);
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when turning shuffle on. It then
     * applies the mode to the service's playlist, which is reshuffled separately unless
     * sameItemsAs says it holds the local playlist's items. The indicator is updated, the mode is
     * written with commit (a synchronous write), and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sameItemsAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the indicator and stores it
     * under REPEAT_MODE. The message is optional; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeat(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return. The manager's stored status picks
        // the action: EXPANDED expands again from the resources, SAVED reloads the saved file with
        // a one-day max age, and any other status does nothing.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio489887_PlaylistManager.readStatus(Audio489887.this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000L * 60L * 60L * 24L;
                requestPlaylistReload(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when set, so a missing key restores as null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing; otherwise
        // TrackInfoScrollY is not written and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Keep the status display after rotation, etc.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player mode is re-read on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start, skipping while a bind is under way or established.
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected finishes the
        // setup.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.valvotia.astrofullalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after the previous onStop has unregistered
        // it and set it to null. All three go through LocalBroadcastManager, so they receive only
        // broadcasts sent within this app's process.
        if (audioReceiver == null) {

            IntentFilter audioFilter = new IntentFilter("com.valvotia.astrofullalbum.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.valvotia.astrofullalbum.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter ringtoneFilter = new IntentFilter("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.valvotia.astrofullalbum.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter playlistFilter = new IntentFilter("com.valvotia.astrofullalbum.Audio489887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.valvotia.astrofullalbum.Audio489887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.valvotia.astrofullalbum.Audio489887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.valvotia.astrofullalbum.Audio489887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.valvotia.astrofullalbum.Audio489887.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // On a fresh bind this runs before the service connects, so it shows the idle state until
        // onServiceConnected calls it again.
        updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persist the playlist before the activity goes away.
        if (playlistExpandable && !Audio489887_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads this activity's fields from its worker thread, so it is stopped
        // here.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding only after bindService matters: unbindService throws IllegalArgumentException
        // for a connection that isn't bound.
        if (serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so they are looked up again after a restart.
        trackTitleText = null;
        seekBar = null;

        stopRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar color; otherwise the music control bar takes the toolbar's color.
        // The text color is passed on as the control tint.
        if (toolbarColor != -1) {
            Audio489887.this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(Audio489887.this.toolbarColor);
        }
        applyThemeColors(textColor);
    }

    // A color of -1 means the color is taken from the toolbar theme.
    private void applyThemeColors(int color) {

        // When color is -1, primaryColor comes from the toolbar theme style, and keeps its
        // previous value if the theme attribute is not found. secondaryColor blends the theme
        // style with primaryColor, or equals it when there is no theme. Shuffle and repeat get the
        // secondary tint, and the other controls get the primary one.
        if (color == -1) {
            int themeRes = ThemeUtils.findThemeResource(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.colorFromStyle(ThemeUtils.loadThemeStyle(this, themeRes));
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.findThemeResource(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.blendColor(ThemeUtils.loadThemeStyle(this, themeRes), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(primaryColor);
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) current.setTextColor(primaryColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) total.setTextColor(primaryColor);
    }


    //
    // Playlist Manager
    //

    private void requestPlaylistReload(long maxAgeMillis) {

        // Asks the playlist manager service to load the saved playlist file no older than the
        // given age. The receiver registered in onStart handles the resulting LOADED and
        // NOT_LOADED broadcasts, answering the latter by expanding.
        Intent load = new Intent("com.valvotia.astrofullalbum.Audio489887.PlaylistManager.action.LOAD", null, Audio489887.this, Audio489887_PlaylistManager.class);

        load.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489887_playlist.json");
        load.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(load);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts the service, so the service can find it.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.valvotia.astrofullalbum.Audio489887.PlaylistManager.action.SAVE", null, this, Audio489887_PlaylistManager.class);
        save.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489887_playlist.json");
        Audio489887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Starts a full rebuild. A playlist built with the same key, modes and id as in onCreate, but
     * without the resource arrays, is staged in the manager. The intent carries the four array ids
     * and asks the manager to save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valvotia.astrofullalbum.Audio489887.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio489887_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.globalPlaylistKey = "Audio489887/playlist_923712_495624_489887";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio489887_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio489887_track_files);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio489887_track_titles);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio489887_track_descriptions);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio489887_track_types);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489887_playlist.json");
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaylistState.
     */
    private void refreshAdapter() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(Audio489887.this, Audio489887.this, Audio489887.this, playlist, R.layout.audio_list_row_audio489887));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            int top = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }

        if (playlist != null && audioService != null) {

            // Autoplay starts only when the service is stopped, or is paused on another playlist,
            // so a paused track of this playlist is not restarted. autoPlayTrack is consumed
            // either way.
            if (autoPlayTrack >= 0) {

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                boolean beginPlay = (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist));

                if (beginPlay) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {

                // Without an autoplay row, row 0 is played only for a pending auto refresh;
                // otherwise the method returns before that flag is cleared.
                if (!autoRefreshPending) return;

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                boolean beginPlay = (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist));

                if (beginPlay) {
                    playTrackAt(0);
                }
            }
            autoRefreshPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding the shuffle and repeat modes. It is separate from
        // getPreferences(MODE_PRIVATE), the per-activity file that holds the list position and
        // player state.
        return getSharedPreferences("com.valvotia.astrofullalbum.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Records the text so it is saved for rotation and can be compared with no_track elsewhere.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleText == null) trackTitleText = (TextView) (findViewById(R.id.track_title));
        if (trackTitleText != null) trackTitleText.setText(status);
    }

    /**
     * Saves the first fully visible row, or 0 when there is none (NO_POSITION, -1), together with
     * the playlist's player state name and current row, using a synchronous commit.
     */
    private void savePlaylistState() {

        if (layoutManager == null) return;

        int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (topPosition == RecyclerView.NO_POSITION) topPosition = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putInt("listIndex", topPosition);

                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.currentIndex());
                }

                edit.commit();
            }
        }
    }

    /**
     * From API 23, modifying system settings needs a grant checked by Settings.System.canWrite;
     * older releases always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null or empty messages are ignored; the first call creates the shared Toast with empty text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(Audio489887.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its button argument. Dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio489887.this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Gives the name used in toast texts; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int resId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Checks run in order before anything is set: external storage must be mounted, a playlist
     * must exist, and the row must be valid and not a live stream. A ringtone (but not a
     * notification or alarm sound) also needs telephony. SetRingtoneService does the work,
     * receiving the item, the playlist folder and the type.
     */
    private void setRingtoneFor(int position, int ringtoneType) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(
                    Audio489887.this,
                    msg,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {

                if (item.source.isStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(
                            Audio489887.this,
                            msg,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone can't be set on a device without telephony
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            Audio489887.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The ringtone is set by a background service
                Intent intent = new Intent(Audio489887.this, SetRingtoneService.class);
                intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(
                        Audio489887.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audio489887.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }

    }

    private void updateRefreshItem() {
        // refreshAnimating records a request made before the menu item exists, and
        // onCreateOptionsMenu acts on it. With the item present, the item is expanded and the flag
        // is cleared.
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshItem() {
        // Collapses the action view if the item exists, and always clears the pending request so a
        // later onCreateOptionsMenu does not start it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio489887_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same holder that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Audio489887.this, adHolder);
    }


    //
    // Audio cache service connection
    //

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder raw) {
            // Takes the service object from the binder, then selects the shared cache file and
            // prefetches this activity's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) raw).service.get();
            cacheBound = true;

            cacheService.select("audio_cache.dat");
            cacheService.prefetch("Audio489887_cache.dat");
            isCacheDebugEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
            isCacheDebugEnabled();
        }
    };


    //
    // Audio service connection
    //

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder raw) {
            // Main sync point after binding. The seek bar and blink timer are set from the
            // service, then the two playlists are reconciled. A non-empty service playlist that
            // matches this one replaces the local one, so the service's selection and state are
            // shown. An absent or empty service playlist receives the local one, and a non-empty
            // one that does not match is left alone.
            audioService = (AudioService) ((ServiceBinder) raw).service.get();
            serviceBound = true;

            updateSeekBarState();
            isSeekBarDebugEnabled();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track of this playlist starts the blinking timer.
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Use the service's playlist if it holds the same tracks
                    if (playlist.matches(servicePlaylist)) {

                        playlist = servicePlaylist;

                        audioService.playerType = 0;
                        audioService.setForceRestart(isCacheDebugEnabled());
                        isCacheDebugEnabled();

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setForceRestart(isCacheDebugEnabled());
                }

                isCacheDebugEnabled();

                // A pending autoplay row takes priority over the auto refresh, and both are
                // consumed. Unlike refreshAdapter, this does not check the service state.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoRefreshPending = false;
                } else if (autoRefreshPending) {
                    playTrackAt(0);
                    autoRefreshPending = false;
                }
            }

            // The indicators are refreshed after the playlists may have been exchanged.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; onStop still unbinds because serviceStarting stays
            // set.
            serviceBound = false;
        }

    };

    // Toggles the visibility of the current time text
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each tick applies blinkVisible and then flips it: starting from false, the first tick
        // hides the time and the second shows it.
        @Override
        public final void run() {

            if (currentTimeText != null) {

                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable seekRunnable = new Runnable() {
        // Copies the service position into the bar and the time text, where -1 shows 0:00. It
        // posts itself again one second later only while the service is playing, and does nothing
        // without a seek bar.
        @Override
        public final void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormat.format(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000L);
                }
                return;
            }
            isSeekBarDebugEnabled();
        }
    };

    // Stops the blinking and leaves the current time visible; only a pause starts the blinker.
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void updateSeekBarState() {
        // Looked up afresh on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // Active branch: the bar's maximum is the track duration, and the title is filled in if it
        // is missing or still the placeholder. The current and total times are shown with -1 as
        // 0:00, and the once-a-second updates start while playing.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }
                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A user drag shows the dragged time at once, but seeks only while the service still
            // plays this playlist. Changes made by code (fromUser false) are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // When this playlist isn't playing, the bar is disabled, both times read 0:00, the
        // placeholder title shows, the time stops blinking, and the list is redrawn.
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

    // Hands the loaded playlist to the audio service, keeping the track it is playing selected.
    private void syncServicePlaylist(Playlist loaded) {
        // Hands the loaded playlist to the service. When the service holds a playlist not equal to
        // the current one, loaded replaces it only if matches holds; otherwise the service is left
        // alone.
        if (audioService == null || loaded == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();

            if (!servicePlaylist.isIdentical(playlist)) {

                if (!servicePlaylist.matches(loaded)) {
                    return;
                }

                // If the service's own index is -1 or no longer points at its current item, the
                // item is located in loaded with indexOf, then with indexOfUrl. For example, an
                // item found only by URL at row 4 makes row 4 current. A row that stays -1 leaves
                // loaded's selection unchanged.
                int serviceIndex = servicePlaylist.currentIndex();
                if (serviceIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        serviceIndex = loaded.indexOf(currentItem);
                        if (serviceIndex == -1) {
                            serviceIndex = loaded.indexOfUrl(currentItem.url);
                        }
                    } else {
                        serviceIndex = -1;
                    }
                }

                if (loaded.isValidIndex(serviceIndex)) {
                    loaded.setCurrentIndex(serviceIndex);
                }
            }

            // The loaded playlist takes over the service's playback state.
            loaded.playerState = audioService.getState();
        }

        audioService.setPlaylist(loaded);
        audioService.playerType = 0;
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Exactly one of play and pause is visible: pause shows only while this playlist is
        // playing.
        boolean showPause = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) playButton = (ImageButton) (findViewById(R.id.play));
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) (findViewById(R.id.pause));
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        // SEQUENTIAL shows the shuffle icon in the secondary tint; SHUFFLE keeps the current icon
        // and uses the primary tint.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {

            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        // OFF uses the repeat icon in the secondary tint. ONE_TRACK switches to the repeat-one
        // icon and ALL_TRACKS to the repeat icon, both ending with the primary tint applied last.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    //
    // Broadcast Receivers
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valvotia.astrofullalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrent is computed against the old playlist, before the field is replaced;
            // a bound service with no playlist counts as a match. The loaded playlist then takes
            // the user's stored modes, is reconciled with the service, shown and saved back, and
            // is handed to the service if it matched. The seek bar and blink state follow.
            if ("com.valvotia.astrofullalbum.Audio489887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Update the service only if it is playing a matching playlist
                boolean isPlayingCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio489887_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {

                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    shouldUpdateSeekBar();
                    updateSeekBarState();
                    isSeekBarDebugEnabled();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                    isCacheDebugEnabled();
                }

            } else if ("com.valvotia.astrofullalbum.Audio489887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.valvotia.astrofullalbum.Audio489887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Update the service only if it is playing a matching playlist
                boolean isPlayingCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same as the load case, except that the playlist is not saved here, because the
                // expand request already asked the manager to save. The refresh spinner stops
                // whether or not a playlist arrived.
                Playlist pl = Audio489887_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {

                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    isCacheDebugEnabled();
                }

                stopRefreshItem();
            } else if ("com.valvotia.astrofullalbum.Audio489887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.valvotia.astrofullalbum.Audio489887.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra names a PlaylistStatus constant, and only ERROR_EXPANDING stops
                // the refresh spinner. A missing extra is ignored.
                String statusName = intent.getStringExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheDebugEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only listen if playing this playlist
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.valvotia.astrofullalbum.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.valvotia.astrofullalbum.extra.STATE");
                intent.getIntExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                // The state extra names a PlaybackState constant. Preparing shows the new title,
                // the pause button and a zeroed time. Stopped resets the bar, shows play and
                // clears a real title. Playing redoes the full seek bar setup, and Paused shows
                // play and starts the blinking time. The list is redrawn after any state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Preparing:

                        if (audioService != null) setTrackTitle(audioService.getTitle());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:

                        if (seekBar == null) seekBar = (SeekBar) (findViewById(R.id.seekbar));
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the text if it still shows the track name
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");

                        break;

                    case Playing:

                        shouldUpdateSeekBar();
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            }
            else if ("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED".equals(action))
            {
                // A position update moves the bar and the time only while a seek bar is attached;
                // a missing extra means 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valvotia.astrofullalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                    return;
                }
                isSeekBarDebugEnabled();
            }
            else if ("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                shouldUpdateNowPlaying();
                // An empty or missing text shows the no_track placeholder.
                String nowPlaying = intent.getStringExtra("com.valvotia.astrofullalbum.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // Keep the text cleared while stopped
                    boolean clearText = (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)));
                    if (clearText) nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do here
            }
            else if ("com.valvotia.astrofullalbum.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title until the next title update.
                String errorMessage = intent.getStringExtra("com.valvotia.astrofullalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


}
