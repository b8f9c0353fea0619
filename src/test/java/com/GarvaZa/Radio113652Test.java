/*
 * Tests two Radio113652 behaviours: a start that defers to an expansion already running in its
 * manager, and not re-asking a stream whose lookup failed. The first test stores the EXPANDING
 * status in the manager's shared preferences before opening the screen. It then plays the
 * manager's part by setting the shared playlist from the resource arrays and sending the expanded
 * broadcast. The second test stops the server for one lookup and checks that a later lookup shows
 * the station alone.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.List;

import shoutcast.ShoutcastServer;

/**
 * Radio113652's own rules: a start while its manager is still expanding begins no load of its own
 * and takes the list from that expansion; and a stream whose track-info lookup failed is not asked
 * again.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113652Test {
    private static final String PREFIX = "com.GarvaZa.Radio113652.PlaylistManager.broadcast.";

    @Test
    public void aStartWhileTheManagerExpandsWaitsForThatExpansion() throws Exception {
        Stations.standIns();
        // The status must be stored before the screen opens, since the start reads it; commit
        // writes it synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.GarvaZa.Radio113652.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        List<Intent> received = Services.record(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED",
                PREFIX + "PLAYLIST_EXPANDED", PREFIX + "ERROR");
        Activity screen = Stations.open(Radio113652.class);

        // No broadcast at all means the start neither loaded nor expanded a list of its own.
        assertTrue(received.isEmpty());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // With no list yet the recycler has no adapter, and the refresh item holds an action view
        // while waiting.
        assertNull(list.getAdapter());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio113652.class.getName(), "");
        // The shared playlist is set before the broadcast, so the screen can take it from the
        // manager when the broadcast arrives.
        Radio113652_PlaylistManager.setSharedPlaylist(builder.setTracksFromArray(screen, R.array.Radio113652_track_files,
                R.array.Radio113652_track_titles, R.array.Radio113652_track_descriptions, R.array.Radio113652_track_types).build());
        Intent expanded = new Intent(PREFIX + "PLAYLIST_EXPANDED");
        // Adding the default category means the intent matches only a receiver filter that also
        // lists that category.
        expanded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(expanded);
        // Idling delivers the broadcast and runs the screen's handling before the checks.
        Services.idle();

        // The three rows come from the list set as shared, so the screen used that expansion's
        // result.
        assertEquals(3, list.getAdapter().getItemCount());
        // The cleared action view shows the waiting state has ended.
        assertNull(refresh.getActionView());
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotAskedAgain() throws Exception {
        Stations.standIns();
        Activity screen = Stations.open(Radio113652.class);
        Stations.layOut(screen);
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(0);
        // The row's title is the station name, which the later dialog must show alone.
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
        // Hidden stream text shows the screen kept the station's title without asking the
        // answering server again.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
