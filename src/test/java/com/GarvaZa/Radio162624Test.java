/*
 * Covers how Radio162624 restores a saved playlist. A file an hour old is shown with shuffle and
 * repeat reset and is stamped anew; a file two days old is replaced by the station arrays. Here
 * the modes are read from the playlist of the AudioService instance held by Services, not from a
 * field of the activity.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.savedAt;
import static com.GarvaZa.Stations.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * Radio162624's own rules: a saved list less than a day old is shown with repeat and shuffle off
 * and written back at once; an older one is expanded afresh from the station arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio162624Test {
    private static final String SAVED_STATION = "http://127.0.0.1:8765/stream/r162624_saved";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    @Test
    public void aSavedListLessThanADayOldIsShownWithItsModesResetAndWrittenBack() throws Exception {
        long hourAgo = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
        // The file is seeded with shuffle and repeat on, so the SEQUENTIAL and OFF checks below
        // pass only if loading resets them.
        File saved = Stations.savedShuffledRepeatingList(Radio162624.class, hourAgo, SAVED_STATION);
        Activity screen = Stations.open(Radio162624.class);

        assertEquals(Arrays.asList("Saved station"), titles(screen));
        // Services.get returns the AudioService instance already in its map if one was put there
        // during the open; otherwise it creates one.
        Playlist shown = Services.get(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, shown.repeatMode);
        // Only needs a time later than an hour ago, which a rewrite during the open provides.
        assertTrue(savedAt(saved) > hourAgo);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        Stations.savedShuffledRepeatingList(Radio162624.class, System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS,
                SAVED_STATION);
        assertEquals(Arrays.asList("Lighthouse Blues", "Meadow Strings", "night", "day"),
                titles(Stations.open(Radio162624.class)));
    }
}
