/*
 * Drives Radio113628_PlaylistManager through started-service intents and names each result by the
 * suffix of the last recorded broadcast. action builds an intent for an action name and the file
 * list.json, and run starts it and returns the action after BROADCAST_PREFIX. The single test
 * depends on its order of calls. An EXPAND with save writes list.json, and two LOADs then check
 * the max age. A last load through loadIntent shows that a max age of 0 loads the file however old
 * it is.
 */
package com.GarvaZa;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Radio113628's own playlist manager: when the list it saved is loaded again, and when it is too old. */
@RunWith(RobolectricTestRunner.class)
public class Radio113628Test {
    private static final String BROADCAST = Radio113628_PlaylistManager.BROADCAST_PREFIX;
    private Application app;
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception {
        Stations.standIns();
        app = RuntimeEnvironment.getApplication();
        // Recording all five actions before any service runs keeps last() on the newest broadcast
        // of this test.
        seen = Services.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    private Intent action(String name) {
        // Only the file name is shared by every call, and each caller adds the extras its own
        // action needs.
        return new Intent("com.GarvaZa.Radio113628.PlaylistManager.action." + name, null, app, Radio113628_PlaylistManager.class)
                .putExtra(Radio113628_PlaylistManager.FILENAME_KEY, "list.json");
    }

    /** Runs the intent and names the last broadcast. */
    private String run(Intent intent) throws Exception {
        app.startService(intent);
        Services.runStarted();
        // If the action produced no recorded broadcast at all, last() throws, because it reads
        // index size - 1.
        return last().getAction().substring(BROADCAST.length());
    }

    private Intent last() {
        return seen.get(seen.size() - 1);
    }

    @Test
    public void theSavedListLoadsWhileYoungerThanTheMaxAgeAndAlwaysWithAMaxAgeOfZero() throws Exception {
        // An empty playlist must be set before EXPAND, and the expansion then fills it from the
        // four resource arrays.
        Radio113628_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("id", "title").build());
        assertEquals("PLAYLIST_SAVED", run(action("EXPAND")
                .putExtra(Radio113628_PlaylistManager.FILES_RES_ID_KEY, R.array.Radio113628_track_files)
                .putExtra(Radio113628_PlaylistManager.TITLES_RES_ID_KEY, R.array.Radio113628_track_titles)
                .putExtra(Radio113628_PlaylistManager.DESCRIPTIONS_RES_ID_KEY, R.array.Radio113628_track_descriptions)
                .putExtra(Radio113628_PlaylistManager.TRACK_TYPES_RES_ID_KEY, R.array.Radio113628_track_types)
                .putExtra(Radio113628_PlaylistManager.SAVE_AFTER_EXPANDING_KEY, true)));
        // The 4 items come from the Radio113628 track arrays.
        assertEquals(4, Radio113628_PlaylistManager.getLoadedPlaylist().getCount());

        // One day's max age (86400000 ms) easily covers the file saved just before.
        assertEquals("PLAYLIST_LOADED", run(action("LOAD").putExtra(Radio113628_PlaylistManager.MAX_AGE_MILLISECS_KEY, 86400000L)));
        // Sleeping 5 ms makes the file surely older than the 1 ms max age of the next load.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED", run(action("LOAD").putExtra(Radio113628_PlaylistManager.MAX_AGE_MILLISECS_KEY, 1L)));
        assertEquals("STALE", last().getStringExtra(Radio113628_PlaylistManager.STATUS_KEY));

        // The load intent that the play-and-cache autoplay carries asks with a max age of 0.
        Radio113628_PlaylistManager.setLoadedPlaylist(null);
        // By this point the file is more than 5 ms old, yet this load still succeeds.
        assertEquals("PLAYLIST_LOADED", run(Radio113628_PlaylistManager.loadIntent(app, "list.json")));
        assertEquals(4, Radio113628_PlaylistManager.getLoadedPlaylist().getCount());
    }
}
