/*
 * Loads one cache file on the IntentService worker thread. The FILENAME extra names a file in
 * app-private storage, AudioCacheMap.read parses it, and the filled map is registered under that
 * name. Whatever the outcome, a local broadcast follows, with its action ending in the result. It
 * carries every extra of the request so that the receiver can match it to its call.
 */
package com.valvotia.astrofullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from app storage into a map that it hands to AudioCacheService.putCache, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.valvotia.astrofullalbum.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        AudioCacheMap map = new AudioCacheMap(null);
        // FileNotFoundException is caught before IOException because it is a subclass. The map is
        // registered only when the whole file has been read.
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
            AudioCacheService.putCache(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
