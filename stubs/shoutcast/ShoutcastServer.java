/*
 * Stand-in for the stations' Shoutcast server (not the real product): a small HTTP server on
 * 127.0.0.1 that streams endless silent MP3 frames at /stream/<name>, reports its own state on
 * /7.html (CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE)
 * and serves the /<name>.m3u playlists set up with addPlaylist, listing its streams. The port is the system property
 * shoutcast.port (default 8765), the one the station URLs in the resources name.
 */
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves an endless silent MP3 stream for any /stream/ name while counting listeners under a lock,
 * a comma-separated status line on /7.html, and the M3U playlists registered through addPlaylist.
 */
public class ShoutcastServer {
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;

    private static ShoutcastServer running;

    private final HttpServer http;
    private final Map<String, List<String>> playlists = new ConcurrentHashMap<>();
    private final Set<String> uniqueListeners = new HashSet<>();
    private volatile String songTitle = "Nobody - Silence";
    private int listeners;
    private int peakListeners;

    public static int port() {
        return Integer.getInteger("shoutcast.port", 8765);
    }

    /** Starts the server on the configured port once; later calls return the running one. */
    public static synchronized ShoutcastServer start() throws IOException {
        if (running == null) {
            running = new ShoutcastServer(port());
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    private ShoutcastServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "shoutcast");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    public synchronized int getListeners() {
        return listeners;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            String body;
            synchronized (this) {
                // The second status field is always 1 here because no source ever connects,
                // whereas a real server reports 0 there while its stream has no source.
                body = "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                        + uniqueListeners.size() + "," + BITRATE + "," + songTitle + "</body></html>";
            }
            reply(exchange, 200, "text/html", body);
        } else if (path.startsWith("/stream/")) {
            stream(exchange, path);
        } else if (path.endsWith(".m3u") && playlists.containsKey(path.substring(1, path.length() - 4))) {
            StringBuilder body = new StringBuilder("#EXTM3U\n");
            for (String stream : playlists.get(path.substring(1, path.length() - 4))) {
                body.append("#EXTINF:-1,").append(stream).append('\n').append(url("/stream/" + stream)).append('\n');
            }
            reply(exchange, 200, "audio/x-mpegurl", body.toString());
        } else {
            reply(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>");
        }
    }

    /** Streams silent MPEG frames until the listener hangs up. */
    private void stream(HttpExchange exchange, String path) throws IOException {
        String name = path.substring("/stream/".length());
        synchronized (this) {
            // MAX_LISTENERS is only reported and never enforced, so a 33rd listener still gets a
            // stream, whereas a real server turns listeners away once it is full.
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + "/" + name);
        }
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().add("icy-name", name);
        exchange.getResponseHeaders().add("icy-br", String.valueOf(BITRATE));
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(frame);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException hungUp) {
            // the listener left
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    /** Serves /<name>.m3u listing the given streams. */
    public void addPlaylist(String name, String... streams) {
        playlists.put(name, Arrays.asList(streams));
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
