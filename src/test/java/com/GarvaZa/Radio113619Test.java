/*
 * Opens the Radio113619 screen once to get its saved list file, backdates the file past a day, and
 * opens the screen again. The second start must reject the file as STALE, expand the station list
 * anew and write a fresh file. The broadcast recorder is set up only after the backdating, so only
 * the second start is counted.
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

/** Radio113619's own rule for restoring its list: a saved list older than a day is not used. */
@RunWith(RobolectricTestRunner.class)
public class Radio113619Test {
    private static final long DAY = 24L * 60L * 60L * 1000L;

    @Test
    public void aSavedListOlderThanADayIsExpandedAnewAndSavedAgain() throws Exception {
        Stations.standIns();
        Activity screen = Stations.open(Radio113619.class);
        File saved = new File(screen.getFilesDir(), "Radio113619_playlist.json");
        assertTrue(saved.exists());

        // One day plus one minute old, so the file is past the limit without depending on how long
        // the test takes.
        long stale = System.currentTimeMillis() - DAY - 60000L;
        Stations.writeSavedAt(saved, stale);

        List<Intent> notLoaded = Services.record(Radio113619_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        Activity again = Stations.open(Radio113619.class);

        assertEquals(1, notLoaded.size());
        assertEquals("STALE", notLoaded.get(0).getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS"));
        RecyclerView list = (RecyclerView) again.findViewById(R.id.recycler);
        assertEquals("night", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).title);
        long savedAt = Stations.savedAt(saved);
        // The rewritten time must be more than a day after the backdated one, which means it was
        // saved during the second start.
        assertTrue(savedAt > stale + DAY);
    }
}
