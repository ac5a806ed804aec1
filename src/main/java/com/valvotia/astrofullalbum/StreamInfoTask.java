/*
 * Fetches a SHOUTcast server's status page for a stream URL and parses its single comma-separated
 * line into a StreamInfo. lookUp builds the status URL from the stream's protocol, host and port,
 * reads the whole body as UTF-8 and hands it to parse. parse returns StreamInfo.empty() for any
 * malformed line.
 */
package com.valvotia.astrofullalbum;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status: for the stream URL it reads the SHOUTcast status page /7.html of
 * the same server, whose line is
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 */
public class StreamInfoTask extends InfoTask {
    /**
     * Applies both to connecting and to each read, so a silent server fails the lookup with an
     * exception after ten seconds.
     */
    private static final int TIMEOUT_MS = 10000;

    /** Results of a track lookup, in the form the screens' $16 listeners take. */
    public interface LoadListener {
        void onTrackResolved(StreamInfo info);

        /** The path gave nothing when errorStatusCode is -3 or -1. */
        void onPathResolved(String path, int errorStatusCode);
    }

    public StreamInfoTask(InfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo lookUp(Object source) throws Exception {
        URL stream = new URL((String) source);
        // A port of -1 (none given in the URL) makes the new URL use the protocol's default port;
        // the stream's own path and query are dropped.
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // A SHOUTcast server answers a non-browser client with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            return parse(body.toString("UTF-8"));
        } finally {
            // Closes the connection whether or not reading succeeded.
            connection.disconnect();
        }
    }

    private static StreamInfo parse(String page) {
        // Tags are stripped first; the split limit of 7 keeps commas inside the song title, so
        // "3,1,10,100,7,128,A, B" yields the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return StreamInfo.empty();
        try {
            // Maps page positions to fields: 0 current, 1 status, 2 peak, 3 max, 4 unique into
            // totalListeners, 5 bitrate; in the example above, onlineStatus is 1 and
            // totalListeners is 7.
            return new StreamInfo(fields[6], Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()));
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }
}
