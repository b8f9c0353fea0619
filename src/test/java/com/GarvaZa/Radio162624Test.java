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
 * Radio162624's own rules: a saved list less than a day old is shown with repeat and shuffle off
 * and written back at once; an older one is expanded afresh from the station arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio162624Test {
    private static final String SAVED = "Radio162624_playlist.json";

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    /** A list an earlier run saved, shuffled and repeating, with one station of its own, written at savedAt. */
    private static File savedList(long savedAt) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio162624.class.getName(), "Earlier")
                .addItems(new String[] {"http://127.0.0.1:8765/stream/r162624_saved"}, new String[] {"Saved station"},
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

    private static List<String> titles(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    @Test
    public void aSavedListLessThanADayOldIsShownWithItsModesResetAndWrittenBack() throws Exception {
        long hourAgo = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
        File saved = savedList(hourAgo);
        Activity screen = Stations.open(Radio162624.class);

        assertEquals(Arrays.asList("Saved station"), titles(screen));
        Playlist shown = Services.get(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, shown.repeatMode);
        assertTrue(savedAt(saved) > hourAgo);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        savedList(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        assertEquals(Arrays.asList("Lighthouse Blues", "Meadow Strings", "night", "day"),
                titles(Stations.open(Radio162624.class)));
    }
}
