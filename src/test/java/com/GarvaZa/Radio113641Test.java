/*
 * Checks Radio113641's one-day limit for its saved list. A list twenty-three hours old is shown
 * and restamped. A list two days old is replaced by four expanded titles.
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
 * Radio113641's own rule for its saved list: a start shows it while it is at most a day old and
 * writes it back at once; an older one is expanded afresh from the resource arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113641Test {
    private static final String SAVED_STATION = "http://127.0.0.1:8765/stream/r113641_saved";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    @Test
    public void aSavedListADayOldAtMostIsShownAndWrittenBack() throws Exception {
        long hoursAgo = System.currentTimeMillis() - 23 * DateUtils.HOUR_IN_MILLIS;
        File saved = Stations.savedList(Radio113641.class, hoursAgo, SAVED_STATION);
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio113641.class)));
        // A restamp lands near now, more than twenty-two hours after the backdated time; an
        // untouched file would fail this check.
        assertTrue(savedAt(saved) > hoursAgo + 22 * DateUtils.HOUR_IN_MILLIS);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        Stations.savedList(Radio113641.class, System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS, SAVED_STATION);
        // Past a day, the expanded titles replace the saved station.
        assertEquals(Arrays.asList("Meadow Sound", "Lantern Jazz", "night", "day"),
                titles(Stations.open(Radio113641.class)));
    }
}
