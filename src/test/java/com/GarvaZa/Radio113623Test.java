/*
 * Checks Radio113623's restore on a second start. The screen is opened once so its list file
 * exists, and the file's saved time is set to 25 hours ago. The second start must broadcast
 * PLAYLIST_NOT_LOADED with status STALE, then PLAYLIST_EXPANDED, and end with the expanded
 * stations in the list view.
 */
package com.GarvaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Radio113623's own restore rule: its saved station list is used for one day, then expanded anew. */
@RunWith(RobolectricTestRunner.class)
public class Radio113623Test {
    /**
     * Broadcast actions are spelled out in full here instead of being taken from a manager class.
     */
    private static final String PREFIX = "com.GarvaZa.Radio113623.PlaylistManager.broadcast.";

    @Test
    public void aSavedListOlderThanADayIsExpandedAnew() throws Exception {
        Stations.standIns();
        Activity screen = Stations.open(Radio113623.class);
        File saved = new File(screen.getFilesDir(), "Radio113623_playlist.json");
        assertTrue(saved.exists());
        // 25 hours is one hour past the one-day limit.
        Stations.writeSavedAt(saved, System.currentTimeMillis() - 25 * 60 * 60 * 1000L);

        List<Intent> received = Services.record(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED",
                PREFIX + "PLAYLIST_EXPANDED");
        Activity again = Stations.open(Radio113623.class);

        // Order matters here: the rejection must come first, then the expansion.
        assertEquals(PREFIX + "PLAYLIST_NOT_LOADED", received.get(0).getAction());
        assertEquals("STALE", received.get(0).getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS"));
        assertEquals(PREFIX + "PLAYLIST_EXPANDED", received.get(1).getAction());
        RecyclerView list = (RecyclerView) again.findViewById(R.id.recycler);
        assertEquals("night", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).title);
    }
}
