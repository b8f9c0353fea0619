/*
 * Checks that Radio113643 writes back a saved list it loads. The first start creates the list
 * file. The test then backdates that file's stamp by twenty-three hours, records the manager's
 * broadcasts and starts the screen again. It expects a load, then a save, then a stamp near now.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.savedAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * Radio113643's own rule: a saved list it loads is saved back at once, so its day of freshness
 * starts anew.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113643Test {
    private static final String PREFIX = "com.GarvaZa.Radio113643.PlaylistManager.broadcast.";

    @Test
    public void aLoadedListIsSavedBackSoItsAgeStartsAnew() throws Exception {
        Stations.standIns();
        Activity screen = Stations.open(Radio113643.class);
        File saved = new File(screen.getFilesDir(), "Radio113643_playlist.json");
        long old = System.currentTimeMillis() - 23 * DateUtils.HOUR_IN_MILLIS;
        Stations.writeSavedAt(saved, old);

        List<Intent> received = Services.record(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED",
                PREFIX + "PLAYLIST_EXPANDED", PREFIX + "PLAYLIST_SAVED");
        Stations.open(Radio113643.class);

        // Loaded must come first and saved second; an expansion or a failed load would appear in
        // this place instead.
        assertEquals(PREFIX + "PLAYLIST_LOADED", received.get(0).getAction());
        assertEquals(PREFIX + "PLAYLIST_SAVED", received.get(1).getAction());
        // More than twenty-two hours past the backdated time means the file was restamped near
        // now.
        assertTrue(savedAt(saved) > old + 22 * DateUtils.HOUR_IN_MILLIS);
    }
}
