package com.GarvaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Radio113634's own rule for its saved list: a start uses it while it is at most a day old and
 * saves it again at once (so the day starts anew); an older one is expanded afresh.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113634Test {
    private static final String SAVED = "Radio113634_playlist.json";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    /** A list an earlier run saved, with one station of its own, written age milliseconds ago. */
    private static void savedList(long age) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist earlier = new Playlist.PlaylistBuilder(Radio113634.class.getName(), "Earlier")
                .addItems(new String[] {"http://127.0.0.1:8765/stream/r113634_saved"}, new String[] {"Saved station"},
                        null, new String[] {"stream"})
                .build();
        new Playlist.PlaylistLoader(earlier).save(context, SAVED);
        File file = context.getFileStreamPath(SAVED);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - age);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static long savedAt() throws Exception {
        File file = RuntimeEnvironment.getApplication().getFileStreamPath(SAVED);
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
    public void aSavedListLessThanADayOldIsShownAndSavedAgain() throws Exception {
        savedList(DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS);
        long start = System.currentTimeMillis();
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio113634.class)));
        assertTrue(savedAt() >= start);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        savedList(DateUtils.DAY_IN_MILLIS + DateUtils.HOUR_IN_MILLIS);
        assertEquals(Arrays.asList("Meadow Songs", "City Lights", "night", "day"),
                titles(Stations.open(Radio113634.class)));
    }
}
