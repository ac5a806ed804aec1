/*
 * Tests the background lookups behind track info. StreamInfoTask reads a stream server's status
 * line for title, listener counts and bitrate, and falls back to the shared empty result when no
 * status is found. AssetInfoTask turns an asset's metadata tags into text. Each task runs through
 * lookUp, which waits for the background result and then idles the main looper so the listener
 * receives it and stores it in found.
 */
package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valvotia.astrofullalbum.stub.StreamServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by the listener; lookUp returns it.
     */
    private StreamInfo found;

    private final InfoListener listener = info -> found = info;

    /** Runs the task as the screens do and returns what it reported on the main thread. */
    private StreamInfo lookUp(InfoTask task, Object[] params) throws Exception {
        // get waits for the background part; the listener is called only once the main looper
        // runs.
        task.execute(params);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return found;
    }

    /** Opens a listener connection to the server's live stream. */
    private static Socket listen(StreamServer server) throws Exception {
        Socket socket = new Socket("127.0.0.1", server.getPort());
        // A minimal HTTP/1.0 request for the live stream.
        socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // Reading one byte waits until the server answers, so the connection is counted before the
        // method returns.
        socket.getInputStream().read();
        return socket;
    }

    @Test
    public void streamLookupReadsTheServersStatusLine() throws Exception {
        Files.write(new File(folder.getRoot(), "stream.wav").toPath(), new byte[64]);
        StreamServer server = new StreamServer(0, folder.getRoot());
        server.start();
        server.setSongTitle("Artist - Song, live");
        try {
            // Three listeners come and go (peak 3), then two stay (5 in all).
            for (Socket gone : new Socket[] { listen(server), listen(server), listen(server) })
                gone.close();
            // Polls the status page up to 100 times, 50 ms apart, until it contains ">0,", so the
            // closed connections are off the count before the two new listeners connect and the
            // current count below can be 2.
            URL status = new URL(server.url("/7.html"));
            for (int i = 0; i < 100 && !new String(status.openStream().readAllBytes()).contains(">0,"); i++)
                Thread.sleep(50);
            try (Socket a = listen(server); Socket b = listen(server)) {
                StreamInfo info = lookUp(new StreamInfoTask(listener), new String[] { server.url("/stream") });
                // The text is the song title set on the server.
                assertEquals("Artist - Song, live", info.getText());
                assertEquals(1, info.onlineStatus);
                assertEquals(2, info.currentListeners);
                assertEquals(5, info.totalListeners);
                assertEquals(3, info.peakListeners);
                assertEquals(32, info.maxListeners);
                assertEquals(128, info.bitrate);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void streamLookupFindsNothingWithoutAStatusLine() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            // A page with no status line, so the lookup must end with StreamInfo.empty().
            byte[] body = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        page.start();
        try {
            String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/stream";
            // assertSame requires the very instance empty() returns, not just an equal one.
            assertSame(StreamInfo.empty(), lookUp(new StreamInfoTask(listener), new String[] { url }));
        } finally {
            page.stop(0);
        }

        int closedPort;
        // Binding a socket and then closing it leaves a port with nothing listening, so the
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Cleared so a result left over from the first lookup cannot satisfy the assertion.
        found = null;
        String url = "http://127.0.0.1:" + closedPort + "/stream";
        assertSame(StreamInfo.empty(), lookUp(new StreamInfoTask(listener), new String[] { url }));
    }

    @Test
    public void assetTagsBecomeTheText() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio489875/track1.wav");
        // The shadow keys metadata by data source, so the source is built from the same
        // descriptor, offset and length the task receives.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        StreamInfo info = lookUp(new AssetInfoTask(listener), new AssetFileDescriptor[] { afd });

        // Title and year are joined by a newline.
        assertEquals("Tone\n2019", info.getText());
    }

    @Test
    public void assetWithoutTagsFindsNothing() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio489875/track1.wav");

        // With no metadata registered for the asset, the result is the shared empty instance.
        assertSame(StreamInfo.empty(), lookUp(new AssetInfoTask(listener), new AssetFileDescriptor[] { afd }));
    }
}
