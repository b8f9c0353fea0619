/*
 * Checks that Radio113635 stops asking a station's server once a lookup has failed. While the
 * server is down, the first lookup shows only the station's title. The server is then restarted
 * with a new song title. The same station still shows only its title, while the second station
 * picks up the new song.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shoutcast.ShoutcastServer;

/**
 * Radio113635's own rule for track info: a station whose lookup failed is remembered, and its
 * track info then shows the station alone without asking its server again.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113635Test {
    private Radio113635 screen;

    /**
     * Sets the screen's item from the adapter, shows the dialog and waits for the track-info
     * dialog. It returns that dialog already dismissed, so the caller only reads its views.
     */
    private Dialog trackInfo(int position) throws Exception {
        screen.trackInfoItem = (AudioItem) Stations.playlistAdapter(screen).getItem(position);
        screen.showDialog(3);
        Dialog dialog = Stations.awaitTrackInfoDialog();
        dialog.dismiss();
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates
        // one: the next lookup's dialog is built anew so that it shows that lookup's text.
        screen.removeDialog(2);
        return dialog;
    }

    @Test
    public void aStationWhoseLookupFailedIsNotLookedUpAgain() throws Exception {
        Stations.standIns();
        screen = (Radio113635) Stations.open(Radio113635.class);
        String[] titles = screen.getResources().getStringArray(R.array.Radio113635_track_titles);

        ShoutcastServer.stop();
        try {
            assertEquals(titles[0], text(trackInfo(0), R.id.title_text));
        } finally {
            ShoutcastServer.start().setSongTitle("Back On Air");
        }

        Dialog again = trackInfo(0);
        assertEquals(titles[0], text(again, R.id.title_text));
        assertEquals(View.GONE, again.findViewById(R.id.shoutcast_text).getVisibility());
        // Position 1 never failed, so it is still looked up and ends with the restarted server's
        // song title.
        assertTrue(text(trackInfo(1), R.id.title_text).endsWith("Back On Air"));
    }
}
