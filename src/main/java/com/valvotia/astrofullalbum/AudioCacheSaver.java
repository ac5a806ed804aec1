/*
 * Saves one cache map to disk on the IntentService worker thread. It takes the map registered
 * under the FILENAME extra from AudioCacheService.getCache and writes it to that file in private
 * storage, replacing the old content. A local broadcast carrying only FILENAME reports the
 * outcome. onStartCommand puts the service in the foreground before the intent is queued, and
 * foregroundNotification gives this service and AudioCacheUpdater the same notification.
 */
package com.valvotia.astrofullalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.putCache holds under FILENAME to that cache file in app
 * storage, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.valvotia.astrofullalbum.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "SAVED";
        // MODE_PRIVATE truncates any old file, and try-with-resources closes the file even when
        // write fails.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            AudioCacheService.getCache(filename).write(out);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** The notification of a service that writes a cache file, on the cache service's channel. */
    static Notification foregroundNotification(Context context) {
        // A new notification with only a title and an icon is built on each call.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }
}
