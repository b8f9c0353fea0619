package com.GarvaZa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shoutcast.ShoutcastServer;

/** Radio113624's own rule for track info: a lookup that fails only closes the progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class Radio113624Test {
    @Test
    public void aFailedTrackInfoLookupShowsNothingMore() throws Exception {
        Stations.standIns();
        Activity screen = Stations.open(Radio113624.class);
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

        ShoutcastServer.stop();
        try {
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
            MenuItem info = null;
            for (int i = 0; i < menu.size(); i++) {
                if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
                    info = menu.getItem(i);
                }
            }
            assertNotNull(info);
            screen.onContextItemSelected(info);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());

            // The screen removes the progress dialog (Robolectric's removeDialog forgets it without
            // dismissing it) and shows no track info and no message.
            Services.await(() -> shadowOf(screen).getDialogById(3) == null);
            Services.idle();
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertNull(ShadowToast.getLatestToast());
        } finally {
            ShoutcastServer.start();
        }
    }
}
