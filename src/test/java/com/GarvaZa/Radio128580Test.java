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
 * Radio128580's own rules: a saved list less than a day old is shown and written back at once, an
 * older one is expanded afresh; and its track info titles a stream's song under the station, a
 * blank line between.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio128580Test {
    private static final String SAVED = "Radio128580_playlist.json";

    /** A list an earlier run saved, with one station of its own, written at savedAt. */
    private static File savedList(long savedAt) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist earlier = new Playlist.PlaylistBuilder(Radio128580.class.getName(), "Earlier")
                .addItems(new String[] {"http://127.0.0.1:8765/stream/r128580_saved"}, new String[] {"Saved station"},
                        null, new String[] {"stream"})
                .build();
        new Playlist.PlaylistLoader(earlier).save(context, SAVED);
        File file = context.getFileStreamPath(SAVED);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", savedAt);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static long savedAt(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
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
    public void aSavedListLessThanADayOldIsShownAndWrittenBack() throws Exception {
        Stations.standIns();
        long hourAgo = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
        File saved = savedList(hourAgo);
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio128580.class)));
        assertTrue(savedAt(saved) > hourAgo);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        Stations.standIns();
        savedList(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        assertEquals(Arrays.asList("Orchard Sounds", "Platform Nine", "night", "day"),
                titles(Stations.open(Radio128580.class)));
    }

    @Test
    public void theTrackInfoTitleIsTheStationABlankLineAndTheSong() throws Exception {
        ShoutcastServer server = Stations.standIns();
        server.setSongTitle("Evening Song");
        Activity screen = Stations.open(Radio128580.class);
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(0);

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

        String separator = System.getProperty("line.separator");
        assertEquals("Orchard Sounds" + separator + separator + "Evening Song",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
