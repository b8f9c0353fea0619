/*
 * Drives Radio113620_PlaylistManager through started-service intents. After each intent it checks
 * two things: the status that readStatus reports, and the action of the newest recorded broadcast.
 * setUp records the five broadcast actions before any service runs. run builds the intent from an
 * action name and a max age, and last strips the prefix and "broadcast." from the newest action.
 * The first test depends on its order of calls: a load with no file, an expand that saves, then
 * loads with a long and a one-millisecond max age.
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

/** The status a playlist manager keeps through load, expand and save, and what it broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All action and broadcast names are built from this prefix, so the tests follow whatever
     * getActionPrefix returns.
     */
    private static final String PREFIX = Radio113620_PlaylistManager.getActionPrefix();
    private Application app;
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception {
        Stations.standIns();
        app = RuntimeEnvironment.getApplication();
        // Recording starts before any service runs, so the list holds this test's broadcasts in
        // order. The index 1 used in the first test relies on that.
        seen = Services.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private String run(String action, long maxAge) throws Exception {
        // Every action gets the same extras, including the four resource arrays and
        // SAVE_AFTER_EXPANSION. So EXPAND always has station data, and LOAD carries these extras
        // too.
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Radio113620_PlaylistManager.class)
                .putExtra(Radio113620_PlaylistManager.EXTRA_FILENAME, "list.json")
                .putExtra(Radio113620_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge)
                .putExtra(Radio113620_PlaylistManager.EXTRA_SAVE_AFTER_EXPANSION, true)
                .putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113620_track_files)
                .putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113620_track_titles)
                .putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113620_track_descriptions)
                .putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113620_track_types);
        app.startService(intent);
        Services.runStarted();
        // The status is read only after the started service has run, so it reflects the action
        // just sent.
        return Radio113620_PlaylistManager.readStatus(app).name();
    }

    private String last() {
        // Example: an action of PREFIX + "broadcast.PLAYLIST_SAVED" yields "PLAYLIST_SAVED". If
        // nothing was recorded, get(-1) throws.
        return seen.get(seen.size() - 1).getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    @Test
    public void aMissingFileIsExpandedSavedAndThenLoadedWhileFresh() throws Exception {
        assertEquals("NOT_FOUND", run("LOAD", 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", last());

        // An empty built playlist must be set first. Without one, EXPAND reports ERROR_EXPANDING,
        // as the second test shows.
        Radio113620_PlaylistManager.setLastPlaylist(new Playlist.PlaylistBuilder("id", "title").build());
        assertEquals("SAVED", run("EXPAND", 0));
        // Broadcast 0 is the PLAYLIST_NOT_LOADED from the first load, so 1 is the expansion, and
        // the save comes after it.
        assertEquals("PLAYLIST_EXPANDED", seen.get(1).getAction().substring(PREFIX.length() + "broadcast.".length()));
        assertEquals("PLAYLIST_SAVED", last());
        // The expanded list holds 4 items, built from the Radio113620 track arrays that run
        // passes.
        assertEquals(4, Radio113620_PlaylistManager.getLastPlaylist().getCount());

        assertEquals("FRESH", run("LOAD", 86400000L));
        assertEquals("PLAYLIST_LOADED", last());
        // Sleeping 5 ms makes the saved file surely older than the 1 ms max age of the next load.
        Thread.sleep(5);
        assertEquals("STALE", run("LOAD", 1));
        assertEquals("STALE", seen.get(seen.size() - 1).getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void nothingToExpandOrSaveIsAnError() throws Exception {
        // No playlist was set in this test, so both expand and save fail and each ends with an
        // ERROR broadcast.
        assertEquals("ERROR_EXPANDING", run("EXPAND", 0));
        assertEquals("ERROR", last());
        assertEquals("ERROR_SAVING", run("SAVE", 0));
        assertEquals("ERROR", last());
    }
}
