/*
 * Opens Radio113624, stops the ShoutcastServer so that a track info lookup fails, and asks for the
 * first row's track info. The test checks that a ProgressDialog shows and waits until the screen
 * has removed dialog id 3. It then checks that no other dialog or toast appears. The server is
 * started again in finally, so the tests after this one still have it.
 */
package com.GarvaZa;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;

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
        // Layout has to run before a view holder for position 0 can be found.
        Stations.layOut(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

        ShoutcastServer.stop();
        try {
            Stations.selectTrackInfo(screen, list.findViewHolderForAdapterPosition(0).itemView);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());

            // The screen removes the progress dialog (Robolectric's removeDialog forgets it without
            // dismissing it) and shows no track info and no message.
            Services.await(() -> shadowOf(screen).getDialogById(3) == null);
            Services.idle();
            // The latest dialog is still the progress one, so no info dialog was shown after it.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertNull(ShadowToast.getLatestToast());
        } finally {
            ShoutcastServer.start();
        }
    }
}
