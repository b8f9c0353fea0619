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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shoutcast.ShoutcastServer;

/**
 * Radio113649's own rules: a saved list less than a day old is shown and written back at once, with
 * its shuffle and repeat modes reset to sequential and off; an older one is expanded afresh; and a
 * stream whose track-info lookup failed is asked again the next time.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113649Test {
    private static final String SAVED = "Radio113649_playlist.json";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    /** A list an earlier run saved, with one station of its own, shuffled and repeating, written at savedAt. */
    private static File savedList(long savedAt) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio113649.class.getName(), "Earlier")
                .addItems(new String[] {"http://127.0.0.1:8765/stream/r113649_saved"}, new String[] {"Saved station"},
                        null, new String[] {"stream"});
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(builder.build()).save(context, SAVED);
        File file = context.getFileStreamPath(SAVED);
        JSONObject json = json(file);
        json.put("timestamp", savedAt);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static JSONObject json(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static List<String> titles(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    @Test
    public void aSavedListLessThanADayOldIsShownAndWrittenBackWithItsModesReset() throws Exception {
        long old = System.currentTimeMillis() - 23 * DateUtils.HOUR_IN_MILLIS;
        File saved = savedList(old);
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio113649.class)));
        JSONObject written = json(saved);
        assertTrue(written.getLong("timestamp") > old + 22 * DateUtils.HOUR_IN_MILLIS);
        assertEquals("SEQUENTIAL", written.getString("shuffleMode"));
        assertEquals("OFF", written.getString("repeatMode"));
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        savedList(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        assertEquals(Arrays.asList("Beacon Evenings", "Orchard Swing", "night", "day"),
                titles(Stations.open(Radio113649.class)));
    }

    private static Dialog trackInfo(Activity screen, View row) throws Exception {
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
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aStreamWhoseLookupFailedIsAskedAgain() throws Exception {
        Activity screen = Stations.open(Radio113649.class);
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(0);

        ShoutcastServer.stop();
        try {
            Dialog failed = trackInfo(screen, row);
            assertEquals(View.GONE, failed.findViewById(R.id.shoutcast_text).getVisibility());
            failed.dismiss();
            // Robolectric prepares a managed dialog only when it creates it, so the next showing
            // is made anew as a device would refill it.
            screen.removeDialog(2);
        } finally {
            ShoutcastServer.start();
        }

        Dialog dialog = trackInfo(screen, row);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(screen.getString(R.string.metadata_bitrate, ShoutcastServer.BITRATE)));
    }
}
