/*
 * Tests Radio113637's saved-list write-back and its track info for items that are not streams. The
 * list test backdates a one-station file by twenty hours, opens the screen, and checks both the
 * adapter and the file's new stamp. The track-info tests give an item to Stations.showTrackInfo
 * through the screen's pendingInfoItem field and read the resulting dialog.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.savedAt;
import static com.GarvaZa.Stations.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Radio113637's own rules: a saved list it loads is written back at once, so its day of freshness
 * starts again; and track info for items that are not streams goes through its named callbacks
 * (TrackInfoReadyCallback, ShowTrackInfoRunnable, TrackInfoErrorRunnable).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113637Test {
    /**
     * The L suffixes make every product of this constant long arithmetic.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    @Before
    public void standIns() throws Exception {
        Stations.standIns();
    }

    private static Radio113637 open() throws Exception {
        return (Radio113637) Stations.open(Radio113637.class);
    }

    @Test
    public void aLoadedSavedListIsShownAndWrittenBackAtOnce() throws Exception {
        long written = System.currentTimeMillis() - 20 * HOUR;
        File file = Stations.savedList(Radio113637.class, written, "", "http://127.0.0.1:8765/stream/r37saved",
                "Saved station");

        Radio113637 screen = open();

        PlaylistAdapter adapter = Stations.playlistAdapter(screen);
        assertEquals(1, adapter.getItemCount());
        assertEquals("Saved station", ((AudioItem) adapter.getItem(0)).title);
        // Twenty hours back plus nineteen still lies in the past, so only a restamp near now
        // passes.
        assertTrue(savedAt(file) > written + 19 * HOUR);
    }

    @Test
    public void readsAFilesArtistAlbumAndYearIntoTheTrackInfo() throws Exception {
        Radio113637 screen = open();
        // The tags are keyed by this full path, which must equal the item's data source exactly.
        String file = new File(screen.getFilesDir(), "song.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1970");

        // The item is a FILE, so its artist, album and year come from the retriever's tags.
        Dialog dialog = Stations.showTrackInfo(screen, "pendingInfoItem",
                new AudioItem(file, "A Song", "", AudioItem.TrackType.FILE));

        assertEquals("A Song", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("Live", text(dialog, R.id.album_text));
        assertEquals("1970", text(dialog, R.id.year_text));
        // Showing the info consumes the pending item and sets the field back to null.
        assertNull(screen.pendingInfoItem);
    }

    @Test
    public void showsAnAssetThatCannotBeOpenedByItsTitleAlone() throws Exception {
        Radio113637 screen = open();

        // An ASSET by this name cannot be opened, so only the item's own title is available.
        Dialog dialog = Stations.showTrackInfo(screen, "pendingInfoItem",
                new AudioItem("missing.mp3", "Lost Song", "", AudioItem.TrackType.ASSET));

        assertEquals("Lost Song", text(dialog, R.id.title_text));
        // With no tags read, the artist view is hidden rather than left empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void withNoItemAToastSaysSoAndNoInfoIsShown() throws Exception {
        Radio113637 screen = open();
        screen.pendingInfoItem = null;
        screen.showDialog(3);
        // The dialog that is latest right after showing must still be latest after idling.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Idling runs the queued work, which with no item ends in the toast.
        Services.idle();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No further dialog was created, so no track info was shown.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
