/*
 * Unit tests for Playlist, its builder and loader, and AudioItem. streams builds lists of
 * unreachable stream URLs, so navigation can be tested without playback. The navigation tests set
 * repeatMode and shuffleMode directly on a live playlist, and each step relies on the index left
 * by the step before. The loader test saves a playlist to a file and reads it back. The expansion
 * test serves M3U and PLS bodies from a local HttpServer to check how addItems replaces playlist
 * entries with the streams they list.
 */
package com.GarvaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Loopback port 1 keeps every item unreachable. files also serves as the titles array, and
     * descriptions are null.
     */
    private static Playlist streams(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://127.0.0.1:1/stream/" + i;
            types[i] = "stream";
        }
        return new Playlist.PlaylistBuilder("list", "List").addItems(files, files, null, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = streams(3);
        // A new playlist has no current track, so the index is -1, and the first MANUAL next moves
        // it to 0.
        assertEquals(-1, playlist.getCurrentTrackIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentTrackIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        // Without repeat, a COMPLETED advance past the last track (index 2) fails and the index
        // stays at 2. previous likewise stops at 0.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentTrackIndex());
        assertTrue(playlist.previous());
        assertTrue(playlist.previous());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentTrackIndex());

        // With ALL_TRACKS both ends wrap: previous from 0 goes to 2, and next from 2 goes to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentTrackIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentTrackIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentTrackIndex(1);
        // ONE_TRACK repeats only on a COMPLETED advance. A MANUAL next still moves on, and from
        // the last track it fails.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentTrackIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentTrackIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleVisitsEveryTrackOncePerCycleAndKeepsTheCurrentTrack() {
        Playlist playlist = streams(10);
        // The current index is set before shuffle is turned on. The next assertion shows that
        // switching to SHUFFLE keeps track 4 current.
        playlist.setCurrentTrackIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(4, playlist.getCurrentTrackIndex());
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(4);
        // Nine advances from track 4 must cover the other nine tracks, so the set reaches 10 with
        // no track repeated.
        for (int i = 0; i < 9; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            visited.add(playlist.getCurrentTrackIndex());
        }
        assertEquals(10, visited.size());
        int last = playlist.getCurrentTrackIndex();
        // The shuffled cycle is spent, so without repeat next fails and the current track does not
        // change.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, playlist.getCurrentTrackIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS a new cycle starts again at track 4, and previous from there goes back
        // to the last track of the old cycle.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, playlist.getCurrentTrackIndex());
        assertTrue(playlist.previous());
        assertEquals(last, playlist.getCurrentTrackIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in SEQUENTIAL order, next from index 9 gives 0, because repeatMode is still
        // ALL_TRACKS.
        playlist.setCurrentTrackIndex(9);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentTrackIndex());
    }

    @Test
    public void loaderSavesAndLoadsThePlaylist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.GarvaZa.Radio113620", "Radio");
        builder.folder = "Radio113620/radio_playlist_19";
        builder.genre = "Jazz";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.addItems(new String[] {"http://a/1", "http://a/2"}, new String[] {"One", "Two"},
                new String[] {"first", "second"}, new String[] {"stream", "file"}).build();
        // album is set on the built item, outside the builder arrays, to check that such fields
        // are saved too.
        saved.getItem(1).album = "Album";
        saved.setCurrentTrackIndex(1);

        // The saved timestamp must fall between this moment and the end of the load.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "test_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "test_playlist.json");
        // The loader's state and timestamp are read from the loader itself, after load and
        // createPlaylist have run.
        Playlist loaded = loader.createPlaylist(app);

        assertEquals(Playlist.PlaylistLoader.State.LOADED, loader.state);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isEqual(saved));
        assertEquals("Radio", loaded.title);
        assertEquals("Jazz", loaded.genre);
        assertEquals(builder.folder, loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Here the loaded playlist comes back in the Stopped player state.
        assertEquals(AudioService.PlayerState.Stopped, loaded.playerState);
        assertEquals(1, loaded.getCurrentTrackIndex());
        assertEquals("Album", loaded.getItem(1).album);
        assertEquals("second", loaded.getItem(1).description);
        assertTrue(loaded.getItem(0).isStream());
        assertTrue(loaded.getItem(1).isFile());

        try {
            // Loading a missing file throws FileNotFoundException rather than returning normally.
            new Playlist.PlaylistLoader().load(app, "no_such_playlist.json");
            fail("a missing file must throw");
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND for this
        }
    }

    @Test
    public void addItemsExpandsM3uAndPlsAndSkipsFailedDownloads() throws Exception {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The M3U body mixes an #EXTINF title, a blank line and a relative path. The PLS body
            // lists File2 before File1 and gives a title only for entry 1.
            String body = path.equals("/list.m3u")
                    ? "#EXTM3U\n#EXTINF:-1,Morning Show\nhttp://127.0.0.1:1/stream/morning\n\nrelative/late\n"
                    : path.equals("/list.pls")
                    ? "[playlist]\r\nNumberOfEntries=2\r\nFile2=http://127.0.0.1:1/stream/b\r\n"
                            + "File1=http://127.0.0.1:1/stream/a\r\nTitle1=Channel A\r\nVersion=2\r\n"
                    : null;
            byte[] bytes = (body == null) ? new byte[0] : body.getBytes("UTF-8");
            // Unknown paths get a 404 with no body, which is how /gone.m3u fails.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
            Playlist playlist = builder.addItems(
                    new String[] {"http://127.0.0.1:1/stream/direct", base + "/list.m3u", base + "/gone.m3u", base + "/list.pls"},
                    new String[] {"Direct", "M3U station", "Gone", "PLS station"},
                    new String[] {"d0", "d1", "d2", "d3"},
                    new String[] {"stream", "playlist", "Playlist", "PLAYLIST"}).build();

            // A failed download is skipped without cancelling the build.
            assertFalse(builder.isCancelled());
            // The direct stream stays as it is. list.m3u gives its #EXTINF title for the first
            // entry, and the station title for the relative path, which is resolved against base.
            // gone.m3u adds nothing. list.pls is ordered by entry number: Title1 goes to a, and b
            // gets the station title. Descriptions come from each source row.
            String[][] expected = {
                    {"http://127.0.0.1:1/stream/direct", "Direct", "d0"},
                    {"http://127.0.0.1:1/stream/morning", "Morning Show", "d1"},
                    {base + "/relative/late", "M3U station", "d1"},
                    {"http://127.0.0.1:1/stream/a", "Channel A", "d3"},
                    {"http://127.0.0.1:1/stream/b", "PLS station", "d3"}};
            assertEquals(expected.length, playlist.getCount());
            for (int i = 0; i < expected.length; i++) {
                AudioItem item = playlist.getItem(i);
                assertEquals(expected[i][0], item.dataSource);
                assertEquals(expected[i][1], item.title);
                assertEquals(expected[i][2], item.description);
                // Every entry ends up with the STREAM type, both the direct one and the expanded
                // ones.
                assertEquals(AudioItem.TrackType.STREAM, item.trackType);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void audioItemParsesTrackTypesAndSurvivesAParcel() {
        // fromString ignores surrounding spaces and case, and an unknown name falls back to FILE.
        assertEquals(AudioItem.TrackType.PLAYLIST, AudioItem.TrackType.fromString(" Playlist "));
        assertEquals(AudioItem.TrackType.FILE, AudioItem.TrackType.fromString("mystery"));
        AudioItem item = new AudioItem("http://a/1.mp3", "Song", "desc", AudioItem.TrackType.FILE);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start at the end of
        // the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // areSame matches the copy read from the parcel. Further down, null does not match and an
        // empty item is not the same item.
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Artist", copy.artist);
        assertTrue(copy.isFile());
        assertFalse(AudioItem.areSame(item, null));
        assertFalse(AudioItem.empty().isSameItem(item));
    }
}
