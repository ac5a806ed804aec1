package com.valvotia.astrofullalbum.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the stream server that the app's remote and live tracks come from, for runs and
 * tests. It binds to 127.0.0.1 on the port it is given and serves:
 * <ul>
 * <li>{@code /files/NAME}: the file NAME of its folder (audio/* by extension, text/html for .html);</li>
 * <li>{@code /stream}: a live stream that repeats the folder's file {@code stream.wav} until the
 * listener hangs up;</li>
 * <li>{@code /7.html}: the SHOUTcast status line
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle},
 * computed from its own state (listeners are the open stream connections).</li>
 * </ul>
 */
public class StreamServer {
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;

    private final HttpServer server;
    private final File folder;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final AtomicInteger totalListeners = new AtomicInteger();
    private volatile String songTitle = "";

    public StreamServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address of a path on this server, for example url("/files/a.wav"). */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html" : name.endsWith(".mp3") ? "audio/mpeg" : "audio/wav";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] data = Files.readAllBytes(new File(folder, "stream.wav").toPath());
        int now = listeners.incrementAndGet();
        totalListeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(data);
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException hungUp) {
            // the listener has gone
        } finally {
            listeners.decrementAndGet();
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        // The stream status here is always 1 and the bitrate always 128. A SHOUTcast server
        // reports whether a source is connected and what bitrate it sends.
        String line = listeners.get() + "," + 1 + "," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + totalListeners.get() + "," + BITRATE + "," + songTitle;
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
