/*
 * Runs every test once for each album activity, named by its simple class name, under Robolectric.
 * Each test builds the album screen and drives it through clicks, options items and context menu
 * items. It then calls runner.run() before the assertions read the screen, the AudioService,
 * shared preferences or the saved playlist file. Tests that need remote media start a local
 * StreamServer and save a two-track playlist first, so the screen opens on it; tearDown stops that
 * server.
 */
package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvotia.astrofullalbum.stub.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Each job of an album screen, through the screen as the app joins it; every album runs them all. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    /**
     * Package prefix for album class names and preference file names.
     */
    private static final String APP = "com.valvotia.astrofullalbum.";

    /**
     * The {0} pattern names each run after its album string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> albums() {
        // Each entry is a simple class name that open() resolves with APP; adding an album here
        // runs every test on it.
        return Arrays.asList(new Object[][] { { "Audio489875" }, { "Audio489887" }, { "Audio489892" }, { "Audio489894" }, { "Audio489896" }, { "Audio489897" }, { "Audio489898" } });
    }

    private final String album;
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh runner and
     * AudioService handle.
     */
    private final ServiceRunner runner = new ServiceRunner();
    private final AudioService player = runner.service(AudioService.class);
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * Set only by openWithStreamAndRemoteTracks and null otherwise, which tearDown checks.
     */
    private StreamServer server;

    public AlbumScreenTest(String album) {
        this.album = album;
    }

    @Before
    public void setUp() {
        // Every media source reports a 60000 ms duration and no preparation delay, so playback and
        // seeking work without real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume before the runner runs.
        controller = Robolectric.buildActivity(Class.forName(APP + album).asSubclass(Activity.class)).setup();
        screen = controller.get();
        runner.run();
    }

    /** Opens the screen on a saved playlist of a live stream and a remote file, both from the stub server. */
    private void openWithStreamAndRemoteTracks() throws Exception {
        // Every album serves the first album's asset folder, which holds track1.wav.
        server = new StreamServer(0, new File("src/main/assets/Audio489875"));
        server.start();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(APP + album, "Live");
        // The four arrays run in parallel: URLs, titles, descriptions and a type string for each
        // track.
        builder.addTracks(new String[] { server.url("/stream"), server.url("/files/track1.wav") },
                new String[] { "Live", "Remote" }, new String[] { "On air", "A file" }, new String[] { "stream", "url" });
        Playlist saved = builder.build();
        // Only the remote track gets an artist and year, which the share test expects in
        // parentheses.
        saved.getItem(1).artist = "Band";
        saved.getItem(1).year = "1999";
        // Saved before open, under the same file name the screen itself writes, so the screen
        // opens on these two tracks.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), album + "_playlist.json");
        open();
    }

    private String[] array(String name) {
        // Looks up names such as Audio489875_track_titles; a missing array makes getStringArray
        // throw.
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(album + "_" + name, "array", screen.getPackageName()));
    }

    private RecyclerView list() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt
        // would return null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runner.run();
    }

    private void menu(int id) {
        // Delivers the item to the activity's options handler as if it were chosen from the menu.
        shadowOf(screen).clickMenuItem(id);
        runner.run();
    }

    private void contextMenu(int group, int position) {
        // The item id carries the track position and the group id picks the action: the tests use
        // 1 for ringtone, 2 for notification, 3 for alarm, 4 for share and 6 for track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        runner.run();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms give other threads about
        // five seconds before the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A saved playlist of one remote file for the album. */
    static Playlist oneFile(Class<? extends Activity> album, String url) {
        // Keyed by the album's full class name, as in the instance helper's builder, with one
        // track of type url.
        return new Playlist.PlaylistBuilder(album.getName(), "Remote").addTracks(new String[] { url },
                new String[] { "Remote" }, new String[] { "A file" }, new String[] { "url" }).build();
    }

    /** Opens the album on the saved playlist, asks for its first track's info and returns the dialog. */
    static Dialog trackInfoOf(Class<? extends Activity> album, Playlist saved) throws Exception {
        // Saved under the simple class name, which matches album + "_playlist.json" elsewhere;
        // this static helper needs its own runner.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), album.getSimpleName() + "_playlist.json");
        ServiceRunner runner = new ServiceRunner();
        Activity screen = Robolectric.buildActivity(album).setup().get();
        runner.run();
        RoboMenuItem item = new RoboMenuItem(0);
        // Group 6 with item 0 asks for the first track's info.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        runner.run();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private String sharedText() {
        // Consumes the next started activity, so calls must follow the order in which the shares
        // were made.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track-info dialog, once it shows. */
    private Dialog trackInfo() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Hidden views read as null, which lets tests assert that a field is absent.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void opensWithItsExpandedTracksAndSavesThem() throws Exception {
        open();
        RecyclerView recycler = list();
        // The album's playlist expands to three tracks; the third shows its file name, track3.wav,
        // as its title.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals(array("track_titles")[0], ((TextView) recycler.getChildAt(0).findViewById(R.id.title_text)).getText());
        assertEquals("track3.wav", ((TextView) recycler.getChildAt(2).findViewById(R.id.title_text)).getText());
        // Opening the screen alone writes the expanded playlist.
        assertTrue(new File(screen.getFilesDir(), album + "_playlist.json").exists());
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        open();
        // Tapping row 1 plays the second track and swaps the play button for pause.
        list().getChildAt(1).performClick();
        runner.run();
        assertTrue(player.isPlaying());
        assertEquals(array("track_titles")[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndStop() throws Exception {
        open();
        click(R.id.play);
        assertEquals(array("track_titles")[0], player.getTitle());
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(array("track_titles")[1], player.getTitle());
        click(R.id.prev);
        // Previous returns to the first track; its title is read from the screen rather than from
        // the player.
        assertEquals(array("track_titles")[0], text(R.id.track_title));
        click(R.id.stop);
        assertTrue(player.isStopped());
        // Stop clears the title to an empty string.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void seekingMovesThePlayer() throws Exception {
        open();
        click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Progress is in ms: 61000 / 2 = 30500 seeks the player to 30500, and TimeFormat shows
        // 30500 / 1000 = 30 s as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000 / 2, true);
        runner.run();
        assertEquals(30500, player.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() throws Exception {
        open();
        // The first click turns shuffle on and stores SHUFFLE under PLAYLIST_MODE in the
        // AudioActivity preferences.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", screen.getSharedPreferences(APP + "AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", screen.getSharedPreferences(APP + "AudioActivity", 0).getString("PLAYLIST_MODE", ""));

        // Three clicks of the repeat button cycle through ONE_TRACK, ALL_TRACKS and OFF; the menu
        // item then sets ALL_TRACKS directly and persists it.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(APP + "AudioActivity", 0).getString("REPEAT_MODE", ""));
    }

    @Test
    public void sharingATrackFromTheMenuAndTheContextMenu() throws Exception {
        openWithStreamAndRemoteTracks();
        // Sharing track 1 from the context menu puts the artist and year in parentheses after the
        // title, then the URL, all inside the listening_to text.
        contextMenu(4, 1);
        assertEquals(screen.getString(R.string.listening_to, "Remote (Band, 1999) " + server.url("/files/track1.wav")),
                sharedText());
        contextMenu(4, 0);
        // Track 0 has no artist or year, so only its title and URL appear.
        assertEquals(screen.getString(R.string.listening_to, "Live " + server.url("/stream")), sharedText());
        click(R.id.play);
        // Sharing from the options menu appends the URL outside the listening_to text, unlike the
        // context menu.
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Live") + " " + server.url("/stream"), sharedText());
    }

    @Test
    public void trackInfoShowsAnAssetsTitleAndDescription() throws Exception {
        open();
        contextMenu(6, 0);
        Dialog dialog = trackInfo();
        assertEquals(array("track_titles")[0], dialogText(dialog, R.id.title_text));
        assertEquals(array("track_descriptions")[0], dialogText(dialog, R.id.description_text));
        // The artist view is hidden for this asset track.
        assertEquals(null, dialogText(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoLookupRestoredWhileThePlaylistLoadsEnds() throws Exception {
        open();
        // Starts the info lookup, then saves state and destroys the screen while the lookup may
        // still be running.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // Marks the playlist manager as still loading, stored by enum name, before the new screen
        // reads it.
        screen.getSharedPreferences(APP + album + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        screen = Robolectric.buildActivity(screen.getClass()).setup(state).get();
        // The framework shows the saved progress dialog again; Robolectric leaves that to the test.
        screen.showDialog(3);
        runner.run();
        // The re-shown dialog 3 must be gone once the runner has run.
        assertEquals(null, shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoShowsAStreamsStatus() throws Exception {
        openWithStreamAndRemoteTracks();
        // The stub's song title must reach the dialog through the status page.
        server.setSongTitle("Night Song");
        contextMenu(6, 0);
        Dialog dialog = trackInfo();
        assertTrue(dialogText(dialog, R.id.title_text).endsWith("Night Song"));
        // The status line begins with the online text.
        assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void remoteTrackPlays() throws Exception {
        openWithStreamAndRemoteTracks();
        list().getChildAt(1).performClick();
        runner.run();
        assertTrue(player.isPlaying());
        // The player holds the stub server's URL unchanged.
        assertEquals(server.url("/files/track1.wav"), player.getCurrentItem().url);
    }

    @Test
    public void setAsNotificationSoundOnceStorageIsAllowed() throws Exception {
        // A stub MediaStore provider exposes its rows so the test can count them.
        SetRingtoneServiceTest.MediaProvider media = Robolectric.setupContentProvider(
                SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        // SetRingtoneService copies into public external storage, which must report mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        contextMenu(2, 1);
        // Choosing the notification sound first asks for storage permission with request code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test delivers the grant result to the screen itself.
        screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        runner.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        // Only one row remains because the service deletes any earlier row for the same path
        // before inserting.
        assertEquals(1, media.rows.size());
    }

    private void writeSettings(int mode) {
        // Sets this app's WRITE_SETTINGS app-op to the given mode.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAfterWriteSettingsIsGranted() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted but settings writes refused, choosing ringtone shows a dialog
        // before anything is set.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the button click run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowing the op before returning the result lets the screen go on to set the ringtone.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        runner.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aStreamIsRefusedAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openWithStreamAndRemoteTracks();
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(3, 0);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // No service is started for a live stream.
        assertFalse(shadowOf(screen.getApplication()).getNextStartedService() != null);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        open();
        File saved = new File(screen.getFilesDir(), album + "_playlist.json");
        // Deleting the saved file proves that refresh writes it again rather than relying on the
        // old one.
        assertTrue(saved.delete());
        menu(R.id.refresh);
        assertTrue(saved.exists());
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void withoutAPlaylistNextSaysSo() throws Exception {
        // Builds the screen without running the runner, so Next is pressed before any playlist is
        // available.
        screen = Robolectric.buildActivity(Class.forName(APP + album).asSubclass(Activity.class)).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheLauncherWhichOpensTheAlbum() throws Exception {
        open();
        menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());

        Activity launcher = Robolectric.buildActivity(MainActivity.class, up).setup().get();
        ListView albums = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The album's index in MainActivity.ALBUMS is also its row in the launcher list.
        int position = Arrays.asList(MainActivity.ALBUMS).indexOf(screen.getClass());
        assertEquals(screen.getTitle(), albums.getItemAtPosition(position));
        // Clicking that row must start this album's activity.
        albums.performItemClick(null, position, position);
        assertEquals(screen.getClass().getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void currentTimeBlinksOnlyWhilePaused() throws Exception {
        open();
        click(R.id.play);
        View time = screen.findViewById(R.id.time_current);
        // While playing, the current time stays visible after 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // VISIBLE is 0 and INVISIBLE is 4, so a sum of 4 means exactly one sample was hidden: the
        // view toggled within the 500 ms gap.
        assertEquals(View.VISIBLE + View.INVISIBLE, first + time.getVisibility());

        // After destroy the blinking stops, so the visibility holds for another 500 ms.
        controller.pause().stop().destroy();
        int last = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(last, time.getVisibility());
    }
}
