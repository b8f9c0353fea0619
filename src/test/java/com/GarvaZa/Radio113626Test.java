package com.GarvaZa;

import static org.junit.Assert.assertEquals;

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

/** Radio113626's own rule for its saved list: a start uses it while it is less than a day old, else expands afresh. */
@RunWith(RobolectricTestRunner.class)
public class Radio113626Test {
    private static final String SAVED = "Radio113626_playlist.json";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    /** A list an earlier run saved, with one station of its own, written age milliseconds ago. */
    private static void savedList(long age) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist earlier = new Playlist.PlaylistBuilder(Radio113626.class.getName(), "Earlier")
                .addItems(new String[] {"http://127.0.0.1:8765/stream/r26saved"}, new String[] {"Saved station"},
                        null, new String[] {"stream"})
                .build();
        new Playlist.PlaylistLoader(earlier).save(context, SAVED);
        File file = context.getFileStreamPath(SAVED);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - age);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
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
    public void aSavedListLessThanADayOldIsShown() throws Exception {
        savedList(DateUtils.HOUR_IN_MILLIS);
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio113626.class)));
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        savedList(2 * DateUtils.DAY_IN_MILLIS);
        assertEquals(Arrays.asList("Tide Waves", "Lighthouse Lounge", "night", "day"),
                titles(Stations.open(Radio113626.class)));
    }
}
