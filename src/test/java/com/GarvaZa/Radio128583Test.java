/*
 * Checks how Radio128583 chooses between a saved playlist and a freshly expanded one, based on the
 * saved file's age. The @Before step calls Stations.standIns(), so every test starts from the same
 * setup. Each test seeds the file with shuffle and repeat turned on, opens the screen, and then
 * inspects the rows, the activity's playlist field and the file's saved time.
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/**
 * Radio128583's own rules for its saved list: a start shows it while it is at most a day old,
 * sequential and with repeat off whatever it was saved with, and writes it back at once; an older
 * one is expanded afresh from the resource arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio128583Test {
    private static final String SAVED_STATION = "http://127.0.0.1:8765/stream/r128583_saved";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    @Test
    public void aSavedListADayOldAtMostIsShownSequentialWithRepeatOffAndWrittenBack() throws Exception {
        // Twenty-three hours back is just inside a day, so the saved list must still be used.
        long hoursAgo = System.currentTimeMillis() - 23 * DateUtils.HOUR_IN_MILLIS;
        File saved = Stations.savedShuffledRepeatingList(Radio128583.class, hoursAgo, SAVED_STATION);
        Activity screen = Stations.open(Radio128583.class);

        assertEquals(Arrays.asList("Saved station"), titles(screen));
        // Read by reflection from the activity's playlist field, because the modes are checked on
        // the object the screen holds.
        Playlist shown = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, shown.repeatMode);
        // hoursAgo plus 22 hours is one hour before now. The check passes only if opening the
        // screen rewrote the stamp to a time within that last hour.
        assertTrue(savedAt(saved) > hoursAgo + 22 * DateUtils.HOUR_IN_MILLIS);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        Stations.savedShuffledRepeatingList(Radio128583.class, System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS,
                SAVED_STATION);
        // A fresh expansion gives two stations followed by "night" and "day". The saved row does
        // not appear.
        assertEquals(Arrays.asList("Orchard Folk", "Tideline Blues", "night", "day"),
                titles(Stations.open(Radio128583.class)));
    }
}
