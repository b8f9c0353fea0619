package com.GarvaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import shoutcast.ShoutcastServer;

/**
 * Radio113635's own rule for track info: a station whose lookup failed is remembered, and its
 * track info then shows the station alone without asking its server again.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113635Test {
    private Radio113635 screen;

    private Dialog trackInfo(int position) throws Exception {
        screen.trackInfoItem = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).getItem(position);
        screen.showDialog(3);
        Services.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates
        // one: the next lookup's dialog is built anew so that it shows that lookup's text.
        screen.removeDialog(2);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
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
        assertTrue(text(trackInfo(1), R.id.title_text).endsWith("Back On Air"));
    }
}
