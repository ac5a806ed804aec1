/*
 * Runs playback as a started and bound service. onStartCommand maps each action to play, pause,
 * stop or a step through the Playlist. A PLAY for a playlist other than the held one first asks
 * that list's manager to load it, then waits for the manager's PLAYLIST_LOADED broadcast. A track
 * goes from Stopped to Preparing in playCurrent, to Playing in onPrepared, and back to Stopped on
 * stop or error. setState mirrors each step into the playlist and a STATE_CHANGED broadcast.
 * Playlist managers reach the running instance through static calls.
 */
package com.valvotia.astrofullalbum;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is given with one MediaPlayer. Screens bind to it and drive it with the
 * intents START, PLAY, PAUSE, STOP, PREV and NEXT; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared, and the position and duration are known
     * only in Playing and Paused.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.valvotia.astrofullalbum.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hand-over calls. */
    private static volatile AudioService running;
    /** A list loaded by a playlist manager, waiting for its PLAYLIST_LOADED broadcast. */
    private static volatile Playlist loadedPlaylist;

    /** The player type of the last hand-over; the same value as the PLAYER_TYPE extra. */
    public int playerType;

    /**
     * A main-thread handler, through which handOver posts the swap so that the playlist field
     * changes on the thread that runs the service callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean forceRestart;
    /** The playlist id and track that a PLAY waits for while the playlist manager loads it. */
    private String awaitedPlaylistId;
    /**
     * -1 means no track was given, and play treats it as the current track or the first one.
     */
    private int awaitedTrack = -1;
    private BroadcastReceiver loadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy, while handOver reads it from other threads.
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        // The load receiver is unregistered so that LocalBroadcastManager keeps no reference to
        // this service after it ends.
        if (loadReceiver != null)
            broadcaster.unregisterReceiver(loadReceiver);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action does nothing. START_NOT_STICKY is returned for every action, so
        // the system does not recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        if (action.equals(getPlayAction())) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A PLAY that names a playlist other than the held one waits for that playlist. A PLAY
            // without an id, or with the held id, plays from the held list. Example: holding list
            // "a", a PLAY with id "b" and index 3 loads "b" and plays track 3 once it arrives.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                awaitPlaylist(intent, playlistId, index);
            else
                play(index);
        } else if (action.equals(getPauseAction())) {
            // Pausing is ignored unless the service is playing, so the player is non-null and
            // started when pause is called.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPrevAction())) {
            if (playlist != null && playlist.previous())
                playCurrent();
        } else if (action.equals(getNextAction())) {
            // MANUAL marks a step the user asked for, while onCompletion passes AUTOMATIC.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                playCurrent();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public void setPlaylist(Playlist list) {
        // Replaces the list without touching the current player, and the next PLAY uses the new
        // list.
        playlist = list;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether a PLAY for the track that is already current starts it again. */
    public void setForceRestart(boolean force) {
        forceRestart = force;
    }

    public void setRepeat(Playlist.RepeatMode mode) {
        // Ignored while there is no playlist. The mode lives on the playlist, so a new list brings
        // its own mode.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while the service is idle: stopped, and free to start a track. */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Only a stream that is playing counts; a paused stream does not.
        return isPlaying() && currentItem != null && currentItem.source.isStream();
    }

    /** Position in ms, -1 when unknown. */
    public int getPosition() {
        // Outside Playing and Paused the player may be null or not yet prepared, so -1 is returned
        // instead of asking it.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int positionMs) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(positionMs);
            // POSITION_CHANGED carries the requested position and is sent at once, not when the
            // seek completes.
            broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", positionMs));
        }
    }

    /** A playlist manager has loaded a list: a running service takes it when it holds a matching one. */
    static void onPlaylistLoaded(Playlist loaded) {
        // Stored first so that the PLAYLIST_LOADED receiver in awaitPlaylist can take the list
        // from it when the broadcast arrives.
        loadedPlaylist = loaded;
        handOver(loaded);
    }

    /** A playlist manager has expanded a list. */
    static void onPlaylistExpanded(Playlist list) {
        handOver(list);
    }

    private static void handOver(final Playlist list) {
        // Read once into a local because onDestroy can set running to null at any time.
        final AudioService service = running;
        if (service == null || list == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                Playlist current = service.playlist;
                // The list is swapped only for a different, matching, non-empty list, and the
                // current track keeps its place. Example: a track at index 2 of the old list and
                // at index 5 of the new one sets the new list's current index to 5.
                if (current != null && current != list && current.matches(list) && list.size() > 0) {
                    int index = service.currentItem != null ? list.indexOf(service.currentItem) : -1;
                    // When the track is not in the new list, the new list keeps its own current
                    // index.
                    if (index != -1)
                        list.setCurrentIndex(index);
                    service.playlist = list;
                }
            }
        });
    }

    /** Starts the manager's load of the playlist and plays the track once it is loaded. */
    private void awaitPlaylist(Intent intent, String playlistId, int index) {
        awaitedPlaylistId = playlistId;
        awaitedTrack = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
            sendNowPlaying(title);
        // One receiver is made once and re-registered for each wait. A second PLAY replaces the
        // first wait's playlist id and filter.
        if (loadReceiver == null) {
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    Playlist list = loadedPlaylist;
                    // Broadcasts for other lists are ignored. A match clears the wait, so a later
                    // broadcast for the same list does not restart playback.
                    if (list != null && list.id != null && list.id.equals(awaitedPlaylistId)) {
                        awaitedPlaylistId = null;
                        playlist = list;
                        play(awaitedTrack);
                    }
                }
            };
        }
        // Unregistered before registering again, so that a repeated wait is not left listening for
        // an earlier manager's action.
        broadcaster.unregisterReceiver(loadReceiver);
        // The action is the manager's prefix from the intent plus broadcast.PLAYLIST_LOADED, so
        // only that manager's broadcasts reach the receiver.
        IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(loadReceiver, filter);
        // The manager's load is started through this PendingIntent. Without one nothing is sent,
        // and the wait lasts until a matching broadcast arrives.
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (load != null)
                load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is reported as an ERROR broadcast, and the wait stays
            // registered.
            sendError(e.toString());
        }
    }

    /** Plays the track at index, or resumes or keeps playing the current track. */
    private void play(int index) {
        if (playlist == null)
            return;
        // An invalid index such as -1 falls back to the current index when that is valid, and
        // otherwise to 0. Example: index -1 with a current index of 4 plays track 4; with no valid
        // current index it plays track 0.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        AudioItem item = playlist.getItem(index);
        // Without forceRestart, a PLAY for the track already loaded resumes it when paused and
        // otherwise leaves it alone, even while Preparing. After a stop, the track starts anew.
        if (!forceRestart && item != null && AudioItem.sameTrack(item, currentItem) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        // The old player is released before a new one is made, so only one MediaPlayer exists at a
        // time.
        releasePlayer();
        currentItem = playlist.getCurrent();
        // If the playlist gives no current item, playback stops.
        if (currentItem == null) {
            stop();
            return;
        }
        // TRACK_CHANGED goes out before preparation, so screens update even when the source then
        // fails.
        broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        sendNowPlaying(getTitle());
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset URLs are relative to the playlist's folder when it has one. Example: the
                // folder music and the url a.mp3 give music/a.mp3.
                String path = folder != null && !folder.equals("") ? folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            setState(PlaybackState.Preparing);
            // prepareAsync returns at once; later, onPrepared starts playback or onError stops it.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Both I/O failures and runtime errors from setDataSource end playback and are
            // reported as ERROR broadcasts with the exception text.
            stop();
            sendError(e.toString());
        }
    }

    private void stop() {
        releasePlayer();
        // Leaves the foreground and removes the notification that onPrepared started.
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The service enters the foreground only once a track actually plays, with the track's
        // title in the notification.
        mp.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance gives no next track, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC))
            playCurrent();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        sendError(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist's copy of the state is what AudioListAdapter reads to mark the playing row.
        if (playlist != null)
            playlist.playerState = newState;
        broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendNowPlaying(String text) {
        broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void sendError(String message) {
        broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private android.app.Notification buildNotification() {
        // Channels exist only from Android 8.0 (O). Creating the same channel again is allowed, so
        // this runs each time a notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setOngoing(true)
                .build();
    }
}
