/*
 * Checks the track-info dialog of the screen Shoutcastradio_1603974585_b5a7c6afe7 for items that
 * are not streams. Each test plants an AudioItem in the screen's pendingTrack field through
 * Stations.showTrackInfo and then reads the dialog's rows. Stations.standIns() resets services and
 * saved playlists before the screen is reached through the launcher's navigation, so every test
 * starts from the same state.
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
 * Shoutcastradio_1603974585_b5a7c6afe7's own track-info rule for items that are not streams: a
 * file's title tag follows the item's title, its artist and album fill their rows, no year is shown
 * and the last row is the item's address (Shoutcastradio_1603974585_b5a7c6afe7$16); an asset that
 * cannot be opened shows its title and address alone (Shoutcastradio_1603974585_b5a7c6afe7$17).
 */
@RunWith(RobolectricTestRunner.class)
public class Shoutcastradio_1603974585_b5a7c6afe7Test {
    private Shoutcastradio_1603974585_b5a7c6afe7 screen;

    @Before
    public void openScreen() throws Exception {
        Stations.standIns();
        screen = (Shoutcastradio_1603974585_b5a7c6afe7) Stations.open(Shoutcastradio_1603974585_b5a7c6afe7.class);
    }

    @Test
    public void readsAFilesTitleArtistAndAlbumIntoTheTrackInfo() throws Exception {
        // Metadata is registered against this exact path string, and the AudioItem carries the
        // same string, so the shadow retriever's lookup finds it.
        String file = new File(screen.getFilesDir(), "song.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        // A year is registered on purpose, so the test proves the dialog hides the year row even
        // when the file has one.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1970");

        Dialog dialog = Stations.showTrackInfo(screen, "pendingTrack",
                new AudioItem(file, "A Song", "", AudioItem.TrackType.FILE));

        // The title row is expected to hold the item's title, an empty line, then the tag's title,
        // joined with the JVM's line separator rather than a fixed newline.
        String eol = System.getProperty("line.separator");
        assertEquals("A Song" + eol + eol + "Tagged Title", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("Live", text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(screen.getString(R.string.Shoutcastradio_1603974585_b5a7c6afe7_address),
                text(dialog, R.id.description_heading));
        assertEquals(file, text(dialog, R.id.description_text));
    }

    @Test
    public void showsAnAssetThatCannotBeOpenedByItsTitleAndAddressAlone() throws Exception {
        // This asset name is never registered with the retriever in this test, so the lookup fails
        // and the dialog falls back to title and address.
        Dialog dialog = Stations.showTrackInfo(screen, "pendingTrack",
                new AudioItem("missing.mp3", "Lost Song", "", AudioItem.TrackType.ASSET));

        assertEquals("Lost Song", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("missing.mp3", text(dialog, R.id.description_text));
    }
}
