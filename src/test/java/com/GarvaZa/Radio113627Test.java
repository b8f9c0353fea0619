/*
 * Opens Radio113627 before each test and calls its track info display through
 * Stations.showTrackInfo, passing the item under the field name pendingTrack. The file test
 * registers artist, album and year for a path with Robolectric's ShadowMediaMetadataRetriever, so
 * the dialog's text views can be checked without a real media file. The asset test passes a name
 * that cannot be opened: the dialog still shows the title, and the artist view is hidden.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.text;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * Radio113627's own track-info rule for items that are not streams: a file's title, artist, album
 * and year are read into the info dialog (Radio113627$16), and an asset that cannot be opened
 * shows its title alone (Radio113627$17).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio113627Test {
    private Radio113627 screen;

    @Before
    public void openScreen() throws Exception {
        Stations.standIns();
        screen = (Radio113627) Stations.open(Radio113627.class);
    }

    @Test
    public void readsAFilesArtistAlbumAndYearIntoTheTrackInfo() throws Exception {
        // The path only has to match the one registered with the shadow retriever, and no file is
        // written at it.
        String file = new File(screen.getFilesDir(), "song.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1970");

        // The title shown comes from the item, and the other three fields come from the registered
        // metadata.
        Dialog dialog = Stations.showTrackInfo(screen, "pendingTrack",
                new AudioItem(file, "A Song", "", AudioItem.TrackType.FILE));

        assertEquals("A Song", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("Live", text(dialog, R.id.album_text));
        assertEquals("1970", text(dialog, R.id.year_text));
    }

    @Test
    public void showsAnAssetThatCannotBeOpenedByItsTitleAlone() throws Exception {
        Dialog dialog = Stations.showTrackInfo(screen, "pendingTrack",
                new AudioItem("missing.mp3", "Lost Song", "", AudioItem.TrackType.ASSET));

        assertEquals("Lost Song", text(dialog, R.id.title_text));
        // Only the artist view is checked for GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}
