/*
 * Handles download requests one at a time on the IntentService worker thread. onHandleIntent
 * streams each body into its target file and broadcasts the outcome within the app. The cancelled
 * set is shared between the main thread and the worker: onStartCommand marks a URI as soon as a
 * CANCEL arrives, the copy loop checks the mark on every block, and the CANCEL request clears the
 * mark when it reaches the worker after the downloads queued before it. Every broadcast carries
 * all of the request's extras, so a receiver can match it to its request.
 */
package com.valvotia.astrofullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, with HTTP GET and the ACCEPT_HEADER as
 * Accept header. A response whose type is in UNACCEPTABLE_MIME_TYPES is refused. Broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each with the request's extras. A CANCEL for FROM_URI stops its download, running
 * or queued; a stopped or failed download leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.valvotia.astrofullalbum.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

    /** URIs with a cancel request in the queue; it is dropped when the request is handled. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the request is queued, so a cancel reaches the running download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Because the CANCEL is handled only after every earlier request for this URI,
            // clearing the mark here lets a later request for the same URI download normally.
            cancelled.remove(uri);
            return;
        }
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // DOWNLOADING goes out before the connection opens, so it is sent even when the connection
        // then fails.
        send(event(intent, "DOWNLOADING"));
        String error;
        try {
            error = download(intent, uri, file);
        } catch (IOException e) {
            // The exception's class name and message become the ERROR_MESSAGE text.
            error = e.toString();
        }
        // A copy that finished after a cancel mark was set still counts as cancelled and loses its
        // file.
        if (error == null && !cancelled.contains(uri)) {
            send(event(intent, "DOWNLOADED"));
        } else {
            file.delete();
            // When error is null at this point, the cancel mark stopped the copy or arrived just
            // after it. A refusal or an exception is reported as ERROR.
            send(error == null ? event(intent, "CANCELLED")
                    : event(intent, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", error));
        }
    }

    /** Writes the body of uri to file until done or cancelled; returns why it refused, or null. */
    private String download(Intent intent, String uri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            // For an HTTP error status, getInputStream throws an IOException, which onHandleIntent
            // reports as ERROR.
            InputStream in = connection.getInputStream();
            // The parameters after ';' are dropped, so "text/html; charset=UTF-8" is compared as
            // "text/html". A missing type becomes the string "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                // The refusal happens before the file is opened, so nothing has been written. The
                // returned message becomes ERROR_MESSAGE.
                return getString(R.string.unacceptable_content_type, type);
            }
            // An unknown length (-1) is reported as a TOTAL_BYTES of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            try (OutputStream out = new FileOutputStream(file)) {
                // The mark is checked before each read, so a cancel takes effect within one
                // 8192-byte block, or once a blocking read returns.
                for (int n; !cancelled.contains(uri) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // The first block, then at most two reports a second
                    if (done == n || SystemClock.uptimeMillis() - reported >= 500) {
                        reported = SystemClock.uptimeMillis();
                        send(event(intent, "PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            // This also returns null when the loop stopped on a cancel; the caller tells the two
            // cases apart through the cancelled set.
            return null;
        } finally {
            // The connection is released on success, on refusal and on an exception alike.
            connection.disconnect();
        }
    }

    private Intent event(Intent request, String name) {
        // For example, "DOWNLOADED" becomes the action PREFIX +
        // "FileDownloader.broadcast.DOWNLOADED".
        Intent event = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        // This copies every request extra, FROM_URI and TO_PATH included, into the event.
        event.putExtras(request);
        return event;
    }

    private void send(Intent event) {
        // Only receivers registered with LocalBroadcastManager in this process get these events.
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
