package com.GarvaZa;

import static com.GarvaZa.Stations.text;
import static com.GarvaZa.Stations.titles;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;

/**
 * Radio113626's own rule for its saved list: a start uses it while it is less than a day old, else
 * expands afresh; and a file's artist, album and year are read into its track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113626Test {
    /**
     * Loopback URL stored in the seeded list; the assertions compare titles only, never this URL.
     */
    private static final String SAVED_STATION = "http://127.0.0.1:8765/stream/r26saved";

    /**
     * Runs before every test, so no test depends on state left by another.
     */
    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    @Test
    public void aSavedListLessThanADayOldIsShown() throws Exception {
        // One hour back is inside the one-day window, so the saved entry is expected alone.
        Stations.savedList(Radio113626.class, System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS, SAVED_STATION);
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio113626.class)));
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        // Two days back is past the window, so the expected titles are the four from a fresh
        // expansion.
        Stations.savedList(Radio113626.class, System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS, SAVED_STATION);
        assertEquals(Arrays.asList("Tide Waves", "Lighthouse Lounge", "night", "day"),
                titles(Stations.open(Radio113626.class)));
    }

    @Test
    public void readsAFilesArtistAlbumAndYearIntoTheTrackInfo() throws Exception {
        Radio113626 screen = (Radio113626) Stations.open(Radio113626.class);
        // The shadow matches metadata by this exact path string, so the AudioItem below must be
        // built from the same string.
        String file = new File(screen.getFilesDir(), "song.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1970");

        Dialog dialog = Stations.showTrackInfo(screen, "pendingTrackInfoItem",
                new AudioItem(file, "A Song", "", AudioItem.TrackType.FILE));

        assertEquals("A Song", text(dialog, R.id.title_text));
        // Joining the three fields lets one assertion check artist, album and year in that order.
        assertEquals("The Band / Live / 1970", text(dialog, R.id.artist_text) + " / " + text(dialog, R.id.album_text)
                + " / " + text(dialog, R.id.year_text));
    }
}
