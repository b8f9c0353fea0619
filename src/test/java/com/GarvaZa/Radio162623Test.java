/*
 * Checks that Radio162623 keeps a saved playlist up to a day old and rewrites it, and that it
 * expands a fresh list from its resources when the file is older. After the @Before call to
 * Stations.standIns(), each test seeds the file through Stations.savedList, opens the screen and
 * compares the row titles.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.savedAt;
import static com.GarvaZa.Stations.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * Radio162623's own rule for its saved list: a start shows it while it is at most a day old and
 * writes it back at once; an older one is expanded afresh from the resource arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio162623Test {
    private static final String SAVED_STATION = "http://127.0.0.1:8765/stream/r162623_saved";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    @Test
    public void aSavedListADayOldAtMostIsShownAndWrittenBack() throws Exception {
        // Twenty-three hours back stays inside the day, so the file must be used.
        long hoursAgo = System.currentTimeMillis() - 23 * DateUtils.HOUR_IN_MILLIS;
        File saved = Stations.savedList(Radio162623.class, hoursAgo, SAVED_STATION);
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio162623.class)));
        // Passing requires a saved time newer than one hour ago, so the open must have rewritten
        // the file.
        assertTrue(savedAt(saved) > hoursAgo + 22 * DateUtils.HOUR_IN_MILLIS);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        Stations.savedList(Radio162623.class, System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS, SAVED_STATION);
        // The expanded rows: two stations, then "night" and "day".
        assertEquals(Arrays.asList("Cove Radio", "Heath Waves", "night", "day"),
                titles(Stations.open(Radio162623.class)));
    }
}
