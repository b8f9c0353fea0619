package com.GarvaZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final byte[] SONG = "ID3 not really an mp3, but bytes all the same".getBytes();
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            exchange.getResponseHeaders().add("Content-Type", found ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(SONG);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** A new install: no cached files left by an earlier test. */
    @Before
    public void freshInstall() {
        Services.reset();
        File[] files = new File(new AudioCacheMap(1, null).getDirectory()).listFiles();
        for (File file : (files == null) ? new File[0] : files) {
            file.delete();
        }
    }

    private static AudioCacheService start() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private static void request(AudioCacheService service, String action, String uri) throws Exception {
        service.onStartCommand(new Intent(action).putExtra(AudioCacheService.EXTR_FROM_URI, uri), 0, 1);
        Services.runStarted();
    }

    @Test
    public void downloadsIntoTheCacheWithStatusBroadcasts() throws Exception {
        List<Intent> seen = Services.record(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED);
        AudioCacheService service = start();
        String uri = base + "/song.mp3";

        request(service, AudioCacheService.ACTN_DOWN_SVC, uri);

        assertEquals(2, seen.size());
        assertEquals(AudioCacheService.BROADCAST_DOWNLOADING, seen.get(0).getAction());
        assertEquals(AudioCacheService.BROADCAST_DOWNLOADED, seen.get(1).getAction());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
    }

    @Test
    public void aSecondRequestIsAnsweredFromTheCache() throws Exception {
        List<Intent> seen = Services.record(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        AudioCacheService service = start();
        String uri = base + "/song.mp3";
        request(service, AudioCacheService.ACTN_DOWN_SVC, uri);

        request(service, AudioCacheService.ACTN_DOWN_SVC, uri);

        assertEquals(1, seen.size());
        assertEquals(service.getFilePath(uri), seen.get(0).getStringExtra(AudioCacheService.EXTR_TO_PATH));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anOverwritingRequestDownloadsTheFileAgain() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/song.mp3";
        request(service, AudioCacheService.ACTN_DOWN_SVC, uri);
        File file = new File(service.getFilePath(uri));
        Files.write(file.toPath(), "stale".getBytes());

        service.onStartCommand(new Intent(AudioCacheService.ACTN_DOWN_SVC)
                .putExtra(AudioCacheService.EXTR_FROM_URI, uri).putExtra(AudioCacheService.EXTR_OVERWRITE, true), 0, 2);
        Services.runStarted();

        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        List<Intent> seen = Services.record(AudioCacheService.BROADCAST_DELETED);
        AudioCacheService service = start();
        String uri = base + "/song.mp3";
        request(service, AudioCacheService.ACTN_DOWN_SVC, uri);
        File file = new File(service.getFilePath(uri));
        shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        request(service, AudioCacheService.ACTN_DELT_SVC, uri);
        Services.await(() -> !seen.isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savesTheIndexAndANewServiceLoadsItBack() throws Exception {
        List<Intent> seen = Services.record(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED);
        AudioCacheService first = start();
        first.setCurrentFile("audio_cache.dat");
        Services.runStarted();
        String uri = base + "/song.mp3";
        request(first, AudioCacheService.ACTN_DOWN_SVC, uri); // the last download ending saves a dirty cache
        assertEquals(AudioCacheService.BROADCAST_SAVED, seen.get(0).getAction());
        AudioCacheService.registerCacheMap("audio_cache.dat", null); // a new process knows no map

        AudioCacheService second = start();
        second.setCurrentFile("audio_cache.dat");
        Services.runStarted();

        assertEquals(AudioCacheService.BROADCAST_LOADED, seen.get(1).getAction());
        assertTrue(second.isCached(uri));
        assertEquals(first.getFilePath(uri), second.getFilePath(uri));
    }

    @Test
    public void aFailedDownloadIsBroadcastAsAnError() throws Exception {
        List<Intent> seen = Services.record(AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DOWNLOADED);
        AudioCacheService service = start();
        String uri = base + "/missing.mp3";

        request(service, AudioCacheService.ACTN_DOWN_SVC, uri);

        assertEquals(1, seen.size());
        assertEquals(AudioCacheService.BROADCAST_ERROR, seen.get(0).getAction());
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void theMapReportsOnlyRealStateChangesAndDropsTheEldestPastCapacity() throws Exception {
        List<String> changes = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + ":" + ok));
        map.statusListener = (uri, state) -> changes.add(uri + "=" + state);
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setState("a", CacheItem.CacheState.DOWNLOADED);
        assertEquals(2, changes.size());

        File file = new File(map.getFilePath("a"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        map.setCached("a", true);
        map.setState("b", CacheItem.CacheState.READY);
        map.setState("c", CacheItem.CacheState.READY);

        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals("[a:true]", deleted.toString());
    }

    @Test
    public void theIndexSurvivesARoundTripAndAMergeKeepsItsOwnEntries() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setSizeAndState("http://x/one.mp3", 42, CacheItem.CacheState.DOWNLOADED);
        map.setCached("http://x/one.mp3", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);

        AudioCacheMap loaded = AudioCacheMap.readFrom(new ByteArrayInputStream(out.toByteArray()));
        CacheItem item = loaded.getItem("http://x/one.mp3");
        assertTrue(item.cached);
        assertEquals(42, item.size);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(map.getFilePath("http://x/one.mp3"), item.fileName);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("http://x/one.mp3", CacheItem.CacheState.ERROR);
        other.setState("http://x/two.mp3", CacheItem.CacheState.QUEUED);
        loaded.mergeFrom(other);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState("http://x/one.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("http://x/two.mp3"));
    }
}
