/*
 * Drives AudioCacheService through download, cancel, delete, prefetch and save/load against a
 * local StreamServer that serves files from a temporary folder. Local broadcasts tell the tests
 * when each step has finished. setUp writes the test files, starts the server, registers one
 * receiver for all the service's broadcast actions and binds the first service. tearDown stops the
 * server, unregisters the receiver and destroys every service created. Work the cache service
 * hands to other services is delivered by until, which also runs the main looper, so every wait on
 * a broadcast or a state goes through it.
 */
package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valvotia.astrofullalbum.stub.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, broadcast and extra name the service uses.
     */
    private static final String P = "com.valvotia.astrofullalbum.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private StreamServer server;
    private AudioCacheService service;
    /** The service's broadcasts by action name (DOWNLOADED, ERROR, ...), the last of each. */
    private final Map<String, Intent> broadcasts = new HashMap<>();
    /**
     * Services the cache service starts, created once per class name and reused for later intents.
     */
    private final Map<String, Service> helpers = new HashMap<>();
    /**
     * Every controller that bind creates, kept so tearDown can destroy them all.
     */
    private final List<ServiceController<AudioCacheService>> created = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix so tests look a broadcast up by its short name, such as
            // "DOWNLOADED"; a later broadcast of the same action replaces the earlier one.
            broadcasts.put(intent.getAction().substring((P + "AudioCache.broadcast.").length()), intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // 20000 zero bytes give a known size to compare with the cached copy.
        Files.write(folder.newFile("a.wav").toPath(), new byte[20000]);
        Files.write(folder.newFile("stream.wav").toPath(), new byte[1000]);
        // This file is served as HTML, which a download must reject.
        Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes());
        server = new StreamServer(0, folder.getRoot());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = bind();
    }

    /** LocalBroadcastManager outlives a test: its receivers must go. */
    @After
    public void tearDown() {
        server.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : created) {
            controller.destroy();
        }
    }

    /** Creates a cache service and returns it as a bound client gets it. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        created.add(controller);
        // A bound client reaches the service through the binder's service field, so the test takes
        // the same route.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).service.get();
    }

    /** Delivers the services that were started and runs the main looper until done holds. */
    private void until(BooleanSupplier done) throws Exception {
        // At most 1000 rounds of about 10 ms each, roughly ten seconds, before the test fails with
        // "timed out".
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            // Robolectric only records startService calls, so each recorded intent is handed here
            // to an instance of the named class; the start id counts the rounds.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (!helpers.containsKey(name)) {
                    helpers.put(name, Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class)).create().get());
                }
                helpers.get(name).onStartCommand(next, 0, i + 1);
            }
            // LocalBroadcastManager delivers through a main-looper handler, so broadcasts reach
            // the receiver only when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives work off the main thread time to advance between rounds.
            Thread.sleep(10);
        }
    }

    private void download(String url) {
        // Goes through onStartCommand with the DOWNLOAD action and the FROM_URI extra, as an
        // outside start would.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
    }

    private void assertNoNotification() {
        // The service must have left the foreground, and no notification may remain posted.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void downloadEndsInTheCacheAndASecondFindsItThere() throws Exception {
        String url = server.url("/files/a.wav");
        download(url);
        until(() -> broadcasts.containsKey("DOWNLOADED"));
        // The cached file holds all 20000 bytes written in setUp.
        assertEquals(20000, new File(service.getCachePath(url)).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertNoNotification();

        // A second request for the same URL must report ALREADY_IN_CACHE instead of downloading
        // again.
        download(url);
        until(() -> broadcasts.containsKey("ALREADY_IN_CACHE"));
        assertNoNotification();
    }

    @Test
    public void anHtmlAnswerIsAnError() throws Exception {
        String url = server.url("/files/page.html");
        download(url);
        until(() -> broadcasts.containsKey("ERROR"));
        // The error message names the rejected content type.
        assertTrue(broadcasts.get("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        // No partial file may stay in the cache after the error.
        assertFalse(new File(service.getCachePath(url)).exists());
        assertNoNotification();
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = server.url("/stream");
        service.download(url);
        until(() -> broadcasts.containsKey("DOWNLOADING"));
        // Cancel is sent only after DOWNLOADING, so it reaches a transfer already under way.
        service.cancelDownload(url);
        until(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getCachePath(url)).exists());
        assertNoNotification();
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = server.url("/files/a.wav");
        service.download(url);
        until(() -> broadcasts.containsKey("DOWNLOADED"));
        File file = new File(service.getCachePath(url));
        // Deletion goes through the DELETE action carrying the same URL extra.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
        until(() -> broadcasts.containsKey("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void prefetchMergesTheAlbumFileAndDeletesIt() throws Exception {
        // A map built outside the service, with one URL given a path and pinned, is written as the
        // file the service will prefetch.
        AudioCacheMap album = new AudioCacheMap(null);
        album.setPath("http://album/1.mp3", "/somewhere/1.mp3");
        album.setPinned("http://album/1.mp3", true);
        try (OutputStream out = app.openFileOutput("album_cache.dat", 0)) {
            album.write(out);
        }
        // The service first selects its own cache file, then merges the album file into it.
        service.select("prefetch_cache.dat");
        service.prefetch("album_cache.dat");
        // The step counts as done only once LOADED has arrived and the album file is gone, since
        // both follow the merge.
        until(() -> broadcasts.containsKey("LOADED") && !app.getFileStreamPath("album_cache.dat").exists());
        assertEquals("album_cache.dat", broadcasts.get("LOADED").getStringExtra(P + "extra.FILENAME"));
        // The album entry's path is now known to the service.
        assertEquals("/somewhere/1.mp3", service.getCachePath("http://album/1.mp3"));
    }

    @Test
    public void saveThenLoadKeepsTheItems() throws Exception {
        service.setPinned("http://album/2.mp3", true);
        // Both the pin and the QUEUED state are expected back after the reload.
        service.setStatus("http://album/2.mp3", CacheItem.CacheState.QUEUED);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "saved_cache.dat"), 0, 3);
        until(() -> broadcasts.containsKey("SAVED"));

        AudioCacheService.putCache("saved_cache.dat", null);
        // A second, fresh service selects the saved file and must report the same pinned, QUEUED
        // item.
        AudioCacheService loaded = bind();
        loaded.select("saved_cache.dat");
        until(() -> broadcasts.containsKey("LOADED"));
        assertTrue(loaded.getItem("http://album/2.mp3").pinned);
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getItem("http://album/2.mp3").state);
    }

    @Test
    public void aChangeWhileSavingIsSavedByTheNextSave() throws Exception {
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "changed_cache.dat");
        service.onStartCommand(save, 0, 3);
        // The status change comes 5 ms after the save starts, aiming to land while that save is
        // still running.
        Thread.sleep(5);
        service.setStatus("http://album/3.mp3", CacheItem.CacheState.QUEUED);
        until(() -> broadcasts.containsKey("SAVED"));

        broadcasts.clear();
        // With ONLY_IF_CHANGED the save still broadcasts SAVED, so the change made during the
        // first save counts as unsaved; putExtra modifies the same intent, so the filename carries
        // over.
        service.onStartCommand(save.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 4);
        until(() -> broadcasts.containsKey("SAVED"));
    }
}
