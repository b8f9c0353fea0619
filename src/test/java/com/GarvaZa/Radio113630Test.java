/*
 * Exercises how Radio113630 treats its saved list by age. Each test writes a one-station list with
 * a chosen timestamp. It then either opens the screen and reads the row titles, or starts the
 * manager with a load intent and waits for the loaded broadcast. savedAt reloads the file to read
 * back the stamp last written.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Radio113630's own rules for its saved list: a start uses it while it is at most a day old and
 * writes it back at once, else expands afresh; the load intent its download-and-play hands on
 * takes a list of any age.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113630Test {
    private static final String SAVED = "Radio113630_playlist.json";
    private static final String SAVED_STATION = "http://127.0.0.1:8765/stream/113630_saved";
    private Context app;

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Loads the saved file with a fresh loader and returns its stored timestamp, so a write-back
     * shows up as a recent time.
     */
    private long savedAt() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, SAVED);
        return loader.timestamp;
    }

    @Test
    public void aSavedListLessThanADayOldIsShownAndWrittenBackAtOnce() throws Exception {
        Stations.savedList(Radio113630.class, System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS, SAVED_STATION);
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio113630.class)));
        // A written-back list is stamped within a minute of now; if it had not been written, it
        // would still be an hour old.
        assertTrue(System.currentTimeMillis() - savedAt() < DateUtils.MINUTE_IN_MILLIS);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        Stations.savedList(Radio113630.class, System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS, SAVED_STATION);
        // Two days is past the one-day limit, so the four expanded titles replace the saved
        // station.
        assertEquals(Arrays.asList("Meadow Melodies", "Riverside Radio", "night", "day"),
                titles(Stations.open(Radio113630.class)));
    }

    @Test
    public void theDownloadAndPlayLoadIntentTakesAListOfAnyAge() throws Exception {
        // Thirty days is far past the start's limit, so a successful load here shows that the load
        // intent applies no age check.
        Stations.savedList(Radio113630.class, System.currentTimeMillis() - 30 * DateUtils.DAY_IN_MILLIS, SAVED_STATION);
        // Recording begins before the service starts, so the loaded broadcast cannot be missed.
        List<Intent> loaded = Services.record(Radio113630_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        app.startService(Radio113630_PlaylistManager.createLoadIntent(app, SAVED));
        Services.runStarted();
        // Exactly one loaded broadcast is expected, and the manager's loaded list must start with
        // the saved station.
        assertEquals(1, loaded.size());
        assertEquals("Saved station", Radio113630_PlaylistManager.getLoadedPlaylist().getItem(0).title);
    }
}
