/*
 * Checks Radio113642's saved list against the one-day limit. Each test writes a one-station list,
 * saved with shuffle and repeat on and a backdated stamp, and then opens the screen. For an
 * hour-old list, it checks the shown titles, the audio service's reset modes and the file's later
 * stamp. A two-day-old list yields four expanded titles.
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
 * Radio113642's own rules for its saved list: a start shows it while it is less than a day old,
 * in order and with repeat off whatever was saved with it, and writes it back at once; an older
 * one is expanded afresh.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113642Test {
    private static final String SAVED_STATION = "http://127.0.0.1:8765/stream/r113642_saved";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    @Test
    public void aSavedListLessThanADayOldIsShownInOrderWithoutRepeatAndWrittenBack() throws Exception {
        long hourAgo = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
        File saved = Stations.savedShuffledRepeatingList(Radio113642.class, hourAgo, SAVED_STATION);
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio113642.class)));
        // The modes are checked on the playlist the audio service holds after the start.
        Playlist shown = Services.get(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, shown.repeatMode);
        // A later stamp shows the reset list was also written back to the file.
        assertTrue(savedAt(saved) > hourAgo);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        Stations.savedShuffledRepeatingList(Radio113642.class, System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS,
                SAVED_STATION);
        // Past a day, the saved station and its modes are dropped in favour of the expanded list.
        assertEquals(Arrays.asList("Harbour Lights", "Orchard Strings", "night", "day"),
                titles(Stations.open(Radio113642.class)));
    }
}
