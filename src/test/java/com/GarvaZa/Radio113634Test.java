/*
 * Checks Radio113634's saved-list rule on both sides of one day. Each test writes a one-station
 * list with a backdated stamp and opens the screen. At twenty-three hours old, the saved station
 * is shown and the file is restamped. At twenty-five hours old, the expanded titles appear
 * instead.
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
 * Radio113634's own rule for its saved list: a start uses it while it is at most a day old and
 * saves it again at once (so the day starts anew); an older one is expanded afresh.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113634Test {
    private static final String SAVED_STATION = "http://127.0.0.1:8765/stream/r113634_saved";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    @Test
    public void aSavedListLessThanADayOldIsShownAndSavedAgain() throws Exception {
        File saved = Stations.savedList(Radio113634.class,
                System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS), SAVED_STATION);
        // Taken after the file is written and before the screen opens, so any restamp made during
        // the start is at least this value.
        long start = System.currentTimeMillis();
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio113634.class)));
        assertTrue(savedAt(saved) >= start);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        Stations.savedList(Radio113634.class,
                System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS + DateUtils.HOUR_IN_MILLIS), SAVED_STATION);
        // An hour past the day, the saved station is dropped and the four expanded titles are
        // shown.
        assertEquals(Arrays.asList("Meadow Songs", "City Lights", "night", "day"),
                titles(Stations.open(Radio113634.class)));
    }
}
