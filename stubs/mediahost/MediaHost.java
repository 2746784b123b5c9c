/*
 * Stand-in for the media host that the app's remote tracks, playlists and live stream name
 * (media.example.com), which cannot be reached from here. It is a small HTTP server on loopback:
 * start() points the JVM's http.proxyHost / http.proxyPort at it, so the app's own URLs arrive
 * here unchanged. It serves the files it is given with their bytes and content type (404 for any
 * other path), and runs a live stream at /stream whose SHOUTcast-style status page, /7.html, is
 * computed from the stream's own state: listeners connected now, their peak, unique client
 * addresses, the listener limit, the bitrate and the current song.
 */
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class MediaHost implements Closeable {
    /** Bytes a second of the live stream: 128 kbit/s. */
    private static final int BITRATE_KBPS = 128;
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    private final Set<String> uniqueClients = ConcurrentHashMap.newKeySet();
    private int currentListeners;
    private int peakListeners;
    private volatile String song = "";
    private volatile boolean running = true;

    private MediaHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "media-host");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the host and sends the JVM's plain-HTTP traffic to it. */
    public static MediaHost start() throws IOException {
        MediaHost host = new MediaHost();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.server.getAddress().getPort()));
        return host;
    }

    /**
     * Serves body under path (such as "/music/remote.wav") with the given content type. A body put
     * under "/stream" or "/7.html" replaces the live stream's own page there.
     */
    public void put(String path, String contentType, byte[] body) {
        bodies.put(path, body);
        contentTypes.put(path, contentType);
    }

    /** Sets the title of the song the live stream is playing now. */
    public void setSong(String title) {
        song = title;
    }

    @Override
    public void close() {
        running = false;
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (bodies.containsKey(path)) {
                send(exchange, 200, contentTypes.get(path), bodies.get(path));
            } else if ("/stream".equals(path)) {
                stream(exchange);
            } else if ("/7.html".equals(path)) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/html",
                        "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** SHOUTcast v1 status line: current, status, peak, max, unique, bitrate, song. */
    private synchronized String statusPage() {
        // The stream-status field is always 1 here. A SHOUTcast v1 server reports 0 in that field
        // while no source is feeding the stream.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS
                + "," + uniqueClients.size() + "," + BITRATE_KBPS + "," + song + "</body></html>";
    }

    /** Sends silence at the stream's bitrate until the listener leaves or the host stops. */
    private void stream(HttpExchange exchange) throws IOException {
        // Request headers are never read, so a client asking with Icy-MetaData gets no icy-metaint
        // header and no in-stream titles, unlike a SHOUTcast server, which interleaves metadata
        // when asked.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueClients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        // The chunk is all zero bytes, so despite the audio/mpeg type the stream carries no
        // decodable MPEG frames. At 1600 bytes every 100 ms it still runs at 16000 bytes a second.
        byte[] chunk = new byte[BITRATE_KBPS * 1000 / 8 / 10];
        try (OutputStream out = exchange.getResponseBody()) {
            while (running) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener closed the connection.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }
}
