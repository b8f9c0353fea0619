/*
 * Compares two starts of Radio113626 with a saved list that holds one station. When the list is
 * one hour old, it is shown as it is. When it is two days old, the list is expanded again and the
 * screen shows four titles.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.titles;
import static org.junit.Assert.assertEquals;

import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Radio113626's own rule for its saved list: a start uses it while it is less than a day old, else expands afresh. */
@RunWith(RobolectricTestRunner.class)
public class Radio113626Test {
    private static final String SAVED_STATION = "http://127.0.0.1:8765/stream/r26saved";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    @Test
    public void aSavedListLessThanADayOldIsShown() throws Exception {
        Stations.savedList(Radio113626.class, System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS, SAVED_STATION);
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio113626.class)));
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        // Two days is past the one-day limit, so the file is ignored.
        Stations.savedList(Radio113626.class, System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS, SAVED_STATION);
        // The saved station's title is absent, so the list shown came from expansion, not from the
        // file.
        assertEquals(Arrays.asList("Tide Waves", "Lighthouse Lounge", "night", "day"),
                titles(Stations.open(Radio113626.class)));
    }
}
