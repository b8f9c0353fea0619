/*
 * Checks how Shoutcastradio_1603974110_4ae3d73e22 restores its list across two opens of the
 * screen. The first open writes the saved playlist file. The test then records the
 * PlaylistManager's LOADED, EXPANDED or NOT_LOADED broadcasts and opens the screen again. For a
 * stale file, the saved time is moved back a day and a minute first, and the test expects a STALE
 * status, the same rows and a rewritten file.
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

/**
 * Shoutcastradio_1603974110_4ae3d73e22's own rule for restoring its list: a saved list is loaded
 * while it is at most a day old; an older one is not used, the list is expanded anew and saved again.
 */
@RunWith(RobolectricTestRunner.class)
public class Shoutcastradio_1603974110_4ae3d73e22Test {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The L suffixes keep the arithmetic in long.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;

    @Test
    public void aSavedListOfLessThanADayIsLoadedAsItIs() throws Exception {
        Stations.standIns();
        // The first open writes the saved list that the second open then loads.
        Stations.open(Shoutcastradio_1603974110_4ae3d73e22.class);

        // Recording starts after the first open, so only the second open's broadcasts are counted.
        List<Intent> loaded = Services.record(Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.ACTION_PLAYLIST_LOADED,
                Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        Activity again = Stations.open(Shoutcastradio_1603974110_4ae3d73e22.class);

        // Exactly one broadcast, and that one LOADED, means no expansion ran.
        assertEquals(1, loaded.size());
        assertEquals(Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.ACTION_PLAYLIST_LOADED, loaded.get(0).getAction());
        RecyclerView list = (RecyclerView) again.findViewById(R.id.recycler);
        // Index 2 reads "night", the third row that an expanded list also has.
        assertEquals("night", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).title);
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAnewAndSavedAgain() throws Exception {
        Stations.standIns();
        Activity screen = Stations.open(Shoutcastradio_1603974110_4ae3d73e22.class);
        File saved = new File(screen.getFilesDir(), "Shoutcastradio_1603974110_4ae3d73e22_playlist.json");
        // The first open must already have written the file, or the age change below would have
        // nothing to act on.
        assertTrue(saved.exists());

        // One day and one minute old, just past the limit.
        long stale = System.currentTimeMillis() - DAY - 60000L;
        Stations.writeSavedAt(saved, stale);

        List<Intent> notLoaded = Services.record(Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        Activity again = Stations.open(Shoutcastradio_1603974110_4ae3d73e22.class);

        assertEquals(1, notLoaded.size());
        // The status extra carries the reason the file was not used. STALE is the age case.
        assertEquals("STALE", notLoaded.get(0).getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS"));
        RecyclerView list = (RecyclerView) again.findViewById(R.id.recycler);
        assertEquals("night", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).title);
        long savedAt = Stations.savedAt(saved);
        // stale plus DAY is one minute before now, so the file must have been rewritten within
        // that last minute.
        assertTrue(savedAt > stale + DAY);
    }
}
