package com.GarvaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import shoutcast.ShoutcastServer;

/**
 * Radio113640's own rules: a saved list less than a day old is shown with repeat off and shuffle
 * off and written back at once, an older one is expanded afresh; a failed track-info lookup shows
 * the station alone and says which stream gave nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113640Test {
    private static final String SAVED = "Radio113640_playlist.json";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    /** A list an earlier run saved, shuffled and repeating, with one station of its own, written at savedAt. */
    private static File savedList(long savedAt) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio113640.class.getName(), "Earlier")
                .addItems(new String[] {"http://127.0.0.1:8765/stream/r113640_saved"}, new String[] {"Saved station"},
                        null, new String[] {"stream"});
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(builder.build()).save(context, SAVED);
        File file = context.getFileStreamPath(SAVED);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", savedAt);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static long savedAt(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
    }

    private static PlaylistAdapter list(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void aSavedListLessThanADayOldIsShownWithItsModesResetAndWrittenBack() throws Exception {
        long hourAgo = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
        File saved = savedList(hourAgo);
        Activity screen = Stations.open(Radio113640.class);

        assertEquals(1, list(screen).getItemCount());
        assertEquals("Saved station", ((AudioItem) list(screen).getItem(0)).title);
        Playlist shown = Services.get(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, shown.repeatMode);
        assertTrue(savedAt(saved) > hourAgo);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        savedList(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        PlaylistAdapter adapter = list(Stations.open(Radio113640.class));
        assertEquals(4, adapter.getItemCount());
        assertEquals("Harbour Swing", ((AudioItem) adapter.getItem(0)).title);
        assertEquals("day", ((AudioItem) adapter.getItem(3)).title);
    }

    @Test
    public void aFailedLookupShowsTheStationAloneAndNamesTheStream() throws Exception {
        Activity screen = Stations.open(Radio113640.class);
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(0);
        AudioItem station = (AudioItem) list(screen).getItem(0);

        ShoutcastServer.stop();
        try {
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            row.createContextMenu(menu);
            MenuItem info = null;
            for (int i = 0; i < menu.size(); i++) {
                if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
                    info = menu.getItem(i);
                }
            }
            assertNotNull(info);
            screen.onContextItemSelected(info);
            Services.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();

            assertEquals(station.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            assertTrue(ShadowToast.showedToast(screen.getString(R.string.metadata_error, station.dataSource)));
        } finally {
            ShoutcastServer.start();
        }
    }
}
