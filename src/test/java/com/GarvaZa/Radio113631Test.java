/*
 * Covers two Radio113631 behaviours through its manager's broadcasts and its track-info dialog.
 * The first test opens the screen once so that a saved list exists. It then backdates that file,
 * records four broadcasts and opens the screen again, expecting a load followed by a save. The
 * second test stops the stream server for one track-info request and then restarts it. A later
 * request must still show the station title alone.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.savedAt;
import static com.GarvaZa.Stations.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.List;

import shoutcast.ShoutcastServer;

/**
 * Radio113631's own rules: a saved list it loads is saved back at once, so its day of freshness
 * starts anew; and a stream whose track-info lookup failed is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113631Test {
    /**
     * Action names are this prefix plus the broadcast name; recording all four lets the order
     * check catch an expansion or a failed load.
     */
    private static final String PREFIX = "com.GarvaZa.Radio113631.PlaylistManager.broadcast.";

    @Test
    public void aLoadedListIsSavedBackSoItsAgeStartsAnew() throws Exception {
        Stations.standIns();
        Activity screen = Stations.open(Radio113631.class);
        File saved = new File(screen.getFilesDir(), "Radio113631_playlist.json");
        // Twenty-three hours keeps the list under a day old, so it is loaded rather than expanded.
        long old = System.currentTimeMillis() - 23 * DateUtils.HOUR_IN_MILLIS;
        Stations.writeSavedAt(saved, old);

        List<Intent> received = Services.record(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED",
                PREFIX + "PLAYLIST_EXPANDED", PREFIX + "PLAYLIST_SAVED");
        Stations.open(Radio113631.class);

        assertEquals(PREFIX + "PLAYLIST_LOADED", received.get(0).getAction());
        assertEquals(PREFIX + "PLAYLIST_SAVED", received.get(1).getAction());
        // A saved-back file is stamped near now, more than twenty-two hours after the backdated
        // time; an untouched file would equal that time.
        assertTrue(savedAt(saved) > old + 22 * DateUtils.HOUR_IN_MILLIS);
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotAskedAgain() throws Exception {
        Stations.standIns();
        Activity screen = Stations.open(Radio113631.class);
        Stations.layOut(screen);
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(0);
        // The row's title is the station name, which the later dialog must show on its own.
        String station = ((TextView) row.findViewById(R.id.title)).getText().toString();

        ShoutcastServer.stop();
        try {
            trackInfo(screen, row).dismiss();
            // Robolectric prepares a managed dialog only when it creates it, so the next showing
            // is made anew as a device would refill it.
            screen.removeDialog(2);
        } finally {
            ShoutcastServer.start();
        }
        // The server answers again, so only the screen's rule keeps it from being asked.
        new URL(ShoutcastServer.start().url("/7.html")).openStream().close();

        Dialog dialog = trackInfo(screen, row);
        assertEquals(station, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // Hidden stream text shows that the dialog used no fresh lookup result, even though the
        // server was answering.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
