/*
 * Shows one album's audio tracks in a list and controls playback through a bound AudioService,
 * with a bar of play, pause, previous, next, shuffle and repeat buttons, a seek bar and time
 * labels. onStart binds the service and registers local broadcast receivers for player state,
 * playlist manager results and ringtone results; onStop saves the playlist, unbinds and
 * unregisters them, so the receivers exist only between those two calls. The playlist is either
 * built from resource arrays or loaded, expanded and saved by Audio489875_PlaylistManager, and new
 * lists are passed on to the service so both sides share the current track and modes. Shuffle and
 * repeat modes are kept in a private preferences file: the setters write them, and they are read
 * back whenever a playlist is built. Context menu actions set a track as ringtone, notification or
 * alarm after storage and write-settings permission steps, share a text, manage cached downloads,
 * or show a track info dialog that a background lookup fills.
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
 * The activity is its own listener for button clicks, list row clicks and row context menus, so
 * onClick, onItemClick and onCreateContextMenu all act on the same playlist, audioService and
 * cacheService fields. Most actions check those fields for null first, because the service fields
 * stay empty until a bind completes and the playlist may still be loading in the playlist manager.
 */
public class Audio489875 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * Static, so every instance of this activity shares one resolver. isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared resolver with the fixed key "material"; the result depends only
        // on what the resolver reports for this activity.
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Holds the last swatch colour passed to onToolbarSwatchReady that was not -1, and is used
     * there as the background of the music_controls layout.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.valvotia.astrofullalbum.R.string.Audio489875_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Last text handed to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
     * and refreshControls and the receivers compare it with the no_track string to decide whether
     * a service title may replace it.
     */
    private String statusText;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy. Until the first
     * bind completes it is null, so every playback action checks it and does nothing without it.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, then unregistered and nulled in onStop,
     * so at most one instance is registered at a time; the next two receivers follow the same
     * rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the cache actions fall back to starting AudioCacheService with an
     * explicit intent instead of calling it directly; cancelling a download needs it bound.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Fetched in onCreate, which runs before onStart registers the receivers with it and before
     * onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the started state.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated fresh each time onCreateDialog builds dialog 2. onPrepareDialog fills its child
     * views and onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved and restored with the instance state,
     * applied by onPrepareDialog, and reset to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, shown by onPrepareDialog for dialog 2,
     * and saved in onSaveInstanceState so a recreated activity can refill the same dialog. An
     * empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is in progress. It is saved as a
     * parcelable under "GettingTrackInfo", and onCreate treats its presence as a paused lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, kept so dialog 3's cancel listener, cancelLoadTask and onDestroy can
     * cancel it; showTrackInfo clears it when results arrive.
     */
    InfoTask trackInfoTask;

    /**
     * URL of the last stream whose lookup found no info. isNewHtml compares against it so the same
     * stream is not looked up again; it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable; // playlist can be expanded and refreshed
    private boolean autoPlayPending; // play first track after loading or restoring playlist

    int stationId = -1; // station id, resolved on create

    private int displayRotation = -1; // rotation at activity creation
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null while the options menu is not built or the refresh action was removed.
     * updateRefreshIcon then cannot show progress and records progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh started before refreshMenuItem existed. onCreateOptionsMenu checks it to
     * start the progress view once the item is available, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction; // whether the refresh action is shown

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, the same numbers as the context menu
     * groups) and track position of a set-sound request waiting for a permission; -1 means none.
     * The two are always set and cleared together.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
     * showTrackInfo sets it, and onCreate uses it to choose a zero max age when loading the
     * playlist.
     */
    boolean showingTrackInfo;
    private Playlist playlist; // current track list
    private AudioCacheApi cacheSession;
    /**
     * These views are looked up lazily. onStop nulls trackTitleView and seekBar, so the next use
     * finds them again with findViewById.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the toast already shown
     * instead of stacking another.
     */
    private Toast toast = null;

    /**
     * Tint colours for the player controls; applyThemeColors replaces these starting values from
     * the theme or the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * serviceBinding is true from the bindService call until onStop unbinds, and serviceBound is
     * true from onServiceConnected until disconnect or onStop. onStart binds only when both are
     * false, which avoids a second bind while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Context menu features.
     */
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag gates both adding the matching context menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Phase of the blinker: each run shows or hides the current time and then flips this flag.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the thread that creates the activity. Lookup callbacks and showTrackInfo post their
     * dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * played once, by onServiceConnected or refreshPlaylistView, whichever runs with both a
     * playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text as "title (album, artist, year) url", leaving out empty parts and
     * their commas. Example: title Song, artist Band, year 1999 and no URL gives "Song (Band,
     * 1999)". Without a title only the URL is used. A null item, or one with neither title nor
     * URL, gives an empty string.
     */
    private String buildListeningText(AudioItem i) {
        // Starts empty, so a null item or one without a title or URL falls through to the empty
        // return.
        String s = "";
        if (i != null) {

            String title = i.title;
            if (title != null && title.length() > 0) {
                String album = i.album;
                String artist = i.artist;
                String year = i.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of album, artist or year
                // exists. Commas go only between parts that are present, e.g. album and year
                // without artist give "(Album, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    if (hasYear)
                        title += year;
                    title += ")";
                }

                // The title is non-empty in this branch, so the separating space is always added
                // before the URL.
                if (i.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += i.url;
                }

                s = title;
            }
            else {
                // No title: the URL alone becomes the text, or the text stays empty when the URL
                // is missing too.
                String url = i.url;
                if (url != null && url.length() > 0)
                    s = i.url;
            }
        }

        // The text is wrapped in the listening_to format; an empty text stays empty so callers can
        // fall back to the station name.
        return (s.length() > 0) ? getString(com.valvotia.astrofullalbum.R.string.listening_to, s) : "";
    }

    /**
     * Method named onClick is called when play, pause or any other ImageButton
     * is clicked by the user.
     *
     * @param view clicked button
     */
    @Override
    public void onClick(View view) {
        // Each branch matches the clicked view's id; views with other ids are ignored.
        if (view != null) {
            final int id = view.getId();

            // Play hands the activity's playlist to the service first, then starts the play action
            // at the playlist's current index, or at 0 when there is no playlist.
            if (id == com.valvotia.astrofullalbum.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex(): 0);
                    intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.valvotia.astrofullalbum.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.valvotia.astrofullalbum.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.valvotia.astrofullalbum.R.id.prev) {
                // When the service is playing this playlist, the service itself moves back.
                // Otherwise only the local playlist's current index moves and the list is redrawn
                // so the highlighted row follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, com.valvotia.astrofullalbum.R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == com.valvotia.astrofullalbum.R.id.next) {
                // Same split as previous: the service advances its own list, or the local playlist
                // advances with reason MANUAL and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, com.valvotia.astrofullalbum.R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == com.valvotia.astrofullalbum.R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL. The new mode is persisted and announced with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.valvotia.astrofullalbum.R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.valvotia.astrofullalbum.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.valvotia.astrofullalbum.R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step shown
                // in a toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.valvotia.astrofullalbum.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.valvotia.astrofullalbum.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.valvotia.astrofullalbum.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Below M no write-settings permission exists, so the pending operation may continue
        // directly.
        boolean canWriteSettings = true; // assume pre-M

        switch (requestCode) {
            // 50 is the request code used by requestWriteSettings when it opens the system
            // write-settings screen.
            case 50:
                /**
                 * If M or higher, we need to get WRITE_SETTINGS
                 * permission. After getting it, we end up here
                 * again. Then re-check for the permission. If the
                 * permission wasn't granted, give up. Forget about
                 * (or reset) operation in progress.
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    canWriteSettings = canWriteSettings();

                    if (!canWriteSettings) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }

                /*
                 * If we are allowed to write settings, see if
                 * there's a permission-setting operation that
                 * we started previously. If so, carry on.
                 */
                if (canWriteSettings) {
                    // Both pending values must still be set; a denied permission above has already
                    // reset them to -1, so nothing resumes.
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        startSetSound(pendingPermissionType, pendingTrackIndex);
                    }
                }
                break;

            default:
                break;
        }

        // super receives every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position given as the second argument of menu.add in
        // onCreateContextMenu; -1 items go to super.
        final int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        // The group id picks the action; the numbers match the groups used when the menu entries
        // are added.
        final int groupId = item.getGroupId();

        switch (groupId) {
            // The three sound groups share one flow: on M and later, without write-settings
            // permission, requestWriteSettings stores the request and opens the settings screen,
            // and onActivityResult resumes it; otherwise startSetSound runs at once.
            case 1: // setting ringtone
                if (ringtoneMenuEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Permission needed only with M and up.
                        if (canWriteSettings()) {
                            startSetSound(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    } else {
                        startSetSound(1, id);
                    }
                }

                break;

            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Permission needed only with M and up.
                        if (canWriteSettings()) {
                            startSetSound(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    } else {
                        startSetSound(2, id);
                    }
                }

                break;

            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Permission needed only with M and up.
                        if (canWriteSettings()) {
                            startSetSound(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    } else {
                        startSetSound(3, id);
                    }
                }

                break;

            case 4: // sharing
                if (shareMenuEnabled) {
                    // sendIntent stays null when no item is found, so only the error toast appears
                    // and no chooser is started.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(id);
                        if (i != null) {
                            String text = buildListeningText(i);

                            // If we still have no text, use station text.
                            if (text.length() == 0) {
                                String name = AppUtils.getStationName(this, stationId);
                                text = getString(com.valvotia.astrofullalbum.R.string.listening_to, name);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast toast = Toast.makeText(this, com.valvotia.astrofullalbum.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, com.valvotia.astrofullalbum.R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                break;

            // Only records the item and shows dialog 3; onPrepareDialog for that dialog starts the
            // lookup that fills the info dialog.
            case 6: // track info
                if (playlist != null) {
                    AudioItem i = playlist.getItem(id);
                    if (i != null) {
                        boolean isStream = i.source.isStream();

                        trackInfoItem = i;
                        showDialog(3);
                    }
                }
                break;

            // Streams and non-cacheable items are skipped. Otherwise a PendingIntent for the
            // service's play action is built and handed to the cache download, to be fired when
            // the download is ready.
            case 11: // download to cache, then play
                if (playlist != null) {
                    AudioItem i = playlist.getItem(id);
                    if ((i != null) && i.isCacheable() && !i.source.isStream()) {
                        // Each PendingIntent gets its own request code, because PendingIntent
                        // matching ignores extras; an equal intent with the same code would reuse
                        // an existing PendingIntent and its old extras.
                        int code = RequestCodes.nextCode();
                        Playlist list = playlist;
                        String title = i.title;

                        Intent playIntent = new Intent("com.valvotia.astrofullalbum.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio489875_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.valvotia.astrofullalbum.extra.TITLE", title);
                        }
                        // A nested PendingIntent that reloads the playlist file travels inside the
                        // play intent as an extra.
                        Intent loadIntent = Audio489875_PlaylistManager.createLoadIntent(this, "Audio489875_playlist.json");
                        playIntent.putExtra("com.valvotia.astrofullalbum.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));

                        // Without a PendingIntent nothing is started; the toast is shown and true
                        // is returned at once, skipping the analytics calls.
                        PendingIntent pi = PendingIntent.getService(this, code, playIntent, 0);
                        if (pi != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download request is sent as a DOWNLOAD intent with autoplay on and
                            // the play PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.startDownload(i.url, false, true, pi);
                            }
                            else {
                                Intent intent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", i.url);
                                intent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", true);
                                intent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                        }
                        else {
                            Toast toast = Toast.makeText(this, com.valvotia.astrofullalbum.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                            return(true);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;

            // Same checks as group 11, but the download is started without autoplay.
            case 12: // download (no play after)
                if (playlist != null) {
                    AudioItem i = playlist.getItem(id);
                    if ((i != null) && i.isCacheable() && !i.source.isStream()) {
                        if (cacheService != null) {
                            cacheService.download(i.url);
                        }
                        else {
                            Intent intent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", i.url);
                            intent.putExtra("com.valvotia.astrofullalbum.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Cancelling needs a bound cache service; without it the selection does nothing.
            case 13: // cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem i = playlist.getItem(id);
                    if (i != null) {
                        cacheService.cancelDownload(i.url);
                    }
                }

                break;


            // Both play groups call playTrackAt, which starts the service's play action for this
            // position.
            case 14: // play (from cache or remote)
            case 15: // play (local only)
                playTrackAt(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Acts only when the service holds a playlist that matches this one and the position
            // is playable; otherwise the selection does nothing.
            case 16: // pause playback if playing/streaming
                if (audioService != null) {
                    boolean isThisPlaylist = (playlist != null) &&
                                             (playlist.matches(audioService.getPlaylist())) &&
                                             (playlist.isPlayable(id));

                    if (isThisPlaylist) {
                        audioService.playerType = 0;
                        audioService.setForceRestart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // stop playback if playing/streaming
                if (audioService != null) {
                    boolean isThisPlaylist = (playlist != null) &&
                                             (playlist.matches(audioService.getPlaylist())) &&
                                             (playlist.isPlayable(id));

                    if (isThisPlaylist) {
                        audioService.playerType = 0;
                        audioService.setForceRestart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // If the service is playing this list at this position, playback seeks to 0 and the
            // cached progress is cleared too; otherwise only the cached progress for the URL is
            // reset, which needs a bound cache service.
            case 18: // reset playback progress to the start
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean isThisPlaylist = (playlist.matches(audioService.getPlaylist())) &&
                                             (playlist.isPlayable(id));

                    if (isThisPlaylist) {
                        audioService.playerType = 0;
                        audioService.setForceRestart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String url = playlist.getUrl(id);
                            cacheService.setProgress(url, 0);
                        }
                        changed = true;
                    }
                    else
                    if (cacheService != null) {
                        String url = playlist.getUrl(id);
                        cacheService.setProgress(url, 0);
                        changed = true;
                    }

                    // The list is redrawn only when something was reset, so rows showing progress
                    // update.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // With a bound cache service the cached file is deleted directly; otherwise a DELETE
            // intent carries the URL to AudioCacheService.
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem i = playlist.getItem(id);
                    if (i != null) {
                        if (cacheService != null) {
                            cacheService.delete(i.url);
                        }
                        else {
                            Intent intent = new Intent("com.valvotia.astrofullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvotia.astrofullalbum.extra.FROM_URI", i.url);
                            startService(intent);
                        }
                    }
                }

                break;

            // Groups not handled here go to super; every handled group returns true below.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.valvotia.astrofullalbum.R.string.Audio489875_activity_title);
        // The stub is replaced by the music_controls layout. With NO_ID as the inflated id the
        // inflated root keeps its own id, so the later findViewById calls for play, pause and the
        // other controls find the inflated views.
        ViewStub stub = (ViewStub) findViewById(com.valvotia.astrofullalbum.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.valvotia.astrofullalbum.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so they are looked up only while null; each button
        // present gets this activity as click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(com.valvotia.astrofullalbum.R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(com.valvotia.astrofullalbum.R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton b = (ImageButton) findViewById(com.valvotia.astrofullalbum.R.id.prev);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton) findViewById(com.valvotia.astrofullalbum.R.id.next);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton) findViewById(com.valvotia.astrofullalbum.R.id.indicator_shuffle);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton) findViewById(com.valvotia.astrofullalbum.R.id.indicator_repeat);
        if (b != null)
            b.setOnClickListener(this);

        // The list is set up before any playlist is built, because refreshPlaylistView attaches
        // the adapter to it.
        recyclerView = (RecyclerView) findViewById(com.valvotia.astrofullalbum.R.id.recycler);
        recyclerView.setHasFixedSize(true); // improves performance
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value other than -1 is kept.
        if (stationId == -1)
            stationId = AppUtils.getStationId(this);

        boolean pausedTrackInfo = false;

        // Restores the track info dialog, status text and refresh flags written in
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key must stay identical to the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a lookup was running; it later forces a playlist load
            // with a max age of 0.
            if (trackInfoItem != null)
                pausedTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restoring these lets onCreateOptionsMenu rebuild the refresh action and its progress
            // state.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read on every creation, including recreation, so the launching intent's track may be
            // requested again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotify = intent.getBooleanExtra("fromNotification", false);
        }

        // Only onServiceConnected and refreshPlaylistView read this flag, and both clear it after
        // use.
        autoPlayPending = false;

        // When the manager is idle, the list is either loaded from its saved file (if expandable)
        // or built right here from the resource arrays. While the manager is busy, its later
        // broadcast delivers the playlist instead.
        if (!Audio489875_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                com.valvotia.astrofullalbum.R.array.Audio489875_track_types,
                com.valvotia.astrofullalbum.R.array.Audio489875_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while a track info dialog is showing or a lookup was paused,
                // otherwise 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || pausedTrackInfo ? 0 : 1000L * 60L * 60L * 24L);
            } else {
                // A resource-backed playlist takes its shuffle and repeat modes from the
                // preferences, so a rebuilt list keeps the user's choice.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.globalPlaylistKey = "Audio489875/playlist_923712_495624_489875";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                    com.valvotia.astrofullalbum.R.array.Audio489875_track_files,
                    com.valvotia.astrofullalbum.R.array.Audio489875_track_titles,
                    com.valvotia.astrofullalbum.R.array.Audio489875_track_descriptions,
                    com.valvotia.astrofullalbum.R.array.Audio489875_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name serves as playlist id; expandPlaylist uses the same value for its
                // list.
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation these flags already came from the saved state, so Playlist.isExpandable
            // runs only on a first start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    com.valvotia.astrofullalbum.R.array.Audio489875_track_types,
                    com.valvotia.astrofullalbum.R.array.Audio489875_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh progress is resumed only when the manager is expanding, not when it is
            // just loading.
            if (Audio489875_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }

        // Set the volume control stream type for the Activity, so volume keys work appropriately.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the content layout here and again in onDelayedAdLoad.
        LinearLayout layout = (LinearLayout) findViewById(com.valvotia.astrofullalbum.R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Track the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns the rotation constant of the default display; it is stored only when
        // a display is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to read the colour from the toolbar theme instead of a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both dialogs are managed dialogs created through showDialog; other ids go to super.
        Dialog d = null;

        switch (id) {
            // The info view is inflated again for each new dialog, so trackInfoView always points
            // into the dialog built last.
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.valvotia.astrofullalbum.R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this);

                b.setTitle(com.valvotia.astrofullalbum.R.string.track_info_dialog_title);
                b.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so the saved state no longer records
                // the dialog as open.
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                d = b.create();
                break;

            case 3: // getting track info
                // Indeterminate progress shown while a track info lookup runs; onPrepareDialog for
                // id 3 starts the lookup.
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(com.valvotia.astrofullalbum.R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops and forgets the lookup and removes the dialog, so the next
                // showDialog(3) builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                d = pd;
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return (d);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.valvotia.astrofullalbum.R.menu.audio_list_options_menu, menu);

        // Share is either forced into the action bar with its own icon or removed from the menu.
        if (shareInActionBar) {
            MenuItem item = menu.findItem(com.valvotia.astrofullalbum.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.valvotia.astrofullalbum.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.valvotia.astrofullalbum.R.id.share);
        }

        // The refresh action stays only when the playlist can be expanded; a refresh that started
        // before the menu existed gets its progress started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.valvotia.astrofullalbum.R.id.refresh);
            if (progressWhenReady)
                updateRefreshIcon();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.valvotia.astrofullalbum.R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(com.valvotia.astrofullalbum.R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup so it does not call back into a destroyed activity, then clears
        // the service reference and stops the blinker.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled here go to super at the end.
        boolean handled = false;

        switch (item.getItemId()) {

            // This item always shows the no_current_track toast and nothing else.
            case com.valvotia.astrofullalbum.R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, com.valvotia.astrofullalbum.R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            case com.valvotia.astrofullalbum.R.id.refresh: {
                // Saves the list scroll position and current track before asking the manager to
                // rebuild the list.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // The shuffle items do not set handled, so super also receives them after the mode is
            // changed.
            case com.valvotia.astrofullalbum.R.id.shuffle_mode_on: {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case com.valvotia.astrofullalbum.R.id.shuffle_mode_off: {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The repeat items act only when a playlist exists, and count as handled only then.
            case com.valvotia.astrofullalbum.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case com.valvotia.astrofullalbum.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case com.valvotia.astrofullalbum.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Stop counts as handled even without a service, so super never receives it.
            case com.valvotia.astrofullalbum.R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case com.valvotia.astrofullalbum.R.id.share: {
                // Text order of preference: the service's current title and URL, then the local
                // playlist's current item, then the station name.
                String listeningText = "";

                // A title equal to the no_track text is ignored, but the current item's URL may
                // still be used alone.
                if ((audioService != null) && audioService.hasTrack()) {
                    String text = audioService.getTitle();
                    if (text != null && text.length() > 0 && !text.equals(getString(com.valvotia.astrofullalbum.R.string.no_track)))
                        listeningText = getString(com.valvotia.astrofullalbum.R.string.listening_to, text);

                    AudioItem i = audioService.getCurrentItem();
                    if (i != null && i.hasUrl()) {
                        if (listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += i.url;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    // Only reached when the service has no track and the local playlist has a
                    // current item.
                    AudioItem i = playlist.getCurrent();
                    listeningText = buildListeningText(i);
                }

                // If we still have no text, use station text.
                if (listeningText.length() == 0) {
                    String name = AppUtils.getStationName(this, stationId);
                    listeningText = getString(com.valvotia.astrofullalbum.R.string.listening_to, name);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        // Items not handled above go to super.
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here stores the scroll position and track each time the activity leaves the
        // foreground, before it may be killed.
        savePlaybackState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change keeps an instance.
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog, or starts looking up track info.
     *
     * @param id dialog id
     * @param d dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        // Only the two track info dialogs need preparing; other ids are left to super.
        switch (id) {
            case 2: // track info
                // Each section (artist, album, year, stream metadata, description) shows its
                // heading, divider and text only when its value is non-empty and hides all three
                // otherwise; the title always shows, falling back to track_has_no_title.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    final TextView title = (TextView) trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.title_text);
                    if (title != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            title.setText(trackInfoTitle);
                        else
                            title.setText(getString(com.valvotia.astrofullalbum.R.string.track_has_no_title));
                    }

                    // The same three views are looked up by id for each section, and a missing
                    // view is skipped.
                    View heading = trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.artist_heading);
                    View line = trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.album_heading);
                    line = trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.year_heading);
                    line = trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.description_heading);
                    line = trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text; scrolling before layout would have no effect.
                                scrollView.post(new Runnable() {
                                    public void run() {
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
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: // getting track info
                // The local copy is what the listeners and the posted runnables capture, because
                // showTrackInfo clears the field before they use it.
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    boolean isStream = trackInfoItem.source.isStream();

                    // Streams are looked up only when isNewHtml accepts their URL; a null URL or
                    // the last bad one goes straight to an empty info dialog.
                    if (isStream) {
                            if (isNewHtml(trackInfoItem.url)) {
                            this.trackInfoItem = trackInfoItem;
                            // A found non-empty info is shown as it is. Null or the shared empty
                            // instance (compared by identity) removes the progress dialog, records
                            // the URL as bad and shows an empty dialog.
                            InfoListener listener = new InfoListener() {
                                        @Override
                                        public void onInfoFound(final StreamInfo info) {
                                            if (info != null) {
                                                if (info != StreamInfo.empty()) {
                                                    // Show found metadata.

                                                    showTrackInfo(trackInfoItem, info);
                                                    return;
                                                }
                                            }

                                            // The failure path runs on the handler so dialog calls
                                            // happen on its thread.
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(3);

                                                        // Record bad HTML so that we don't keep trying to resolve.

                                                        lastBadHtml = trackInfoItem.url;
                                                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                                                    }
                                                });
                                            }
                                        }
                            };

                            // The task is stored before execute so a cancel from the progress
                            // dialog can reach it.
                            StreamInfoTask trackInfoTask = new StreamInfoTask(listener);
                            this.trackInfoTask = trackInfoTask;
                            trackInfoTask.execute(new String[] { trackInfoItem.url });
                        }
                        else
                            showTrackInfo(trackInfoItem, StreamInfo.empty());
                    }
                    else {
                        this.trackInfoItem = trackInfoItem;
                        final InfoListener listener = new InfoListener() {
                                @Override
                                public void onInfoFound(final StreamInfo info) {
                                        if (info != null) {
                                                if (info != StreamInfo.empty()) {
                                                        // Show found metadata.

                                                        showTrackInfo(trackInfoItem, info);
                                                        return;
                                                }
                                        }

                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);

                                                    // Record bad HTML so that we don't keep trying to resolve.

                                                    lastBadHtml = trackInfoItem.url;
                                                    showTrackInfo(trackInfoItem, StreamInfo.empty());
                                                }
                                            });
                                        }
                                    }
                        };

                        InfoTask trackInfoTask;
                        // Asset tracks are read through a file descriptor from the APK assets;
                        // other tracks are looked up remotely by URL.
                        if (trackInfoItem.isAsset()) {
                            trackInfoTask = new AssetInfoTask(listener);
                            this.trackInfoTask = trackInfoTask;

                            try {
                                String filename = trackInfoItem.url;
                                // Example: folder "music" and url "a.mp3" open "music/a.mp3". With
                                // a null or empty folder, or no playlist yet, the url is used as it
                                // is.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !(folder.equals("")))
                                        filename = folder + "/" + filename;

                                // openFd throws IOException for a missing asset or one that cannot
                                // be opened by descriptor; the catch below handles both.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                trackInfoTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e) {
                                // On failure the lookup state is cleared, and an empty info dialog
                                // replaces the progress dialog.
                                e.printStackTrace();

                                this.trackInfoTask = null;
                                this.trackInfoItem = null;

                                if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                showTrackInfo(trackInfoItem, StreamInfo.empty());
                                            }
                                        });
                                }
                            }
                        }
                        else {
                            // Non-asset, non-stream tracks are looked up by URL with the same
                            // listener.
                            trackInfoTask = new RemoteInfoTask(listener);
                            this.trackInfoTask = trackInfoTask;
                            trackInfoTask.execute(new String[] { trackInfoItem.url });
                        }
                    }
                }
                else
                if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entry mirrors the saved shuffle mode; any mode other than SEQUENTIAL
        // checks shuffle_mode_on.
        MenuItem item = menu.findItem(com.valvotia.astrofullalbum.R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? com.valvotia.astrofullalbum.R.id.shuffle_mode_off : com.valvotia.astrofullalbum.R.id.shuffle_mode_on);
                MenuItem mi = subMenu.findItem(itemId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        item = menu.findItem(com.valvotia.astrofullalbum.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The repeat submenu checks the entry of the saved mode, defaulting to
                // repeat_mode_off.
                Playlist.RepeatMode mode = getRepeatMode();

                int itemId = com.valvotia.astrofullalbum.R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = com.valvotia.astrofullalbum.R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        itemId = com.valvotia.astrofullalbum.R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = com.valvotia.astrofullalbum.R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem mi = subMenu.findItem(itemId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types that startSetSound passes as request codes, so
        // each maps straight to a RingtoneManager type.
        boolean handled = true;

        switch (requestCode) {
            case 1:
                // The result array can be empty when the request was interrupted; that is treated
                // as not granted.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                handled = false;
                break;
        }

        // Only codes not used by this activity go to super.
        if (!handled)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Whatever the result, don't try again.

        pendingPermissionType = -1;
        // Together with the line above, this drops the pending request whatever the result, so a
        // denial is not retried.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager's saved status when the activity comes
        // back.
        if (playlistExpandable) {
            AdHelper.refresh();
            // EXPANDED triggers a new expansion; SAVED reloads the file with a one-day max age,
            // 1000 × 60 × 60 × 24 = 86,400,000 ms; other statuses do nothing here.
            PlaylistStatus status = Audio489875_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24L);
            }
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
        // Marks that a configuration change keeps an instance; onPause clears the flag again.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup runs; onCreate treats a restored item as a paused lookup.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        // Written even when null, so a restored activity also forgets a stale value.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is refreshed from the open dialog only while it shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.valvotia.astrofullalbum.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The fields are saved even when no dialog shows, so onCreate can restore them together
        // with showingTrackInfo.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);


        // The refresh flags and expandable flag survive recreation, so onCreate and
        // onCreateOptionsMenu restore the refresh action without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference change made elsewhere applies after returning.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when neither bound nor pending; playerConnection completes it
        // asynchronously.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the bind intent.
            Intent intent = new Intent("com.valvotia.astrofullalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts cover state, now-playing text, position, track change and errors; all
        // go to AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.astrofullalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.astrofullalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Ringtone results arrive through the local broadcast manager with the actions below.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.astrofullalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.astrofullalbum.Audio489875.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.astrofullalbum.Audio489875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.astrofullalbum.Audio489875.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.astrofullalbum.Audio489875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.astrofullalbum.Audio489875.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }


        // Updates the controls from whatever service state is already known; onServiceConnected
        // refreshes them again once bound.
        refreshControls();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable) {
            if (!Audio489875_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }

        }

        // A running cache sync is cancelled so it cannot touch the activity after it stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only when a bind was requested, and resets both flags so the next onStart binds
        // again.
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled, so onStart registers fresh instances.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }



        // Nulling these makes positionUpdater stop rescheduling and makes the next use look the
        // views up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses a running refresh progress and clears progressWhenReady.
        stopRefreshProgress();

    }


    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no swatch colour; the control bar keeps its background and applyThemeColors
        // falls back to the theme colour.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout l = (LinearLayout) findViewById(com.valvotia.astrofullalbum.R.id.music_controls);
            if (l != null)
                l.setBackgroundColor(toolbarColor);
        }

        // A body text colour of -1 also makes applyThemeColors read the colour from the theme.
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the views looked up by id in onCreate, such as the recycler and
        // the music_controls stub.
        setContentView(com.valvotia.astrofullalbum.R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 of a row without a position, are ignored.
        if (position < 0)
            return;

        // In any case, we play the selected track.

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position; the position becomes the item id that
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem i = playlist.getItem(position);
            if (i != null) {
                menu.setHeaderTitle(i.title);
                // Track info is group 6, and is offered only when the item exists.
                menu.add(6, position, 0, com.valvotia.astrofullalbum.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.valvotia.astrofullalbum.R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that report telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, com.valvotia.astrofullalbum.R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, com.valvotia.astrofullalbum.R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, com.valvotia.astrofullalbum.R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, com.valvotia.astrofullalbum.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names from the activity_000_classes resource array.
        return (getResources().getStringArray(com.valvotia.astrofullalbum.R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row so refreshPlaylistView can scroll back to it; -1
            // means no row is fully visible and becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0; // none visible - probably an empty list

            // This is the same activity-private file that refreshPlaylistView reads.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is stored by enum name, along with the current track
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    private boolean isPlayingThisPlaylist() {
        // True only with a bound service and a local playlist that matches the service's playlist.
        return (audioService != null &&
                (playlist != null &&
                 playlist.matches(audioService.getPlaylist()))
               );
    }

    private boolean canWriteSettings() {
        // Below M every app may write settings, so true is returned without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return (true); // assume pre-M
        else
            return (Settings.System.canWrite(this));
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE makes this
        // false.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valvotia.astrofullalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void updateRefreshIcon() {
        // With a menu item the action view is expanded to show progress and the pending flag
        // cleared; without one, progressWhenReady stays true so onCreateOptionsMenu starts the
        // progress later.
        boolean loading = true;
        if (refreshMenuItem != null) {
            loading = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressWhenReady = loading;
    }

    private void stopRefreshProgress() {
        // Collapses the progress view when the item exists and always clears the pending flag.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }


    /**
     * Updates the seek bar and current time once, then reschedules itself every 1000 ms while the
     * service plays. It stops when playback stops or when onStop has nulled seekBar.
     */
    private Runnable positionUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means no position; the bar is still given -1 and the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Posting on the seek bar ties the callback to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded list replaces the local playlist, keeps the preferred modes, is passed to
            // the service, redrawn and saved again; the blinker starts when the service is paused
            // on it.
            if ("com.valvotia.astrofullalbum.Audio489875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field changes: the service takes the new list when it has no
                // playlist or its playlist matches the old local one.
                boolean isThisPlaylist = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio489875_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;

                    // The preferences win over the modes stored in the loaded file, since
                    // getRepeatMode and getShuffleMode read the preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // Saving right after loading writes the list with the modes applied above.
                    savePlaylist();

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshControls();

                    // A paused track on this list makes the current time blink.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();

                    }
                }

            } else if ("com.valvotia.astrofullalbum.Audio489875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.valvotia.astrofullalbum.Audio489875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the list is not saved here, because
                // expandPlaylist asked the manager to save after expanding; the refresh progress
                // is also stopped.
                boolean isThisPlaylist = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio489875_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Stops the progress even when no list was returned.
                stopRefreshProgress();

            } else
            if ("com.valvotia.astrofullalbum.Audio489875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else
            if ("com.valvotia.astrofullalbum.Audio489875.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other string.
                String error = intent.getStringExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        // Only an expansion error needs UI work, stopping the refresh progress;
                        // load and save errors change nothing.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist list) {
        // Nothing happens without a service or a list. A service without a playlist simply
        // receives the new list.
        if ((audioService != null) && (list != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list is not identical to the local one, it must match the new
                // list; otherwise this returns early and the service keeps its own list.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(list))
                        return;

                    // The service's current index is kept if it still points at the service's
                    // current item. Otherwise the current item is searched in the new list by
                    // item, then by URL, e.g. a reordered list that has the same URL at index 4
                    // gets index 4.
                    int index = servicePlaylist.currentIndex();
                    if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOf(current);
                            if (index == -1)
                                index = list.indexOfUrl(current.url);
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid for the new list, including -1, leaves its
                    // current index unchanged.
                    if (list.isValidIndex(index))
                        list.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                list.playerState = audioService.getState();
            }
            // Reached whenever the service has no playlist or the lists are identical or matching.
            audioService.setPlaylist(list);
            audioService.playerType = 0;
        }
    }

    private void updateModeIcons() {
        // Both icons are drawn from the saved modes, not from the playlist object.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean hasCachedFile(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise it checks
        // that the file exists at the cache path.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    private void loadPlaylist(long audioMaxAgeInMsecs) {
        // The manager loads the saved JSON file if it is not older than the given age;
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
        Intent intent = new Intent("com.valvotia.astrofullalbum.Audio489875.PlaylistManager.action.LOAD", null, this,
                Audio489875_PlaylistManager.class);
        if (intent != null) {
            intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489875_playlist.json");
            // The age is in milliseconds; 0 is passed while a track info dialog shows or a lookup
            // is paused.
            intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", audioMaxAgeInMsecs);
            startService(intent);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.valvotia.astrofullalbum.Audio489875.PlaylistManager.action.SAVE", null, this,
                Audio489875_PlaylistManager.class);
        intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489875_playlist.json");
        // The playlist is not put into the intent; it is handed over through setCurrentPlaylist
        // before the SAVE action starts.
        Audio489875_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Fills the track info fields and shows the track info dialog.
    void showTrackInfo(final AudioItem trackInfoItem, final StreamInfo info) {
        // The lookup is cleared first, so the saved state no longer records one as running.
        trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            // All dialog work is posted to the handler, so it runs on the handler's thread
            // whatever thread calls this method.
            handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);

                            String title = "";
                            String metadata = "";
                            String lineSeparator = null;

                            lineSeparator = System.getProperty("line.separator");

                            // Found info adds two line separators and its text after the item
                            // title, and builds the stream metadata: online status, current and
                            // total listeners, peak, maximum and bitrate, one per line.
                            if ((info != null) && (info != StreamInfo.empty())) {
                                title = trackInfoItem.title;
                                if (info.getText().length() > 0) {
                                    title += lineSeparator + lineSeparator;

                                    title += info.getText();
                                }

                                // A non-zero onlineStatus counts as online; 0 counts as offline.
                                metadata += getString(info.onlineStatus != 0 ?
                                                com.valvotia.astrofullalbum.R.string.metadata_status_online :
                                                com.valvotia.astrofullalbum.R.string.metadata_status_offline) + lineSeparator;

                                metadata += getString(com.valvotia.astrofullalbum.R.string.metadata_current_listeners,
                                                info.currentListeners, info.totalListeners) + lineSeparator;

                                metadata += getString(com.valvotia.astrofullalbum.R.string.metadata_peak_listeners,
                                                info.peakListeners) + lineSeparator;

                                metadata += getString(com.valvotia.astrofullalbum.R.string.metadata_max_listeners,
                                                info.maxListeners) + lineSeparator;

                                metadata += getString(com.valvotia.astrofullalbum.R.string.metadata_bitrate,
                                                info.bitrate);
                            }
                            else {
                                title = trackInfoItem.title;
                            }

                            // The results go into the trackInfo fields, which onPrepareDialog
                            // reads when showDialog(2) prepares the dialog.
                            trackInfoTitle = title;
                            trackInfoShoutcast = metadata;
                            // Artist, album and year are blanked, so their sections are hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            trackInfoDescription = trackInfoItem.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // The scroll offset is reset before the dialog shows, so the new text
                            // starts at the top.
                            showDialog(2);

                            isNewHtml(trackInfoItem.url);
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
        trackInfoItem = null;
    }

    // A fresh track-info dialog starts scrolled to the top.
    void prepareDialog() {
        trackInfoScrollY = 0;
    }

    void logTrackInfo() {
        // Writes every trackInfo field to the debug log in one line, separated by slashes.
        Log.d("Audio489875", "Track info: " + trackInfoTitle + " / " + trackInfoArtist + " / " + trackInfoAlbum
                + " / " + trackInfoYear + " / " + trackInfoShoutcast + " / " + trackInfoDescription);
    }

    private static String getEventName() {
        // Lowercases the fixed word and appends "_event", so the result is always "audio_event".
        String s = "Audio";

        s = s.toLowerCase();

        return(s + "_event");
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(com.valvotia.astrofullalbum.R.id.indicator_shuffle);
        if (b != null) {
            // SHUFFLE tints with primaryColor; SEQUENTIAL and any other mode set the shuffle
            // drawable and tint with accentColor.
            int color = accentColor;

            switch (mode) {
                default:
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(com.valvotia.astrofullalbum.R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;
            }

            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(com.valvotia.astrofullalbum.R.id.indicator_repeat);
        if (view != null) {
            // OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one
            // drawable; only OFF and the default case tint with accentColor, the other two with
            // primaryColor.
            int color = accentColor;

            switch (mode) {
                default:
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(com.valvotia.astrofullalbum.R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(com.valvotia.astrofullalbum.R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(com.valvotia.astrofullalbum.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, com.valvotia.astrofullalbum.R.attr.colorPrimary));
                    color = primaryColor;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyThemeColors(int color) {
        // -1 means "take the colour from the toolbar theme"; when that theme resource is not
        // found, primaryColor keeps its current value.
        if (color == -1) {
            int attr = com.valvotia.astrofullalbum.R.attr.toolbar_theme;

            int resource = ThemeUtils.findThemeResource(this, attr);
            if (resource != 0) {
                color = ThemeUtils.colorFromStyle(ThemeUtils.loadThemeStyle(this, resource));

                primaryColor = color;
            }
        }
        else
            primaryColor = color;

        // accentColor equals primaryColor unless the toolbar theme exists, in which case it is the
        // theme style blended with primaryColor.
        accentColor = primaryColor;
        int attr = com.valvotia.astrofullalbum.R.attr.toolbar_theme;

        int resource = ThemeUtils.findThemeResource(this, attr);
        if (resource != 0) {
            accentColor = ThemeUtils.blendColor(ThemeUtils.loadThemeStyle(this, resource), primaryColor);
        }

        // The play, pause, previous and next buttons and the time and title texts get
        // primaryColor; the shuffle and repeat indicators get accentColor.
        ImageView view = (ImageView) findViewById(com.valvotia.astrofullalbum.R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(com.valvotia.astrofullalbum.R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(com.valvotia.astrofullalbum.R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(com.valvotia.astrofullalbum.R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(com.valvotia.astrofullalbum.R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(com.valvotia.astrofullalbum.R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(com.valvotia.astrofullalbum.R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(com.valvotia.astrofullalbum.R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(com.valvotia.astrofullalbum.R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    private void showToast(String s) {
        // Null or empty text shows nothing.
        if ((s != null) && (s.length() > 0)) {
            // The toast is created once and its text replaced on later calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is remembered even when the title view is missing, so it can still be saved in
        // the instance state.
        statusText = title;

        // The title view is looked up lazily; onStop and playTrackAt null it to force a new
        // lookup.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(com.valvotia.astrofullalbum.R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setPlaybackOrder(Playlist.ShuffleMode mode, String toastText) {
        // The local list gets the mode and is reshuffled each time shuffle is chosen.
        Playlist pl = playlist;
        if (pl != null) {
            pl.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                pl.shuffle();
            }
        }

        // The service's list also gets the mode, but is reshuffled only when it does not hold the
        // same items as the local list, or there is no local list.
        Playlist apl = (audioService != null ? audioService.getPlaylist() : null);
        if (apl != null) {
            apl.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isDifferent = (pl != null ? !apl.sameItemsAs(pl) : true);
                if (isDifferent)
                    apl.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // The mode is stored by name in the shared preferences file, which getShuffleMode reads
        // back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The menu items pass null, so they change the mode without a toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service, the local playlist, the icon and the preferences all receive the new mode.
        if (audioService != null) {
            audioService.setRepeat(mode);
        }

        Playlist pl = playlist;
        if (pl != null) {
            pl.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Stored by name; getRepeatMode reads it back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the activity-private file that holds the list
        // index and player state.
        return getSharedPreferences("com.valvotia.astrofullalbum.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The preferences normally decide; the playlist, then the service, then SEQUENTIAL are
        // used only if no preferences object is returned.
        Playlist.ShuffleMode mode = null;

        /*
         * Try shuffle mode saved in prefs.
         */

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Without a stored value the default is SEQUENTIAL; valueOf throws
            // IllegalArgumentException for a stored name that is not a ShuffleMode.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        /*
         * If we didn't get it from prefs, try current playlist.
         */

        if (mode == null) {
            // The local playlist comes first, then the service, then SEQUENTIAL.
            Playlist pl = playlist;
            if (pl != null) {
                mode = pl.shuffleMode;
            } else {
                AudioService svc = audioService;
                if (svc != null) {
                    mode = svc.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return (mode);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, with OFF as the default.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            Playlist pl = playlist;
            if (pl != null) {
                mode = pl.repeatMode;
            } else {
                AudioService svc = audioService;
                if (svc != null) {
                    mode = svc.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return (mode);
    }


    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays.
        // PlaylistManagerReceiver then handles the PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.valvotia.astrofullalbum.Audio489875.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio489875_PlaylistManager.class);
        if (intent != null) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

            // A list with the global key, load mode, saved modes and id, but no items, becomes the
            // manager's current playlist before the EXPAND action starts.
            builder.globalPlaylistKey = "Audio489875/playlist_923712_495624_489875";
            builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.playlistId = getClass().getName();
            Audio489875_PlaylistManager.setCurrentPlaylist(builder.build());

            // The manager receives resource ids, not the arrays themselves.
            intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID", com.valvotia.astrofullalbum.R.array.Audio489875_track_files);
            intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID", com.valvotia.astrofullalbum.R.array.Audio489875_track_titles);
            intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.valvotia.astrofullalbum.R.array.Audio489875_track_descriptions);
            intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.valvotia.astrofullalbum.R.array.Audio489875_track_types);
            intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME", "Audio489875_playlist.json");
            // Saving after expanding is requested here, which is why the EXPANDED handler does not
            // save again.
            intent.putExtra("com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // Shows the refresh progress, or flags it for when the menu exists.
            updateRefreshIcon();
        }
    }

    private void refreshPlaylistView() {
        // Without the recycler view there is nothing to show, and autoplay is not attempted
        // either.
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, com.valvotia.astrofullalbum.R.layout.audio_list_row_audio489875);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the row stored by savePlaybackState, or to row 0 when none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex" , 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Autoplay needs both a playlist and a bound service; otherwise the request waits for
        // onServiceConnected.
        if ((playlist != null) &&
                (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist =
                        playlist.matches(audioService.getPlaylist());

                // A track is played only when isStopped() is true or the service is paused on
                // another playlist, so a track paused on this list is not restarted. autoPlayTrack
                // is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            if (autoPlayPending) {
                // The pending first-track autoplay follows the same stopped-or-paused-elsewhere
                // rule, starting at track 0.
                boolean isThisPlaylist =
                        playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
                    playTrackAt(0);
            }
            else
                return;

            // Cleared after an autoplay attempt, whether or not a track started.
            autoPlayPending = false;
        }
    }

    private boolean isNewHtml(String html) {
        // False for a null URL or one equal to lastBadHtml; this decides whether a stream lookup
        // runs.
        return ((html != null) &&
                !html.equals(lastBadHtml));
    }

    private void setCurrentTime(String time) {
        // Looked up lazily; a missing view makes the call a no-op.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(com.valvotia.astrofullalbum.R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        // Same lazy lookup as setCurrentTime, for the total time label.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(com.valvotia.astrofullalbum.R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }


    private void refreshControls() {
        // The seek bar is looked up on every call, since onStop nulls it.
        seekBar = (SeekBar) findViewById(com.valvotia.astrofullalbum.R.id.seekbar);
        if (seekBar != null) {
            // The controls work only while the service plays this playlist; otherwise they are
            // disabled and reset below.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                boolean hasTrack = audioService.hasTrack();

                if (hasTrack) {
                    // The bar's maximum is the track duration, so positions map directly onto
                    // progress.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the status only when the title view is not
                    // cached yet, no status exists, or the status is the no_track text; an error
                    // message shown there otherwise stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(com.valvotia.astrofullalbum.R.string.no_track))) {
                        String title = audioService.getTitle();
                        setTrackTitle(title);
                    }

                    // A -1 position or duration shows 0:00.
                    String time = "0:00";
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(time);

                    time = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormat.format(duration);
                    }

                    setTotalTime(time);

                    // Starts the once-per-second position updates while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
                else
                    seekBar.setProgress(0);

                // A new listener is set on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service still plays this list;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Without the service playing this list, everything resets to 0:00, no_track,
                // stopped buttons and a steady time label.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.valvotia.astrofullalbum.R.string.no_track));

                resetTimeDisplay();

                // The list is redrawn so no row stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }



    private void startSetSound(int type, int trackIndex) {
        // The write-external-storage permission is checked before any sound is set.
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // The request is stored before any dialog, so the permission callbacks know which track
        // and type to set.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Without the permission, a rationale dialog or a direct request starts, and
        // onRequestPermissionsResult finishes the job with the stored values.
        int check = ContextCompat.checkSelfPermission(this, perm);
        if (check != PackageManager.PERMISSION_GRANTED) {
            // Android reports whether a rationale should be shown; if so, the user confirms before
            // the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                showConfirmDialog(getString(com.valvotia.astrofullalbum.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                                        // The sound type doubles as the request code, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio489875.this, new String[] { perm },
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: the permission is requested directly, with the type as
                // request code.
                ActivityCompat.requestPermissions(Audio489875.this, new String[]{perm},
                        type);
            }
            return;
        }

        // With the permission already granted, the sound is set right away: 1 ringtone, 2
        // notification, 3 alarm; other types do nothing.
        switch (type) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The request is done, so the pending values are cleared.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int type, int trackIndex) {
        // Stored so onActivityResult can resume after the settings screen returns.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(com.valvotia.astrofullalbum.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where this package can be allowed to
                                // change system settings; the result returns with request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valvotia.astrofullalbum"));
                                // The pending values stay set on this path; only negative, other
                                // buttons or cancel clear them.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, told apart by the which argument; the cancel listener
     * handles back or outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).
                setMessage(message).
                setPositiveButton(android.R.string.ok, buttonListener).
                setNegativeButton(android.R.string.cancel, buttonListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name string.
        int id;

        switch (type) {
            // Any type other than the three RingtoneManager types throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                id = com.valvotia.astrofullalbum.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = com.valvotia.astrofullalbum.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = com.valvotia.astrofullalbum.R.string.alarm_sound;
                break;
        }

        return (getString(id));
    }

    private void setTrackAsSound(int index, int type) {
        // External storage must be mounted; otherwise a toast names the sound type and nothing
        // else happens.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast toast = Toast.makeText(this,
                getString(com.valvotia.astrofullalbum.R.string.unable_to_set_no_external_storage,
                          getSoundTypeName(type)),
                Toast.LENGTH_LONG);
            toast.show();

            return;
        }

        if (playlist != null) {
            AudioItem i = null;
            // An invalid index leaves the item null, which leads to the could-not-get-item toast.
            if (playlist.isValidIndex(index))
                i = playlist.getItem(index);

            if (i != null) {
                boolean canSet = true;
                // Live streams cannot become a sound.
                if (i.source.isStream()) {
                    Toast toast = Toast.makeText(this,
                        getString(com.valvotia.astrofullalbum.R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)),
                        Toast.LENGTH_LONG);
                    toast.show();

                    canSet = false;
                }
                else
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    // A ringtone also needs telephony; notification and alarm sounds do not.
                    Toast toast = Toast.makeText(this,
                        com.valvotia.astrofullalbum.R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG);
                    toast.show();

                    canSet = false;
                }

                if (canSet) {
                    // SetRingtoneService receives the item, the playlist folder and the type; its
                    // result broadcasts come back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.AUDIO_ITEM", i);
                    intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.valvotia.astrofullalbum.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            }
            else {
                Toast toast = Toast.makeText(this, com.valvotia.astrofullalbum.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(this, com.valvotia.astrofullalbum.R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Background pass that brings the cache service's per-URL records in line with the playlist
     * and the player, then redraws the list if anything changed. doInBackground reads activity
     * directly, so that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio489875 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // The work needs both a playlist and a bound cache service; otherwise nothing changes
            // and false is returned.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheOnWifi = CacheSettings.cacheOnWifiOnly();
                boolean autoCache = CacheSettings.autoCacheEnabled();
                CacheItem.CacheState state;

                // With a bound player, the current track also gets its playing, streaming or
                // paused status; without one only the pin pass below runs.
                if (activity.audioService != null) {
                    boolean isThisPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    // When the player is on another list, a placeholder item is compared instead,
                    // so no row in this list counts as current.
                    if (isThisPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.none();

                    // The loop checks isCancelled on every step, so a cancel from onStop ends it
                    // early.
                    int n = activity.playlist.size();
                    for (int i = 0;
                         (i < n) && (!isCancelled());
                         ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null)
                            continue;

                        String url = ai.url;

                        // isCurrent is true only for the player's current track on this list.
                        boolean isCurrent = ai.isSameTrack(currentItem);

                        // Only URLs the cache tracks are updated here.
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem item = activity.cacheService.getItem(url);

                            // Pinned items stay pinned only when wifi-only caching is on and the
                            // file exists. Downloaded unpinned items are pinned under the same
                            // condition, or else their status goes back to NONE.
                            if (item.pinned) {
                                if (!(cacheOnWifi && activity.hasCachedFile(item.fileName))) {
                                    activity.cacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Example: wifi-only on and the file present pins the item;
                                // wifi-only off sets its status to NONE. Both count as a change.
                                if (cacheOnWifi && activity.hasCachedFile(item.fileName)) {
                                    activity.cacheService.setPinned(url, true);
                                }
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }


                            // Uses the item record read before the updates above.
                            state = item.state;
                            // Queued items are downloaded when auto-caching is on and they are
                            // cacheable non-streams. Playing or streaming items that are not the
                            // player's current track on this list are set to STOPPED.
                            if (autoCache && (state == CacheItem.CacheState.QUEUED)) {
                                if (ai.isCacheable() && !ai.source.isStream()) {
                                    activity.cacheService.download(ai.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isThisPlaylist || !isCurrent)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while playing, PAUSED while
                        // paused, and no update when stopped.
                        if (isThisPlaylist && isCurrent) {
                            CacheItem.CacheState s;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    s = CacheItem.CacheState.STREAMING;
                                else
                                    s = CacheItem.CacheState.PLAYING;
                            }
                            else {
                                // A stopped player skips the status update for the current track.
                                if (!activity.audioService.isPaused())
                                    continue;
                                s = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setStatus(url, s);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a player only the pin pass runs, with the same rule as above.
                    int n = activity.playlist.size();
                    for (int i = 0;
                         (i < n) && (!isCancelled());
                         ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null)
                            continue;

                        String url = ai.url;

                        if (activity.cacheService.isTracked(url)) {
                            CacheItem item = activity.cacheService.getItem(url);

                            // Example: pinned and file present with wifi-only on is skipped;
                            // otherwise it is unpinned and counted as a change.
                            if (item.pinned) {
                                if (cacheOnWifi && activity.hasCachedFile(item.fileName))
                                    continue;

                                activity.cacheService.setPinned(url, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheOnWifi && activity.hasCachedFile(item.fileName)) {
                                    activity.cacheService.setPinned(url, true);
                                }
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            else
            if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is boxed for onPostExecute, which redraws only on true.
            return(new Boolean(changed));
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // No redraw after a cancel or when nothing changed.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Makes index the current track, then starts the service's play action for it when the adapter
     * has an item there.
     */
    private void playTrackAt(final int index) {
        int track = index;

        // The local current index moves even when no service is bound.
        if (playlist != null)
            playlist.setCurrentIndex(track);

        // The item comes from the adapter, so index must be a position the adapter holds; with no
        // item nothing plays.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem ai = (adapter != null ? adapter.getItem(index) : null);

        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setForceRestart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valvotia.astrofullalbum.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces setTrackTitle to look up the title view again.
                trackTitleView = null;

                // Not bound yet: the play intent is also used to bind, and onServiceConnected
                // refreshes the controls. Bound: the controls refresh now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Completes the bind started in onStart or playTrackAt: stores the service, refreshes the
     * controls, lines up the playlists and plays any pending autoplay track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service, read through binder.service.get().
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            refreshControls();

            // A service paused on this playlist makes the current time blink.
            if ((audioService != null) &&
                    isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null)
                    blinker.start();

            }

            if ((playlist != null) && (audioService != null)) {
                Playlist pl = audioService.getPlaylist();
                // A service with no or an empty playlist takes the local one.
                if ((pl == null) || (pl.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setForceRestart(false);
                }
                else
                if (playlist.matches(pl)) {
                    // A matching service list replaces the local object, so both sides share one
                    // playlist and the adapter shows it.
                    playlist = pl;

                    audioService.playerType = 0;
                    audioService.setForceRestart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(pl);
                }

                // An intent autoplay track wins over the pending first-track autoplay; both flags
                // are cleared once a track is started.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;

                    autoPlayPending = false;
                }
                else
                if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from the saved modes now that the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service: on connect it stores the service, selects one cache
     * data file and prefetches another.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // The shared cache file is selected first, then this album's cache file is prefetched.
            cacheService.select("audio_cache.dat");

            cacheService.prefetch("Audio489875_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and cacheSession; cacheService keeps its last reference.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Applies player broadcasts to the controls, but only while the service plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely.
            boolean update = isPlayingThisPlaylist();
            if (!update) {
                return;
            }
            if ("com.valvotia.astrofullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valvotia.astrofullalbum.extra.STATE");
                int type = intent.getIntExtra("com.valvotia.astrofullalbum.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name in the extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the service's title and the pause button, stops the blinking
                    // and resets position to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());

                        updatePlayPauseButtons(true);
                        resetTimeDisplay();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;

                    // Playing rebuilds the controls from the service, which also restarts the
                    // position updates.
                    case Playing:
                        refreshControls();

                        updatePlayPauseButtons(true);
                        resetTimeDisplay();

                        break;

                    // Paused shows the play button and starts the blinking current time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;

                    // Stopped resets bar and time, stops the blinking and blanks the title, unless
                    // it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(com.valvotia.astrofullalbum.R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetTimeDisplay();

                        if ((statusText != null) && !statusText.equals(getString(com.valvotia.astrofullalbum.R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change, so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.valvotia.astrofullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions move the bar and time label only while the seek bar is cached.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.valvotia.astrofullalbum.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            }
            else
            if ("com.valvotia.astrofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.valvotia.astrofullalbum.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the player is stopped and the status shows
                // a track, the title is blanked instead of taking the new text.
                if ((title == null) || (title.length() == 0))
                    title = getString(com.valvotia.astrofullalbum.R.string.no_track);
                else
                if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(com.valvotia.astrofullalbum.R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            }
            else
            if ("com.valvotia.astrofullalbum.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else
            if ("com.valvotia.astrofullalbum.broadcast.ERROR".equals(action)) {
                // A player error message replaces the track title; a null message leaves it.
                String s = intent.getStringExtra("com.valvotia.astrofullalbum.extra.ERROR_MESSAGE");

                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Stops the blinking of the current time and leaves it visible.
    private void resetTimeDisplay() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The runnable flips the current time between visible and invisible on each run and does
     * nothing while the view is not looked up yet.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each run, so runs alternate between showing and hiding.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The passed flag counts only while the service plays this playlist, so another list's
     * playback shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(com.valvotia.astrofullalbum.R.id.play);

        // Exactly one of play and pause is visible: pause while playing, play otherwise.
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE); // Hide/Show
            else
                playButton.setVisibility(View.VISIBLE); // Hide/Show
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(com.valvotia.astrofullalbum.R.id.pause);

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE); // Hide/Show
            else
                pauseButton.setVisibility(View.GONE); // Hide/Show
        }
    }

}
