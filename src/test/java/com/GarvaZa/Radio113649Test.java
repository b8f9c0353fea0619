/*
 * Tests Radio113649's saved-list rules and its retrying of failed stream lookups. The list tests
 * write a shuffled, repeating one-station file with a backdated stamp and open the screen. They
 * then read either the row titles or the rewritten JSON, whose timestamp, shuffleMode and
 * repeatMode keys show what was saved back. The lookup test fails one request with the server
 * stopped, rebuilds the dialog and restarts the server. It expects the next request to fill the
 * stream text.
 */
package com.GarvaZa;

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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import shoutcast.ShoutcastServer;

/**
 * Radio113649's own rules: a saved list less than a day old is shown and written back at once, with
 * its shuffle and repeat modes reset to sequential and off; an older one is expanded afresh; and a
 * stream whose track-info lookup failed is asked again the next time.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113649Test {
    private static final String SAVED_STATION = "http://127.0.0.1:8765/stream/r113649_saved";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    @Test
    public void aSavedListLessThanADayOldIsShownAndWrittenBackWithItsModesReset() throws Exception {
        long old = System.currentTimeMillis() - 23 * DateUtils.HOUR_IN_MILLIS;
        File saved = Stations.savedShuffledRepeatingList(Radio113649.class, old, SAVED_STATION);
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio113649.class)));
        // The file is read as raw JSON, so the modes are checked exactly as they were stored.
        JSONObject written = Stations.readJson(saved);
        assertTrue(written.getLong("timestamp") > old + 22 * DateUtils.HOUR_IN_MILLIS);
        // The file was saved with shuffle and repeat on, so these values show that the write-back
        // reset them.
        assertEquals("SEQUENTIAL", written.getString("shuffleMode"));
        assertEquals("OFF", written.getString("repeatMode"));
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        Stations.savedShuffledRepeatingList(Radio113649.class, System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS,
                SAVED_STATION);
        // Two days is past the limit, so the expanded titles replace the saved station.
        assertEquals(Arrays.asList("Beacon Evenings", "Orchard Swing", "night", "day"),
                titles(Stations.open(Radio113649.class)));
    }

    @Test
    public void aStreamWhoseLookupFailedIsAskedAgain() throws Exception {
        Activity screen = Stations.open(Radio113649.class);
        Stations.layOut(screen);
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(0);

        ShoutcastServer.stop();
        try {
            Dialog failed = trackInfo(screen, row);
            // A failed lookup leaves the stream text hidden; the same view becomes visible later
            // only if the screen asks again.
            assertEquals(View.GONE, failed.findViewById(R.id.shoutcast_text).getVisibility());
            failed.dismiss();
            // Robolectric prepares a managed dialog only when it creates it, so the next showing
            // is made anew as a device would refill it.
            screen.removeDialog(2);
        } finally {
            // Restarting in the finally block keeps the server up for the next request, even if a
            // check above fails.
            ShoutcastServer.start();
        }

        Dialog dialog = trackInfo(screen, row);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The text contains the test server's bitrate formatted with metadata_bitrate, so it came
        // from a new lookup.
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(screen.getString(R.string.metadata_bitrate, ShoutcastServer.BITRATE)));
    }
}
