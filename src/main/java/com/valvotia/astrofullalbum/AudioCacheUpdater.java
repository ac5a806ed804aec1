/*
 * Applies one finished download to a cache file on the worker thread. It takes the map that
 * AudioCacheService holds for AUDIO_CACHE_FILENAME, or reads the file into a new map. It then sets
 * the URI's path, pinned flag and DOWNLOADED state and writes the whole map back. The broadcast
 * that follows echoes every request extra. Like AudioCacheSaver, it enters the foreground in
 * onStartCommand with the same notification.
 */
package com.valvotia.astrofullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY = uri, PATH = local file) in a cache file other than the active
 * one (AUDIO_CACHE_FILENAME) and saves that file, then broadcasts SAVED or ERROR with the
 * request's extras. The map held by AudioCacheService for that file is updated, so a later save of
 * it keeps the download; without one the file is read first.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.valvotia.astrofullalbum.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                // A missing file throws FileNotFoundException, which is an IOException, so the
                // result is ERROR and nothing is written.
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                }
            }
            map.setPath(uri, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setPinned(uri, true);
            // The status is set last so that its listener, when the held map has one, sees the
            // path and pinned flag already in place.
            map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
