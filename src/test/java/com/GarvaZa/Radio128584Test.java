package com.GarvaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import shoutcast.ShoutcastServer;

/**
 * Radio128584's own rules: a stream whose track info lookup failed is remembered, and its next
 * track info shows the station alone without asking its server again (other streams are still
 * looked up); a saved list it loads is saved back at once, so its day of freshness starts anew.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio128584Test {
    private static Dialog trackInfo(Activity screen, int position) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (screen.getString(R.string.audio_context_menu_track_info).equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
            }
        }
        Services.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Robolectric prepares a managed dialog only when it creates it (a device prepares it at
        // every showing), so the next look gets a new one.
        screen.removeDialog(2);
        return dialog;
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotLookedUpAgain() throws Exception {
        Stations.standIns();
        Activity screen = Stations.open(Radio128584.class);
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);

        ShoutcastServer.stop();
        assertEquals(View.GONE, trackInfo(screen, 0).findViewById(R.id.shoutcast_text).getVisibility());
        ShoutcastServer.start();

        Dialog again = trackInfo(screen, 0);
        assertEquals(View.GONE, again.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(screen.getResources().getStringArray(R.array.Radio128584_track_titles)[0],
                ((TextView) again.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, trackInfo(screen, 1).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aLoadedListIsSavedBackSoItsAgeStartsAnew() throws Exception {
        String prefix = "com.GarvaZa.Radio128584.PlaylistManager.broadcast.";
        Stations.standIns();
        Activity screen = Stations.open(Radio128584.class);
        File saved = new File(screen.getFilesDir(), "Radio128584_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        long old = System.currentTimeMillis() - 23 * DateUtils.HOUR_IN_MILLIS;
        json.put("timestamp", old);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        List<Intent> received = Services.record(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
                prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED");
        Stations.open(Radio128584.class);

        assertEquals(prefix + "PLAYLIST_LOADED", received.get(0).getAction());
        assertEquals(prefix + "PLAYLIST_SAVED", received.get(1).getAction());
        json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertTrue(json.getLong("timestamp") > old + 22 * DateUtils.HOUR_IN_MILLIS);
    }
}
