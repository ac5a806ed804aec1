/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, folder and
 * sound type from extras and copies the bytes into the matching public folder. It then replaces
 * any MediaStore row for that path with a new one flagged for the type, and points the system
 * default at the new row. The outcome goes out as a local broadcast, which only receivers in the
 * app's own process see.
 */
package com.valvotia.astrofullalbum;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset or a remote file) into the public Ringtones, Notifications or Alarms
 * folder, registers it with MediaStore as that kind of sound and makes it the default of its type.
 * Broadcasts RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra key and of both broadcast actions, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.valvotia.astrofullalbum.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Alarm is the fallback: any type other than ringtone or notification, such as TYPE_ALARM,
        // lands in Alarms with IS_ALARM.
        String directory = Environment.DIRECTORY_ALARMS;
        String column = MediaStore.Audio.Media.IS_ALARM;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            column = MediaStore.Audio.Media.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.Media.IS_NOTIFICATION;
        }

        // Stays ERROR unless the insert returns a row, so both a null insert result and any
        // exception report failure.
        String action = PREFIX + "ERROR";
        try {
            String path = item.url;
            // Asset paths are relative to the folder extra when one is given; a remote URL is used
            // as it stands.
            if (item.isAsset() && folder != null && !folder.equals(""))
                path = folder + "/" + path;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The copy is named after the path's last segment, so setting the same track again
            // overwrites its earlier copy.
            File file = new File(dir, Uri.parse(path).getLastPathSegment());

            // Both streams close when the copy ends or fails.
            try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(path).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Null when the file extension is not recognised.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(column, true);
            // A track set before keeps its path: its old row goes, so the path stays unique.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            getContentResolver().delete(contentUri,
                    MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (Exception e) {
            Log.e("SetRingtoneService", "could not set " + item.url, e);
        }

        // Sent in every case, so a listener hears exactly one of the two actions for each intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
