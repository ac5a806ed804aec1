package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.valvotia.astrofullalbum.stub.StreamServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.valvotia.astrofullalbum.SetRingtoneService.";

    /** The device's MediaStore: keeps the inserted rows and tells their type. */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ids are one-based row positions: the first insert returns uri/1, so parseId minus 1
         * indexes rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * The type is the MIME column of the stored row. An id that was never inserted throws
         * IndexOutOfBoundsException.
         */
        @Override public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // Registered again before each test, so every test starts with no rows.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Only the action names are kept, in the order they arrive.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the thread of the test, and idling the looper then
        // delivers the broadcast the service posted.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file is in the type's folder, registered as that sound and the type's default. */
    private void assertSet(int type, String directory, String column, byte[] content) throws Exception {
        // The last broadcast is read, because one test sets three sounds against the same list.
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // The row is found from the id in the default uri, so the default must point at the row
        // that was inserted.
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), "track1.wav");
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(true, row.getAsBoolean(column));
        // The downloaded case compares against the asset too, because the server serves that same
        // file.
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    private byte[] asset() throws Exception {
        try (InputStream in = context.getAssets().open("Audio489875/track1.wav")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void assetBecomesTheDefaultSoundOfEachType() throws Exception {
        Object[][] types = {
                { RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE },
                { RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION },
                { RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM } };
        for (Object[] t : types) {
            // The asset path is the folder joined with the url, or the url alone without a folder.
            boolean inFolder = (int) t[0] == RingtoneManager.TYPE_ALARM;
            setSound(new AudioItem(inFolder ? "track1.wav" : "Audio489875/track1.wav", "One", null,
                    AudioItem.Source.ASSET), inFolder ? "Audio489875" : null, (int) t[0]);
            assertSet((int) t[0], (String) t[1], (String) t[2], asset());
        }
    }

    @Test
    public void remoteFileIsDownloaded() throws Exception {
        // Port 0 takes any free port, and url() then uses the port actually bound.
        StreamServer server = new StreamServer(0, new File("src/main/assets/Audio489875"));
        server.start();
        try {
            setSound(new AudioItem(server.url("/files/track1.wav"), "One", null, AudioItem.Source.URL),
                    null, RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // Stopping in finally frees the port even if the set fails. The checks can follow the
            // stop because the download ended inside onHandleIntent.
            server.stop();
        }
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, asset());
    }

    @Test
    public void missingAssetSendsError() {
        setSound(new AudioItem("Audio489875/none.wav", "None", null, AudioItem.Source.ASSET), null,
                RingtoneManager.TYPE_RINGTONE);
        // The error is the first and only broadcast, and no default ringtone is set.
        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
