/*
 * Exercises two Radio128584 behaviours: remembering a failed track info lookup for each stream,
 * and rewriting a loaded playlist file straight away. The first test stops ShoutcastServer so that
 * a lookup fails, restarts it, then shows the dialog again for the same row and for another row.
 * The second test ages the saved file, records the playlist manager's local broadcasts and reopens
 * the screen. The local trackInfo wrapper removes the dialog after each showing, so every look
 * builds a new one.
 */
package com.GarvaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import shoutcast.ShoutcastServer;

/**
 * Radio128584's own rules: a stream whose track info lookup failed is remembered, and its next
 * track info shows the station alone without asking its server again (other streams are still
 * looked up); a saved list it loads is saved back at once, so its day of freshness starts anew.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio128584Test {
    private static Dialog trackInfo(Activity screen, int position) throws Exception {
        Dialog dialog = Stations.trackInfo(screen, position);
        // Robolectric prepares a managed dialog only when it creates it (a device prepares it at
        // every showing), so the next look gets a new one.
        screen.removeDialog(2);
        return dialog;
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotLookedUpAgain() throws Exception {
        Stations.standIns();
        Activity screen = Stations.open(Radio128584.class);
        Stations.layOut(screen);

        // Stopping the server before the first look makes that lookup fail. The shoutcast text is
        // hidden as a result.
        ShoutcastServer.stop();
        assertEquals(View.GONE, trackInfo(screen, 0).findViewById(R.id.shoutcast_text).getVisibility());
        // The server is back up before the second look, so a hidden row then can only come from
        // the remembered failure.
        ShoutcastServer.start();

        Dialog again = trackInfo(screen, 0);
        assertEquals(View.GONE, again.findViewById(R.id.shoutcast_text).getVisibility());
        // With no stream data, the title is entry 0 of Radio128584_track_titles, the entry for the
        // same row.
        assertEquals(screen.getResources().getStringArray(R.array.Radio128584_track_titles)[0],
                ((TextView) again.findViewById(R.id.title_text)).getText().toString());
        // Row 1 is another stream and the server is up, so its lookup runs and the shoutcast text
        // shows. This proves the failure is remembered per stream, not for the whole screen.
        assertEquals(View.VISIBLE, trackInfo(screen, 1).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aLoadedListIsSavedBackSoItsAgeStartsAnew() throws Exception {
        String prefix = "com.GarvaZa.Radio128584.PlaylistManager.broadcast.";
        Stations.standIns();
        Activity screen = Stations.open(Radio128584.class);
        File saved = new File(screen.getFilesDir(), "Radio128584_playlist.json");
        // Twenty-three hours keeps the file inside a day, so the next open loads it rather than
        // expanding afresh.
        long old = System.currentTimeMillis() - 23 * DateUtils.HOUR_IN_MILLIS;
        Stations.writeSavedAt(saved, old);

        // Recording starts after the first open, so only the second open's broadcasts are captured
        // and index 0 is its first event.
        List<Intent> received = Services.record(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
                prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED");
        Stations.open(Radio128584.class);

        assertEquals(prefix + "PLAYLIST_LOADED", received.get(0).getAction());
        assertEquals(prefix + "PLAYLIST_SAVED", received.get(1).getAction());
        JSONObject json = Stations.readJson(saved);
        // The JSON timestamp must exceed old plus 22 hours, which means it now lies within the
        // last hour.
        assertTrue(json.getLong("timestamp") > old + 22 * DateUtils.HOUR_IN_MILLIS);
    }
}
