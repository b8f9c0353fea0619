/*
 * Drives Radio128580 through the Stations helpers to check two things: how it treats a saved
 * playlist file according to the file's age, and how its track info dialog titles a playing
 * stream. Each test calls Stations.standIns() first. It then seeds either a saved list or a song
 * title on ShoutcastServer, opens the screen, and reads back the row titles, the file's saved time
 * or the dialog text.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.savedAt;
import static com.GarvaZa.Stations.titles;
import static com.GarvaZa.Stations.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import shoutcast.ShoutcastServer;

/**
 * Radio128580's own rules: a saved list less than a day old is shown and written back at once, an
 * older one is expanded afresh; and its track info titles a stream's song under the station, a
 * blank line between.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio128580Test {
    /**
     * The only entry in the seeded list. The tests expect its row to read "Saved station", a title
     * that no freshly expanded list contains.
     */
    private static final String SAVED_STATION = "http://127.0.0.1:8765/stream/r128580_saved";

    @Test
    public void aSavedListLessThanADayOldIsShownAndWrittenBack() throws Exception {
        Stations.standIns();
        // One hour back is well inside the one-day limit. The later check only needs the rewritten
        // time to be newer than this.
        long hourAgo = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
        File saved = Stations.savedList(Radio128580.class, hourAgo, SAVED_STATION);
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio128580.class)));
        assertTrue(savedAt(saved) > hourAgo);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        Stations.standIns();
        // Two days back is past the limit, so the rows must come from the resource arrays: two
        // stations, then "night" and "day".
        Stations.savedList(Radio128580.class, System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS, SAVED_STATION);
        assertEquals(Arrays.asList("Orchard Sounds", "Platform Nine", "night", "day"),
                titles(Stations.open(Radio128580.class)));
    }

    @Test
    public void theTrackInfoTitleIsTheStationABlankLineAndTheSong() throws Exception {
        ShoutcastServer server = Stations.standIns();
        // Set before the screen opens, so this is the song the stream reports when the dialog
        // looks it up.
        server.setSongTitle("Evening Song");
        Activity screen = Stations.open(Radio128580.class);
        Stations.layOut(screen);
        // Position 0 is the first expanded row, Orchard Sounds. Its view exists only after layOut
        // has measured the RecyclerView.
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(0);

        Dialog dialog = trackInfo(screen, row);

        // The expected title uses the separator the JVM reports, twice: for this row it reads
        // "Orchard Sounds", two separators, then "Evening Song".
        String separator = System.getProperty("line.separator");
        assertEquals("Orchard Sounds" + separator + separator + "Evening Song",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
