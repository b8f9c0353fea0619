/*
 * Tests the parts behind the track-info figures without any screen: TrackInfo2.parse on HTML
 * bodies, StreamInfoTask2 against a local HTTP server, and TimeFormatter. A JDK HttpServer on a
 * free loopback port answers /7.html with the page and status held in fields, and answers 404 on
 * any other path. Tests change those fields before running a task, and await() idles the main
 * looper until the task's callback fills an AtomicReference.
 */
package com.GarvaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String streamUrl;
    /**
     * The handler runs on the server's threads while tests change these fields, so they are
     * volatile to make each change visible to the next request.
     */
    private volatile int status = 200;
    private volatile String page = "<html><body>3,1,7,50,5,128,Artist - Song</body></html>";
    private volatile String userAgent;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for a free port; the actual port is read back when the stream URL
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only /7.html gets the configurable page and status; any other path gets 404 with "no
            // such page", so a task that asks the wrong path fails.
            boolean info = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (info ? page : "no such page").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(info ? status : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream URL names a different path, so the success test shows that the task derives
        // the /7.html address from the stream's host and port.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void parseReadsFiguresAndTitleWithCommasAndEntities() {
        // The title part keeps its commas, and &amp;, &quot;, &lt;, &#39; and &gt; are turned back
        // into characters, as the next assertion expects.
        TrackInfo2 info = TrackInfo2.parse("<html><body>12,1,30,100,9,128,"
                + "Tom &amp; Jerry, &quot;Live&quot; &lt;3 &#39;99&gt;</body></html>");
        assertEquals("12 1 30 100 9 128", info.currentListeners + " " + info.streamStatus + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
        assertEquals("Tom & Jerry, \"Live\" <3 '99>", info.getSongTitle());
        // A trailing comma with nothing after it gives an empty title rather than an error.
        assertEquals("", TrackInfo2.parse("0,0,0,0,0,0,").getSongTitle());
        // empty() returns one shared instance.
        assertSame(TrackInfo2.empty(), TrackInfo2.empty());
        assertEquals("", TrackInfo2.empty().getSongTitle());
    }

    @Test
    public void parseRejectsMalformedPages() {
        // Rejected inputs are null, empty, a page without figures, six numbers with no title
        // field, and a non-number among the figures; each must throw IllegalArgumentException.
        String[] bad = { null, "", "<html><body>Not found</body></html>", "1,2,3,4,5,6", "1,x,3,4,5,6,Song" };
        for (String html : bad) {
            assertThrows(String.valueOf(html), IllegalArgumentException.class, () -> TrackInfo2.parse(html));
        }
    }

    @Test
    public void streamInfoTask2ReportsServerFigures() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // execute runs the request off the main thread, and the result is posted back, so await
        // must idle the main looper.
        new StreamInfoTask2(action(result)).execute(streamUrl);
        TrackInfo2 info = (TrackInfo2) await(result);
        assertEquals("3 1 7 50 5 128 Artist - Song", info.currentListeners + " " + info.streamStatus + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                + info.bitrate + " " + info.getSongTitle());
        // The handler records the User-Agent of the last request, and the task must send
        // Mozilla/5.0.
        assertEquals("Mozilla/5.0", userAgent);
    }

    @Test
    public void streamInfoTask2ReportsErrors() throws Exception {
        // On an HTTP 404 for the info page, an Action hears only onError, while a DownloadListener
        // gets code -3 together with the body.
        status = 404;
        page = "gone";
        AtomicReference<Object> result = new AtomicReference<>();
        new StreamInfoTask2(action(result)).execute(streamUrl);
        assertEquals("error", await(result));

        // The reference is cleared before each run, because await stops as soon as it holds
        // anything.
        result.set(null);
        new StreamInfoTask2(listener(result)).execute(streamUrl);
        assertEquals("-3:gone", await(result));

        // A 200 response whose body has no figures gives code -1 with the whole page.
        status = 200;
        page = "<html><body>not figures</body></html>";
        result.set(null);
        new StreamInfoTask2(listener(result)).execute(streamUrl);
        assertEquals("-1:" + page, await(result));
    }

    @Test
    public void timeFormatterWritesMinutesAndHours() {
        // Milliseconds are cut to whole seconds. For example, 5999 gives 0:05; 65000 is 65 s,
        // shown as 1:05; 36125000 is 36125 s, or 10 h 2 min 5 s, shown as 10:02:05. Hours appear
        // from 3600000 on, and negatives show as 0:00.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("0:05", TimeFormatter.format(5999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:05", TimeFormatter.format(36125000));
    }

    /**
     * Adapts an Action to the shared reference: the parsed TrackInfo2 on success, the string
     * "error" otherwise.
     */
    private static StreamInfoTask2.Action action(AtomicReference<Object> result) {
        return new StreamInfoTask2.Action() {
            @Override
            public void onSuccess(TrackInfo2 trackInfo) {
                result.set(trackInfo);
            }

            @Override
            public void onError() {
                result.set("error");
            }
        };
    }

    /**
     * A DownloadListener also receives the page and an error code, stored here as code:html.
     */
    private static StreamInfoTask2.DownloadListener listener(AtomicReference<Object> result) {
        return new StreamInfoTask2.DownloadListener() {
            @Override
            public void onDownloaded(TrackInfo2 info) {
                result.set(info);
            }

            @Override
            public void onError(String html, int errorCode) {
                result.set(errorCode + ":" + html);
            }
        };
    }

    /** Idles the main looper until the task's callback has run (onPostExecute is posted there). */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds; on timeout it returns null, and the caller's
        // assertion fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }
}
