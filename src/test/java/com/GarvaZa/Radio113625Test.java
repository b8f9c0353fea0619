/*
 * Writes a Radio113625 saved list that is two days old and holds one unreachable station, then
 * opens the screen. The screen must show the stations from its resource arrays instead, with the
 * last entry expanded into two. The manager must also have saved the new list with a fresh
 * timestamp.
 */
package com.GarvaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio113625's restore rule: its manager loads a saved list only while it is at most a day old. */
@RunWith(RobolectricTestRunner.class)
public class Radio113625Test {
    private static final String FILENAME = "Radio113625_playlist.json";

    @Test
    public void aSavedListOlderThanADayIsExpandedAnewAndSaved() throws Exception {
        Stations.standIns();
        Context app = RuntimeEnvironment.getApplication();
        // Two days is past the one-day limit, so this list, whose only station is titled gone,
        // must not be used.
        Stations.savedList(Radio113625.class, System.currentTimeMillis() - 2 * 86400000L, "",
                "http://127.0.0.1:8765/stream/gone", "gone");

        Activity screen = Stations.open(Radio113625.class);

        PlaylistAdapter adapter = Stations.playlistAdapter(screen);
        String[] files = screen.getResources().getStringArray(R.array.Radio113625_track_files);
        // The last entry, the stand-in's playlist, is expanded into its two streams.
        assertEquals(files.length + 1, adapter.getItemCount());
        assertEquals(files[0], ((AudioItem) adapter.getItem(0)).dataSource);
        // files.length - 1 is the position of the first of the two streams expanded from the last
        // entry.
        assertEquals("night", ((AudioItem) adapter.getItem(files.length - 1)).title);
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, FILENAME);
        // The file was rewritten during this start, so it is now less than a day old.
        assertTrue(System.currentTimeMillis() - saved.timestamp < 86400000L);
        // The saved list has the same expanded count as the one shown.
        assertEquals(files.length + 1, saved.createPlaylist(app).getCount());
    }
}
