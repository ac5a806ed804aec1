/*
 * Shows an audio playlist in a RecyclerView with a bar of playback controls, and drives a bound
 * AudioService for play, pause, seek, next, previous, shuffle and repeat. The playlist comes
 * either straight from string-array resources or, when it can be expanded, from the
 * Audio489898_PlaylistManager service, whose load, expand and error broadcasts replace the shared
 * playlist field and refresh the list. Service state reaches the controls through local broadcasts
 * and a one-second progress poll, while shuffle and repeat modes persist in shared preferences.
 * Context-menu items set ringtones after permission steps, share track text, manage cached
 * downloads and open a track-info dialog filled by background lookups.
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

public class Audio489898 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Holds -1 until onCreate fills it from AppUtils.getStationId; the share actions pass it to
     * AppUtils.getStationName for the fallback text when no track can be described.
     */
    int themeId = -1;

    // Private fields

    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one resolver; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * Last primary colour from onToolbarSwatchReady, painted behind the music controls bar; a
     * swatch of -1 never reaches it.
     */
    private int toolbarColor;

    /**
     * Both hold -1 while no ringtone request is pending. setRingtoneWithPermission and
     * requestWriteSettingsPermission fill them before any prompt, and the prompt outcomes, cancels
     * and permission results reset them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Overwritten from PodcastPreferences in each onStart; the intents and service fields set in
     * this class pass the player type 0 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * visible toast rather than queueing another one.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors. activeTint colours the play, pause, prev and next buttons and
     * the title and time texts; inactiveTint marks shuffle and repeat while they are off.
     */
    private int activeTint = 0xDfffffff;
    private int inactiveTint = 0xDfffffff;

    /**
     * Set in playerConnection.onServiceConnected and dropped in onDestroy; the code paths here
     * check it for null before talking to the service.
     */
    private AudioService audioService;
    /**
     * bindPending goes true just before bindService in onStart and playTrack, and onStop unbinds
     * only while it is true, which pairs each bind with one unbind. serviceBound follows the
     * connection callbacks.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * These flags decide which entries onCreateContextMenu adds and gate the same actions again in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * shareMenuEnabled gates the share entry of the context menu; shareMenuVisible decides whether
     * the options-menu share item is kept and pinned to the action bar.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;


    /**
     * Flipped on every blinker tick; the current-time text is shown when the flag was true before
     * the flip and hidden otherwise.
     */
    private boolean blinkOn = false;

    /**
     * new Handler() binds to the looper of the thread creating the activity, so the track-info
     * callbacks post their dialog work through it onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation, read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, -1 for none.
     * onServiceConnected or refreshList plays it and resets it to -1, so it is used once.
     */
    private int autoPlayTrack = -1;


    /**
     * Contents of track-info dialog 2. onPrepareDialog fills the dialog from these fields, and
     * onSaveInstanceState and onCreate carry them across recreation under the TrackInfo* keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel clear it. After
     * recreation a true value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched and the task fetching it. showTrackInfo,
     * cancelLoadTask, dialog 3's cancel and onDestroy clear them; a non-null pendingItem saved
     * across recreation also leads to a max-age-0 load.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    /**
     * Url of the last item whose lookup produced no info. onPrepareDialog skips a new lookup for
     * that same url and shows empty info straight away; the value is saved as LastBad7Html.
     */
    volatile String lastBadHtml;

    // Protected fields

    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; savePosition reads the first fully visible row from it and refreshList
     * scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set by cacheConnection. While it is null, the download, download-and-play and delete menu
     * actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Whether the options menu keeps its refresh item; set true when the playlist is expandable
     * and saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Non-null only while the options menu keeps the refresh item, so showRefreshIcon and
     * hideRefreshIcon can tell whether the menu is ready.
     */
    private MenuItem refreshItem;

    /**
     * Records a request to animate the refresh item that arrived before the menu existed;
     * onCreateOptionsMenu replays it, and the value survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;

    /**
     * Last text passed to setTitleText, kept even if the title view is missing. The stop and
     * now-playing handlers compare it with the no_track string before blanking the title.
     */
    private String statusText;

    /**
     * Looked up lazily and cleared in onStop, so after a restart it is fetched again from the
     * current layout.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;


    private AudioCacheApi cacheInfo;


    /**
     * True when the track resources describe a playlist that Audio489898_PlaylistManager has to
     * expand; it turns on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;


    /**
     * When true, the next service connection or list refresh that has both a playlist and a
     * service may play track 0, and the flag is cleared there.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The playlist the list shows and the controls drive. It is replaced by a build from
     * resources, by the manager's loaded or expanded playlist, or by the service's own matching
     * instance.
     */
    private Playlist playlist;


    /**
     * Local broadcasts stay inside this app's process; the three receivers below register through
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is registered in onStart only while its field is null and is unregistered and
     * nulled in onStop, so each start registers it once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private Audio489898.CacheSyncTask syncTask;

    /**
     * Builds the share text. For example, title "Intro" with artist "Band" and a sharable uri
     * gives "Intro (Band) <uri>". With album "A", artist "B" and year "Y" the brackets read "(A,
     * B, Y)". An untitled item falls back to its uri and a null item to an empty text. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem ad) {
        String desc = "";

        if (ad != null) {
            String title = ad.title;
            if (title != null && title.length() > 0) {
                String album = ad.album;
                boolean hasAlbum = (album != null && album.length() > 0);
                String artist = ad.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);
                String year = ad.year;
                boolean hasYear = (year != null && year.length() > 0);
                // Present parts are joined with ", " in album, artist, year order and absent ones
                // are skipped: artist "B" and year "Y" without an album give "Intro (B, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title +=  artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (ad.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += ad.url;
                }
                desc = title;
            } else {
                // An untitled item with a null or empty uri leaves desc empty, so the method
                // returns "" and the share callers substitute the station name.
                String file = ad.url;
                if (file != null && file.length() > 0) {
                    desc = ad.url;
                }
            }
        }
        return (desc.length() > 0) ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * pendingRequestCode gets the menu group code (1 ringtone, 2 notification, 3 alarm) and
     * pendingPosition gets the list position. onActivityResult and onRequestPermissionsResult
     * read them in that same order, so a change here must change both readers.
     */
    private void setRingtoneWithPermission(final int menuGroup, final int menuItemIndex) {
        pendingRequestCode = menuGroup;
        pendingPosition = menuItemIndex;

        // If necessary, request external storage permission

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears when the system reports that the user refused before.
            // OK requests the permission with pendingRequestCode; Cancel, back or any other button
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio489898.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });

            } else {
                // The menu group doubles as the request code, so cases 1, 2 and 3 of
                // onRequestPermissionsResult recover the ringtone type from it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroup);
            }
        } else {
            // Permission already granted
            switch (menuGroup) {
                // Group 1 is the ringtone, 2 the notification sound and 3 the alarm; any other
                // group sets nothing but still clears the pending fields below.
                case 1:
                    setRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no permission callback follows on this path.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }


    /**
     * Starts the manager's LOAD action for Audio489898_playlist.json with maxAge as
     * MAX_AGE_MILLISECS. onCreate passes 0 when a track-info dialog or lookup was active before
     * recreation and 86400000 (24 hours) otherwise; onRestart passes 86400000. The outcome reaches
     * playlistReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent i = new Intent("com.valvotia.astrofullalbum.Audio489898.PlaylistManager.action.LOAD", null, this,
                Audio489898_PlaylistManager.class);
        i.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489898_playlist.json");
        i.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work through handler, so dismissing
     * dialog 3 and showing dialog 2 run on the handler's thread whichever thread delivered info.
     * Stream statistics go into the shoutcast section, and artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String si = "";
                    // StreamInfo.empty() is compared by reference, so only that exact object, or
                    // null, counts as no info.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With info text "Live" the title becomes the item title, two line
                        // separators, then "Live"; an empty info text leaves the plain item title.
                        trackInfoTitle = (info.getText().length() > 0)
                                ? item.title + newline + newline + info.getText() : item.title;
                        // A non-zero onlineStatus picks the online string; the four statistic
                        // lines follow, each after a line separator.
                        si = getString((info.onlineStatus != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        si += (newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.totalListeners));
                        si += (newline + getString(R.string.metadata_peak_listeners, info.peakListeners));
                        si += (newline + getString(R.string.metadata_max_listeners, info.maxListeners));
                        si += (newline + getString(R.string.metadata_bitrate, info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = si;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A lookup that found nothing records the url in lastBadHtml, so the next
                    // request for the same url skips the lookup and goes straight to showTrackInfo
                    // with empty info.
                    if ((info == null || info == StreamInfo.empty()) && isDifferentFromLastBad(item.url)) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    // Cancels and forgets the running track-info lookup, as dialog 3's cancel listener does.
    void cancelLoadTask() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
    }

    // A fresh track-info dialog starts scrolled to the top.
    void prepareDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Writes the six dialog fields to the debug log under the tag "Audio489898", joined by " / ";
     * null fields print as "null".
     */
    void logTrackInfo() {
        Log.d("Audio489898", "Track info: " + trackInfoTitle + " / " + trackInfoArtist + " / " + trackInfoAlbum
                + " / " + trackInfoYear + " / " + trackInfoShoutcast + " / " + trackInfoDescription);
    }

    /**
     * Reconciles cache entries with the playlist and playback off the main thread. Its activity
     * field must be set before execute, since doInBackground reads playlist, cacheService and
     * audioService through it. A pinned entry stays pinned only while
     * CacheSettings.cacheOnWifiOnly() is true and its cached file exists; an unpinned DOWNLOADED
     * entry is pinned under the same test and otherwise reset to NONE. onPostExecute redraws the
     * list once if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio489898 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Any pin or status change sets this, so onPostExecute redraws the list at most once
            // per run.
            boolean changedItems = false;

            AudioItem playingItem;

            if (activity.playlist != null && activity.cacheService != null) {
                // The file checks below run only when cacheOnWifiOnly() is true; when it is false
                // every tracked pinned entry is unpinned and every tracked DOWNLOADED entry reset
                // to NONE.
                boolean allowDownload = CacheSettings.cacheOnWifiOnly();
                boolean autoDownload = CacheSettings.autoCacheEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is playing some other playlist, AudioItem.none() is
                    // compared instead of the service's current item.
                    playingItem = (isCurrentPlaylist)
                            ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so cancelling in onStop ends the
                    // scan early.
                    for (int i = 0; (i < count) && ! isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isPlayingItem = item.isSameTrack(playingItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                if (ci.pinned) {
                                    boolean allowDelete = true;
                                    if (allowDownload) {
                                        String name = (activity.cacheService != null && ci.fileName != null
                                                && ci.fileName.length() > 0)
                                                ? activity.cacheService.getCachePath(ci.fileName) : null;
                                        File file = (name != null) ? new File(name) : null;

                                        if (file != null && file.exists()) {
                                            allowDelete = false;
                                        }
                                    }
                                    if (allowDelete) {
                                        activity.cacheService.setPinned(uri, false);
                                        changedItems = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepCache = false;
                                    if (allowDownload) {
                                        String name = (activity.cacheService != null && ci.fileName != null
                                                && ci.fileName.length() > 0)
                                                ? activity.cacheService.getCachePath(ci.fileName) : null;
                                        File file = (name != null) ? new File(name) : null;

                                        if (file != null && file.exists()) {
                                            keepCache = true;
                                        }
                                    }

                                    if (keepCache) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedItems = true;
                                }

                                final CacheItem.CacheState cs = ci.state;

                                // Auto-download only starts QUEUED entries whose item is cacheable
                                // and not a live stream.
                                if (autoDownload && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.source.isStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                        && (! isCurrentPlaylist || ! isPlayingItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedItems = true;
                                }
                            }
                            // The current track's entry mirrors the service: playing gives
                            // STREAMING or PLAYING depending on isStreaming, paused gives PAUSED,
                            // and other states leave the entry as it is.
                            if (isCurrentPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changedItems = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedItems = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the pin reconciliation runs; queued downloads
                    // and playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && ! isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                if (ci.pinned) {
                                    boolean allowDelete = true;
                                    if (allowDownload) {
                                        String name = (activity.cacheService != null && ci.fileName != null
                                                && ci.fileName.length() > 0)
                                                ? activity.cacheService.getCachePath(ci.fileName) : null;
                                        File file = (name != null) ? new File(name) : null;

                                        if (file != null && file.exists()) {
                                            allowDelete = false;
                                        }
                                    }

                                    if (allowDelete) {
                                        activity.cacheService.setPinned(uri, false);
                                        changedItems = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepCache = false;
                                    if (allowDownload) {
                                        String name = (activity.cacheService != null && ci.fileName != null
                                                && ci.fileName.length() > 0)
                                                ? activity.cacheService.getCachePath(ci.fileName) : null;
                                        File file = (name != null) ? new File(name) : null;

                                        if (file != null && file.exists()) {
                                            keepCache = true;
                                        }
                                    }

                                    if (keepCache) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedItems = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null && activity.cacheService == null) {
            }
            // Boxed so onPostExecute can cast the result back to Boolean.
            return new Boolean(changedItems);
        }
        @Override
        protected void onCancelled() {

        }
        @Override
        protected void onPostExecute(Object result) {
            // Nothing is redrawn after cancellation or when no entry changed.
            Boolean changed = (Boolean) result;
            if (! isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // Private methods - runnables

    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms on the seek bar only while the service reports playing, so
        // the ticking ends on its own after a pause or stop. A position of -1 shows 0:00, and the
        // run exits at once without a service or seek bar.
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private Blinker blinker = new Blinker(new Runnable() {
        // Alternates the current-time text between visible and invisible on each tick; it is
        // started when playback of this playlist is paused and stopped by showTimeIndicator.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect, adopts the service and reconciles playlists: a service with no playlist or
        // an empty one receives this playlist, a matching one replaces the local playlist and the
        // adapter's so both refer to the same object, and a different one is left playing
        // untouched. Pending auto-play then runs, and the icons follow the stored modes.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            refreshControls();
            // A paused session of this playlist restarts the blinking time text after
            // reconnection.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);
                } else if (playlist.matches(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((AudioListAdapter) adapter).setPlaylist(svcPlaylist);
                    }
                }

                // A track requested by the launch intent wins over the plain auto-play of track 0;
                // both are reset so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                 } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Each connect selects audio_cache.dat and then prefetches Audio489898_cache.dat on the
        // cache service. Disconnect clears cacheBound and cacheInfo but leaves cacheService set.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.select("audio_cache.dat");
            cacheService.prefetch("Audio489898_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Moves the playlist index first, so the index changes even when no playback follows. Playback
     * starts only when the adapter has an item there and the service exists: the service receives
     * the playlist and a PLAY action with TRACK_INDEX. titleView is dropped so the next title
     * update looks the view up again.
     */
    private void playTrack(int positionAsId) {
        if (playlist != null) {
            playlist.setCurrentIndex(positionAsId);
        }
        // Begin playback of the selected track
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem ad = null;
        if (adapter != null) {
            ad = ((AudioListAdapter) adapter).getItem(positionAsId);
        }
        if (ad != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setForceRestart(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", positionAsId);
                startService(i);
                titleView = null;
                // Without a binding, a bind starts and onServiceConnected later refreshes the
                // controls; with one, they refresh now.
                if (! serviceBound) {
                    bindPending = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }


    /**
     * Aligns a newly loaded or expanded playlist with what the service plays, then installs it in
     * the service. Callers assign it to playlist first, so allowPosSync is true only when the
     * service holds a different object. If that object matches, the playing item is found in the
     * new list by item and then by url; if not, the method returns without touching the service.
     * Example: service index 4 no longer names the playing track, which sits at 7 in the new list,
     * so index 7 is set.
     */
    private void syncPlaylistPosition(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();

                boolean allowPosSync = (! svcPlaylist.isIdentical(playlist));
                if (allowPosSync) {
                    if (svcPlaylist.matches(newPlaylist)) {
                        int newPos = svcPlaylist.currentIndex();

                        // The service index is trusted only when it is valid and names the item
                        // the service is actually playing.
                        if (newPos == -1 || ! AudioItem.sameTrack(svcPlaylist.getItem(newPos),
                                audioService.getCurrentItem())) {
                            AudioItem playingItem = audioService.getCurrentItem();
                            if (playingItem != null) {
                                newPos = newPlaylist.indexOf(playingItem);
                                if (newPos == -1) {
                                    newPos = newPlaylist.indexOfUrl(playingItem.url);
                                }
                            } else {
                                newPos = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(newPos)) {
                            newPlaylist.setCurrentIndex(newPos);
                        }
                    } else {
                        // A different playlist is playing, so the new one is not pushed into the
                        // service.
                        return;
                    }
                }
                // The new playlist takes over the service's playback state before it is installed.
                newPlaylist.playerState = audioService.getState();

            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    // Private methods - others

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
        return;
    }

    /**
     * themeColor -1 asks for the colour of the toolbar theme style; if that attribute is missing,
     * activeTint keeps its previous value. inactiveTint is activeTint blended with the toolbar
     * style, or equals activeTint when no toolbar theme exists. Each control found in the current
     * layout is then tinted.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeAttr = ThemeUtils.findThemeResource(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                themeColor = ThemeUtils.colorFromStyle(
                        ThemeUtils.loadThemeStyle(this, toolbarThemeAttr));
                activeTint = themeColor;
            }
        } else {
            activeTint = themeColor;
        }
        // onToolbarSwatchReady passes its previousColor here and onCreate passes -1.
        inactiveTint = activeTint;
        int toolbarThemeAttr = ThemeUtils.findThemeResource(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveTint = ThemeUtils.blendColor(
                    ThemeUtils.loadThemeStyle(this, toolbarThemeAttr), activeTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeTint);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for TYPE_RINGTONE, that the device has a phone radio. The
     * first failed check shows a long toast and stops. Otherwise SetRingtoneService receives the
     * item, playlist folder and type; ringtoneReceiver listens for its RINGTONE_SET and ERROR
     * actions.
     */
    private void setRingtone(int positionAsId, int ringtoneType) {
        // Do what we can to verify that external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range position, such as -1 from a cleared pendingPosition, yields the
                // could-not-get-item toast.
                AudioItem ad = (playlist.isValidIndex(positionAsId)) ? playlist.getItem(positionAsId) : null;
                if (ad != null) {
                    // We can't set the ringtone for live streams
                    if (ad.source.isStream()) {
                        Toast errorToast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG);
                        errorToast.show();
                        return;
                    }
                    // A ringtone can't be set on a device without a phone radio
                    if (! hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast errorToast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        errorToast.show();
                        return;
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.AUDIO_ITEM", ad);
                    i.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                } else {
                    Toast errorToast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    errorToast.show();
                    return;
                }
            } else {
                Toast errorToast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                errorToast.show();
            }
        } else {
            Toast errorToast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            errorToast.show();
        }
    }

    /**
     * Caches the view on its first successful lookup; a missing view makes the call a no-op.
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
     * Same lazy lookup as setCurrentTimeText, for the total-time text.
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
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException, so
     * callers pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * statusText is stored even when no title view exists, so it still reaches onSaveInstanceState
     * and the comparisons with no_track.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Hands the manager a playlist built with the current shuffle and repeat modes through the
     * static setCurrentPlaylist, then starts EXPAND with the four track resource arrays and asks
     * for a save to Audio489898_playlist.json afterwards. The refresh icon spins until
     * playlistReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.valvotia.astrofullalbum.Audio489898.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio489898_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same global key and playlist id as the resource-built playlist in onCreate.
        builder.globalPlaylistKey = "Audio489898/playlist_923712_495624_489898";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio489898_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio489898_track_files);
        expandIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID",
                 R.array.Audio489898_track_titles);
        expandIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio489898_track_descriptions);
        expandIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio489898_track_types);
        expandIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME",
                "Audio489898_playlist.json");
        expandIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // If necessary, start refresh icon animation
        showRefreshIcon();
        return;
    }

    /**
     * The first call creates the adapter; later calls only hand it the current playlist. The list
     * then scrolls to the row savePosition stored. Auto-play runs only when both playlist and
     * service exist, and only starts a track if the service is stopped or paused on another
     * playlist, so a running session is not interrupted. Either way the requested track and the
     * pending flag are consumed.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio489898);
            recyclerView.setAdapter(adapter);

        } else {
            final AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences viewPrefs = getPreferences(MODE_PRIVATE);
        if (viewPrefs != null) {
            int listIndex = viewPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);

            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
        return;
    }

    /**
     * A preference file separate from getPreferences; it stores REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.valvotia.astrofullalbum.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to OFF; valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode constant. The fallbacks below run only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else{
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode with PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index, in this activity's private preferences. commit writes
     * synchronously before returning.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.currentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when this playlist matches the service's; the controls use it to choose between
     * driving the service and moving only the local playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null uri yields false, so no lookup or lastBadHtml update happens for it.
        return (uri != null && ! uri.equals(lastBadHtml));
    }

    /**
     * From API 23 the user must grant the write-settings permission; earlier versions need no such
     * grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * With no TelephonyManager the device counts as having a radio; PHONE_TYPE_NONE means it has
     * none.
     */
    private boolean hasCellularRadio() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Before the menu exists the request is only recorded in progressWhenReady.
     */
    private void showRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady too, so a recorded request is dropped.
     */
    private void hideRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stores the pending request, then on OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult for 50 continues with
     * setRingtoneWithPermission once canWriteSettings is true, which then handles the storage
     * permission step.
     */
    private void requestWriteSettingsPermission(final int menuGroup, final int menuItemIndex) {
        pendingRequestCode = menuGroup;
        pendingPosition = menuItemIndex;

        // Explain and ask the user to grant the Write Settings permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valvotia.astrofullalbum"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
        return;
    }

    /**
     * Publishes the playlist through setCurrentPlaylist before starting SAVE for
     * Audio489898_playlist.json, the same file LOAD and EXPAND use.
     */
    private void savePlaylist() {
        // Save the playlist's state
        Intent saveIntent = new Intent("com.valvotia.astrofullalbum.Audio489898.PlaylistManager.action.SAVE", null, this,
                Audio489898_PlaylistManager.class);
        saveIntent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME",
                "Audio489898_playlist.json");
        Audio489898_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stopping the blinker alone could leave the text hidden mid-cycle, so visibility is forced
     * back on.
     */
    private void showTimeIndicator() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String messageText,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Looks the seek bar up again on each call. While the service plays this playlist, the bar is
     * enabled with the track duration as max, position and total show as text, progress ticking
     * starts if playing and a seek listener is installed. Otherwise the bar is disabled and reset,
     * the title shows no_track, the time stops blinking and the list is redrawn.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
             if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown title only when the view is not cached
                    // yet, no text was set, or the text is still no_track, so a previously set
                    // error message stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Each call while playing posts another progressUpdater run.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Do nothing for onStartTrackingTouch and onStopTrackingTouch
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater and broadcasts
                        // arrive with fromUser false, so they never feed back into seeking.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Skip to the desired position
                                audioService.seekTo(progress);
                            }
                            // Update the displayed time
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                showTimeIndicator();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and this playlist is
     * the service's.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon with inactiveTint, ONE_TRACK the repeat-one icon with
     * activeTint and ALL_TRACKS the plain icon with activeTint; the chosen tint is applied after
     * the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int tint = inactiveTint;
            switch (newMode) {
                case OFF:
                    tint = inactiveTint;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    tint = activeTint;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    tint = activeTint;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    break;

                default:
                    tint = inactiveTint;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, the local playlist, the icon and the REPEAT_MODE preference, then shows
     * the toast if one is given; the options menu passes null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeat(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
        return;
    }

    /**
     * SHUFFLE uses activeTint, and SEQUENTIAL resets the shuffle icon with inactiveTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint = inactiveTint;

            switch (newMode) {
                case SHUFFLE:
                    tint = activeTint;
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turning shuffle on reorders the local playlist. The service playlist gets the mode too, but
     * is reordered separately only when there is no local playlist or its items differ from the
     * local one. The mode is stored as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null)
                ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || ! svcPlaylist.sameItemsAs(playlist))) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE",
                        newMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
        return;
    }

    // Public methods

    @Override
    public void onItemClick(final int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            // Ignore invalid positions
            return;
        }
        playTrack(position);
        final String eventName = getEventName();
        final String eventCategory = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Group ids choose the action in onContextItemSelected and item ids carry the list
        // position. Track info (6) appears only for a non-null item and ringtone (1) only with a
        // phone radio; no playlist or an invalid position leaves the menu empty.
        AudioItem ad = null;

        if (playlist != null && playlist.isValidIndex(position)) {
            ad = playlist.getItem(position);
            if (ad != null) {
                menu.setHeaderTitle(ad.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Protected methods

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio489898_activity_title);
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
        // The shared static resolver decides reachability with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettingsPermission. With the grant, the pending
        // request resumes and setRingtoneWithPermission reassigns the pending fields; without it
        // they are dropped.
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands the service this playlist and plays its current index, or 0 without a
        // playlist. Next and prev drive the service only when it plays this playlist; otherwise
        // they move the local index and redraw the list without starting playback.
        if (view == null) {
            return;
        }
        Intent intent = null;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.currentIndex() : 0);
                    intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String eventCategory = getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Skip to the next track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Update the UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
                break;

            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                String toastMessage = "";
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a press at
                // ONE_TRACK selects ALL_TRACKS and toasts repeating_all_songs.
                switch (newRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        break;

                    default:
                        // Any other mode leaves the setting unchanged.
                        return;
                }
                setRepeatMode(newRepeatMode, toastMessage);
                break;

            default:
                break;
        }
        return;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group id picks the action and item id is the list position set in onCreateContextMenu.
        // Cases that break rather than return reach the final true, so a disabled entry still
        // counts as handled.
        Intent i = null;
        boolean isHandled = false;

        int id = item.getItemId();
        // An item id of -1 carries no position and goes to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // set ringtone
                if (ringtoneMenuEnabled) {

                    // Write-settings access is asked for first; setRingtoneWithPermission then
                    // handles storage permission and the actual change.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else { // request write settings permission
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;

            case 2: // set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else { // request write settings permission
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;

            case 3: // set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else { // request write settings permission
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;

            case 4: // share track info
                if (shareMenuEnabled) {
                    String desc = "";
                    if (playlist != null) {
                        AudioItem ad = playlist.getItem(id);
                        if (ad != null) {
                            desc = describeTrack(ad);
                            // An empty description falls back to listening_to with the station
                            // name.
                            desc = (desc.length() > 0) ? desc
                                    : getString(R.string.listening_to, AppUtils.getStationName(this, themeId));

                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            int errorMessageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int errorMessageId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                        return true;
                    }
                }
                break;

            case 6: // track info
                if (playlist != null) {
                    AudioItem ad = playlist.getItem(id);
                    if (ad != null) {
                        boolean isRemote = ad.source.isStream();
                        pendingItem = ad;
                        // Dialog 3 shows a spinner, and its onPrepareDialog starts the lookup for
                        // pendingItem.
                        showDialog(3);
                    }
                }
                return true;

            case 11: // download and play audio file
                if (playlist != null) {
                    AudioItem ad = playlist.getItem(id);
                    // Download-and-play only applies to cacheable items that are not live streams.
                    if (ad != null && ad.isCacheable() && ! ad.source.isStream()) {

                        // Separate request codes from RequestCodes.nextCode keep the play and load
                        // PendingIntents distinct.
                        int pendingIntentId = RequestCodes.nextCode();
                        Playlist selectedPlaylist = playlist;
                        String currentTitle = ad.title;

                        Intent playIntent = new Intent("com.valvotia.astrofullalbum.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);

                        if (selectedPlaylist != null) {
                            playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_ID",
                                    selectedPlaylist.id);
                        }
                        playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio489898_PlaylistManager.getPrefix());

                        if (currentTitle != null && ! currentTitle.isEmpty()) {
                            playIntent.putExtra("com.valvotia.astrofullalbum.extra.TITLE", currentTitle);
                        }
                        Intent loadIntent = Audio489898_PlaylistManager.createLoadIntent(this,
                                "Audio489898_playlist.json");

                        // The play intent carries a PendingIntent that starts the manager's load
                        // of Audio489898_playlist.json, alongside the playlist id, manager prefix
                        // and title.
                        playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextCode(),
                                        loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent
                                .getService(this, pendingIntentId, playIntent, 0);

                        if (playPendingIntent != null) {

                            // A bound cache service starts the download directly with the play
                            // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true
                            // carries it.
                            if (cacheService != null) {
                                cacheService.startDownload(ad.url, false, true, playPendingIntent);
                            } else {
                                Intent stream = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                stream.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", ad.url);
                                stream.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", true);
                                stream.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(stream);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;

            case 12: // download audio file
                if (playlist != null) {
                    AudioItem ad = playlist.getItem(id);
                    if (ad != null && ad.isCacheable() && ! ad.source.isStream()) {
                        if (cacheService != null) {
                            cacheService.download(ad.url);
                        } else {
                            Intent download = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", ad.url);
                            download.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                return true;

            case 13: // cancel pending download
                if (playlist != null && cacheService != null) {
                    AudioItem ad = playlist.getItem(id);
                    if (ad != null) {
                        cacheService.cancelDownload(ad.url);
                    }
                }
                return true;

            case 14:
            case 15: // play selected track

                // Begin playback of the selected track
                playTrack(id);

                final String eventName = getEventName();
                final String eventCategory = getActivityTitleForAnalytics();
                return true;

            case 16: // pause playback
                i = null;
                if (audioService != null && playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.matches(svcPlaylist);
                    // Pause, stop and reset act on the service only when it plays this playlist
                    // and playlist.isPlayable(id) holds.
                    boolean isCurrentTrack    = playlist.isPlayable(id);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 0;
                        audioService.setForceRestart(false);

                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                if (i != null) {
                    startService(i);
                    return true;
                }
                break;

            case 17: // stop playback
                i = null;
                if (audioService != null && playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.matches(svcPlaylist);
                    boolean isCurrentTrack    = playlist.isPlayable(id);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 0;
                        audioService.setForceRestart(false);

                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                if (i != null) {
                    startService(i);
                    return true;
                }
                break;

            case 18: // reset playback point
                if (audioService != null && playlist != null) {

                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack    = playlist.isPlayable(id);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 0;
                        audioService.setForceRestart(false);
                        audioService.seekTo(0);

                        // Resetting the current track seeks the player to 0 and zeroes the cached
                        // progress; any other track only has its cached progress zeroed, which
                        // needs a bound cache service.
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(id), 0);
                        }

                        isHandled = true;
                    } else {
                        // Not the current track, only the cached position can be reset
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(id), 0);
                            isHandled = true;
                        }
                    }
                    if (isHandled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem ad = playlist.getItem(id);
                    if (ad != null) {
                        // Delete goes straight to a bound cache service, else through a DELETE
                        // intent.
                        if (cacheService != null) {
                            cacheService.delete(ad.url);
                        } else {
                            Intent delete = new Intent(
                                    "com.valvotia.astrofullalbum.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", ad.url);
                            startService(delete);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The controls stub must be inflated before the buttons below are looked up. With View.NO_ID
     * the inflated root keeps the id from its own layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio489898_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // Initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId is -1 on a fresh instance, so the station id is read here.
        if (themeId == -1) {
            themeId = AppUtils.getStationId(this);
        }
        boolean shouldExpand = false;

        // A track-info dialog or lookup that was active before recreation sets shouldExpand, which
        // makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            boolean onScreen = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = onScreen;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem  = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                shouldExpand = true;
            }
            if (onScreen) {
                shouldExpand = true;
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
                // Restored title text is put back in the view at once.
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Initialize the playlist
        if (! Audio489898_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio489898_track_types, R.array.Audio489898_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad((shouldExpand) ? 0 : 86400000L);

            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.globalPlaylistKey = "Audio489898/playlist_923712_495624_489898";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio489898_track_files,
                        R.array.Audio489898_track_titles,
                        R.array.Audio489898_track_descriptions, R.array.Audio489898_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();

                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio489898_track_types, R.array.Audio489898_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio489898_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Let the volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors for the toolbar theme colour until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info view and dialog 3 the lookup spinner; OK or cancel on dialog
        // 2 clears showingTrackInfo so recreation does not reopen it.
        Dialog dialog = null;

        switch(id) {
            case 2: // track info

                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner aborts a running lookup and removes dialog 3 so it is
                // rebuilt on next use; without a running task nothing changes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When shareMenuVisible the share item is pinned to the action bar with the share icon,
        // otherwise it is removed. The refresh item stays only when refreshNeeded, replaying any
        // recorded spin request.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same content layout onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        return;
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup, drops the service reference and stops the blinker before the
        // superclass teardown.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;

        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it when the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();

                final String eventName = getEventName();
                final String eventCategory = getActivityTitleForAnalytics();
                isHandled = true;
                break;

            case R.id.share:
                String desc = "";
                // With a track in the service, the share text is its title wrapped in listening_to
                // plus the current item's url, and a no_track title is dropped; without one,
                // describeTrack describes the playlist's current item. Title "Song" with url <uri>
                // gives listening_to of "Song", a space, then <uri>.
                boolean isPlaying = (audioService != null && audioService.hasTrack());
                if (isPlaying) {

                    desc = audioService.getTitle();
                    desc = (desc != null && desc.length() > 0
                            && ! desc.equals(getString(R.string.no_track)))
                                ? getString(R.string.listening_to, desc) : "";


                    AudioItem ad = audioService.getCurrentItem();
                    if (ad != null && ad.hasUrl()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += ad.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem ad = playlist.getCurrent();
                    desc = describeTrack(ad);
                }
                // An empty text falls back to listening_to with the station name, so a share
                // always has text.
                desc = (desc.length() > 0)
                        ? desc
                        : getString(R.string.listening_to,
                                AppUtils.getStationName(this, themeId));

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                isHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;

            // The shuffle cases leave isHandled false, so the superclass also receives the item.
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the options menu need a playlist; without one the item
                // passes to the superclass.
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    isHandled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            default:
                break;
        }
        return ((isHandled) ? true : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        // Saving here keeps the scroll row and playlist state whenever the activity leaves the
        // foreground.
        super.onPause();

        savePosition();
        retainingInstance = false;
        return;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // track info
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each
                // section's heading, divider and text appear together when the value is non-empty
                // and vanish otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    ScrollView sv;

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0)
                                ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null) descLine.setVisibility(View.VISIBLE);
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new text has been laid out.
                            sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                final ScrollView scrollView = sv;
                                sv.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) descHeading.setVisibility(View.GONE);
                        if (descLine != null) descLine.setVisibility(View.GONE);
                        if (descText != null) descText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Dialog 3 picks the lookup: streams query stream statistics unless the url is
                // lastBadHtml, assets and remote files read tags, and each path ends in
                // showTrackInfo or the tag-less branch that shows dialog 2.
                final AudioItem targetItem = pendingItem;

                if (targetItem != null) {
                    boolean isRemote = (targetItem.source.isStream());
                    if (isRemote) {
                        // A url recorded in lastBadHtml skips the network and shows empty info.
                        if (isDifferentFromLastBad(targetItem.url)) {
                            pendingItem = targetItem;

                            StreamInfoTask task
                                    = new StreamInfoTask(
                                    new InfoListener() {
                                        @Override
                                        public void onInfoFound(StreamInfo info) {
                                            showTrackInfo(targetItem, info);
                                        }
                            });
                            pendingTask = task;
                            task.execute(new String[] { targetItem.url });
                        } else {
                            showTrackInfo(targetItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = targetItem;

                        // Shows the tags read from the file
                        InfoListener infoTaskListener = new InfoListener() {
                            @Override
                            public void onInfoFound(final StreamInfo info) {
                                // Tags found come as StreamInfo text, which showTrackInfo shows.
                                if (info != null && info != StreamInfo.empty()) {
                                    showTrackInfo(targetItem, info);
                                    return;
                                }
                                // Without tags, the item's own title, album, artist, year and
                                // description fill dialog 2, with an empty statistics section.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = targetItem.title;
                                            trackInfoAlbum = targetItem.album;
                                            trackInfoArtist = targetItem.artist;
                                            trackInfoYear = targetItem.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = targetItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened through the AssetManager; other files go to
                        // RemoteInfoTask with their url.
                        if (targetItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoTaskListener);
                            pendingTask = task;
                            try {
                                String assetName = targetItem.url;

                                // Asset names are relative to the playlist folder when it has one.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                // A playlist still loading gives no folder.
                                if (playlist != null && playlist.folder != null
                                        && ! "".equals(playlist.folder)) {

                                    assetName = playlist.folder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[] { afd });
                             } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(targetItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(infoTaskListener);
                            pendingTask = task;
                            task.execute(new String[] { targetItem.url });
                        }
                    }
                } else {
                    // With no pending item the spinner is removed through the handler rather than
                    // inside this callback.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens; an unmatched repeat mode keeps repeat_mode_off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int itemId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the menu group code passed in setRingtoneWithPermission, and
     * pendingPosition holds the list position saved before the request. Both pending fields
     * are cleared on every result, including denial and codes passed to super, so a stale position
     * can never be reused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, which the system sends when the request is interrupted,
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
        return;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload: an EXPANDED status expands again, SAVED loads the
        // saved file with a 24-hour max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio489898_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
        return;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as kept across a configuration change; onPause clears the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate. The dialog scroll offset is written only
        // while dialog 2 is showing, so otherwise onCreate restores 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        return;
    }

    @Override
    protected void onStart() {
        // Binds with a START action only when neither bound nor already binding, and bindPending
        // lets onStop release exactly this bind. The three receivers are then registered and the
        // controls refreshed.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! bindPending) {
            bindPending = true;

            Intent startIntent = new Intent("com.valvotia.astrofullalbum.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.valvotia.astrofullalbum.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valvotia.astrofullalbum.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valvotia.astrofullalbum.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshControls();
        return;
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding. The
        // bind from onStart is released, receivers are unregistered, cached views dropped and the
        // refresh icon hidden; onStart redoes all of this.
        super.onStop();

        if (playlistExpandable) {
            if (! Audio489898_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int previousColor) {
        // A primary colour of -1 leaves the bar background unchanged; the previous colour then
        // sets the tints.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(previousColor);
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected void setContentView() {
        // Loads audio_main, which holds the music_controls stub, the recycler and the ad layout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    // Inner classes

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this playlist. State changes update
     * buttons, title, seek bar and blinking, then redraw the list; position, now-playing text and
     * error broadcasts update the seek bar or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                // Ignore broadcasts while another playlist is playing
                return;
            }
            if ("com.valvotia.astrofullalbum.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.valvotia.astrofullalbum.extra.STATE");
                int typeId = intent.getIntExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button straight away and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTimeIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Pausing starts the blink; progressUpdater stops reposting by itself since
                    // the service no longer reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeIndicator();
                        // On Stopped the title is blanked unless it is null or already the
                        // no_track text.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            ; // don't overwrite error messages and error reasons.
                        } else {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        // Playing reruns refreshControls, which restarts progress ticking and
                        // reinstalls the seek listener.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        showTimeIndicator();
                        break;

                    default:
                        break;
                }
                // Every state broadcast redraws the list so rows are rebound against the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.valvotia.astrofullalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valvotia.astrofullalbum.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes no_track; while stopped, any other text is
                // blanked unless the shown status is null or no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null ) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            ; // don't overwrite error messages and error reasons.
                        } else {
                            text = "";
                        }
                    }
                }
                setTitleText(text);

            } else if ("com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valvotia.astrofullalbum.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.valvotia.astrofullalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's outcomes. LOADED and EXPANDED replace the playlist with the
     * manager's current one, reapply the stored shuffle and repeat modes, align it with the
     * service and redraw; NOT_LOADED starts an expansion from the resources; of the errors, only
     * expansion failures act, by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before playlist is replaced, so it compares the
                // service with the previous playlist.
                boolean updateService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio489898_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistPosition(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after a load stores the reapplied modes and the synced
                    // position.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                }
            } else if ("com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio489898_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistPosition(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist arrived.
                hideRefreshIcon();
            } else if ("com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valvotia.astrofullalbum.Audio489898.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String name = intent.getStringExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_LOADING:

                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.valvotia.astrofullalbum.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
