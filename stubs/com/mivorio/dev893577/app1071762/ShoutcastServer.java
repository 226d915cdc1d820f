/*
 * Listens on the loopback address only. Each open /stream connection holds a pool thread, and the
 * lock on listeners guards the counts that stream changes and status reads.
 */
package com.mivorio.dev893577.app1071762;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Shoutcast server of the audio screen's live stream, which can't be had here.
 * It serves an audio file in an endless loop at /stream, paced at its bitrate, and the Shoutcast
 * status page /7.html: "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title", the listener counts taken from the /stream connections it holds.
 * Start: java stubs/com/mivorio/dev893577/app1071762/ShoutcastServer.java [audio file] [port]
 */
public final class ShoutcastServer {
    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_FILE = "stubs/stream/radio.ogg";
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 64;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[] audio;
    private final String title;
    private final Map<InetAddress, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;

    private ShoutcastServer(int port, File file) throws IOException {
        audio = Files.readAllBytes(file.toPath());
        String name = file.getName();
        title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts serving the file on the port (0: any free port) of this machine. */
    public static ShoutcastServer start(int port, File file) throws IOException {
        return new ShoutcastServer(port, file);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (listeners) {
            // Stream status is always 1 here, where Shoutcast reports 0 while no source feeds it.
            body = "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + ","
                    + listeners.size() + "," + BITRATE_KBPS + "," + title + "</body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            current++;
            peak = Math.max(peak, current);
            listeners.merge(address, 1, Integer::sum);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Only Content-Type is sent, with none of the icy-name, icy-br or icy-metaint headers
            // a Shoutcast server gives.
            exchange.sendResponseHeaders(200, 0);
            // A tenth of a second of audio every 100 ms, looping the file, until the listener goes.
            int chunk = BITRATE_KBPS * 1000 / 8 / 10;
            for (int pos = 0; ; pos = (pos + chunk) % audio.length) {
                out.write(audio, pos, Math.min(chunk, audio.length - pos));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up or the server stops.
        } finally {
            synchronized (listeners) {
                current--;
                listeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            }
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        File file = new File(args.length > 0 ? args[0] : DEFAULT_FILE);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        ShoutcastServer server = start(port, file);
        System.out.println("Shoutcast stand-in: http://localhost:" + server.getPort()
                + "/stream and /7.html, playing " + file);
    }
}
