/*
 * Tests Radio113640's saved list and its failed track-info lookup. The list tests write a
 * shuffled, repeating one-station file with a backdated stamp. Opening the screen then shows
 * either that station, with the audio service's playlist reset to sequential and off, or the four
 * expanded items. The lookup test stops the stream server, opens track info for the first row and
 * restarts the server in a finally block, so later tests find it running.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.playlistAdapter;
import static com.GarvaZa.Stations.savedAt;
import static com.GarvaZa.Stations.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import shoutcast.ShoutcastServer;

/**
 * Radio113640's own rules: a saved list less than a day old is shown with repeat off and shuffle
 * off and written back at once, an older one is expanded afresh; a failed track-info lookup shows
 * the station alone and says which stream gave nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113640Test {
    private static final String SAVED_STATION = "http://127.0.0.1:8765/stream/r113640_saved";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    @Test
    public void aSavedListLessThanADayOldIsShownWithItsModesResetAndWrittenBack() throws Exception {
        long hourAgo = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
        // The file is saved with shuffle and repeat on, so reading SEQUENTIAL and OFF afterwards
        // shows that the start reset them.
        File saved = Stations.savedShuffledRepeatingList(Radio113640.class, hourAgo, SAVED_STATION);
        Activity screen = Stations.open(Radio113640.class);

        assertEquals(1, playlistAdapter(screen).getItemCount());
        assertEquals("Saved station", ((AudioItem) playlistAdapter(screen).getItem(0)).title);
        // The modes are read from the playlist the audio service holds after the start, not from
        // the adapter.
        Playlist shown = Services.get(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, shown.repeatMode);
        // A stamp later than the backdated hour shows the list was written back as well as shown.
        assertTrue(savedAt(saved) > hourAgo);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        Stations.savedShuffledRepeatingList(Radio113640.class, System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS,
                SAVED_STATION);
        PlaylistAdapter adapter = playlistAdapter(Stations.open(Radio113640.class));
        // The expanded list has four items, from its first station through to the item titled day.
        assertEquals(4, adapter.getItemCount());
        assertEquals("Harbour Swing", ((AudioItem) adapter.getItem(0)).title);
        assertEquals("day", ((AudioItem) adapter.getItem(3)).title);
    }

    @Test
    public void aFailedLookupShowsTheStationAloneAndNamesTheStream() throws Exception {
        Activity screen = Stations.open(Radio113640.class);
        Stations.layOut(screen);
        // Row 0 exists only after layout, which is why the screen is laid out first.
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(0);
        AudioItem station = (AudioItem) playlistAdapter(screen).getItem(0);

        ShoutcastServer.stop();
        try {
            Dialog dialog = trackInfo(screen, row);

            assertEquals(station.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            // The stream text stays hidden, because the failed lookup gave nothing to show.
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            // The toast is the metadata_error string filled with the stream's data source, so it
            // names the stream that failed.
            assertTrue(ShadowToast.showedToast(screen.getString(R.string.metadata_error, station.dataSource)));
        } finally {
            ShoutcastServer.start();
        }
    }
}
