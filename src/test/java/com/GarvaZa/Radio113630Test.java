package com.GarvaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
 * Radio113630's own rules for its saved list: a start uses it while it is at most a day old and
 * writes it back at once, else expands afresh; the load intent its download-and-play hands on
 * takes a list of any age.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113630Test {
    private static final String SAVED = "Radio113630_playlist.json";
    private Context app;

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
        app = RuntimeEnvironment.getApplication();
    }

    /** A list an earlier run saved, with one station of its own, written age milliseconds ago. */
    private File savedList(long age) throws Exception {
        Playlist earlier = new Playlist.PlaylistBuilder(Radio113630.class.getName(), "Earlier")
                .addItems(new String[] {"http://127.0.0.1:8765/stream/113630_saved"}, new String[] {"Saved station"},
                        null, new String[] {"stream"})
                .build();
        new Playlist.PlaylistLoader(earlier).save(app, SAVED);
        File file = app.getFileStreamPath(SAVED);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - age);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static List<String> titles(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private long savedAt() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, SAVED);
        return loader.timestamp;
    }

    @Test
    public void aSavedListLessThanADayOldIsShownAndWrittenBackAtOnce() throws Exception {
        savedList(DateUtils.HOUR_IN_MILLIS);
        assertEquals(Arrays.asList("Saved station"), titles(Stations.open(Radio113630.class)));
        assertTrue(System.currentTimeMillis() - savedAt() < DateUtils.MINUTE_IN_MILLIS);
    }

    @Test
    public void anOlderSavedListIsExpandedAfresh() throws Exception {
        savedList(2 * DateUtils.DAY_IN_MILLIS);
        assertEquals(Arrays.asList("Meadow Melodies", "Riverside Radio", "night", "day"),
                titles(Stations.open(Radio113630.class)));
    }

    @Test
    public void theDownloadAndPlayLoadIntentTakesAListOfAnyAge() throws Exception {
        savedList(30 * DateUtils.DAY_IN_MILLIS);
        List<Intent> loaded = Services.record(Radio113630_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        app.startService(Radio113630_PlaylistManager.createLoadIntent(app, SAVED));
        Services.runStarted();
        assertEquals(1, loaded.size());
        assertEquals("Saved station", Radio113630_PlaylistManager.getLoadedPlaylist().getItem(0).title);
    }
}
