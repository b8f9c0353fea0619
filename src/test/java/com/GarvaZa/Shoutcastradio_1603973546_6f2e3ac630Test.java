/*
 * Tests the track info dialog of Shoutcastradio_1603973546_6f2e3ac630 for a file item and for an
 * asset that fails to open. The @Before step calls Stations.standIns() and opens the screen. The
 * file test registers title, artist, album and year tags with ShadowMediaMetadataRetriever. The
 * expected dialog joins the file's title tag under the row title, shows artist and album, and
 * hides the year. The asset test checks that only the item's title remains.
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
 * Shoutcastradio_1603973546_6f2e3ac630's own track-info rule for items that are not streams: a
 * file's title tag is shown under the row's title, with its artist and album, and no year
 * (Shoutcastradio_1603973546_6f2e3ac630$16); an asset that cannot be opened shows its title alone
 * (Shoutcastradio_1603973546_6f2e3ac630$17).
 */
@RunWith(RobolectricTestRunner.class)
public class Shoutcastradio_1603973546_6f2e3ac630Test {
    private Shoutcastradio_1603973546_6f2e3ac630 screen;

    @Before
    public void openScreen() throws Exception {
        Stations.standIns();
        screen = (Shoutcastradio_1603973546_6f2e3ac630) Stations.open(Shoutcastradio_1603973546_6f2e3ac630.class);
    }

    @Test
    public void readsAFilesTitleArtistAndAlbumIntoTheTrackInfo() throws Exception {
        String file = new File(screen.getFilesDir(), "song.mp3").getPath();
        // A title tag is registered here because this screen shows it beneath the row title.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        // The year is registered but must stay hidden, which shows this screen does not display
        // it.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1970");

        Dialog dialog = Stations.showTrackInfo(screen, "pendingTrack",
                new AudioItem(file, "A Song", "", AudioItem.TrackType.FILE));

        // The JVM's line separator. The expected title is the item title, two separators, then the
        // tag: "A Song", eol, eol, "Tune".
        String eol = System.getProperty("line.separator");
        assertEquals("A Song" + eol + eol + "Tune", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("Live", text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
        // A file is not a stream, so the shoutcast text stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void showsAnAssetThatCannotBeOpenedByItsTitleAlone() throws Exception {
        // Opening missing.mp3 fails, so the dialog has nothing but the item to show.
        Dialog dialog = Stations.showTrackInfo(screen, "pendingTrack",
                new AudioItem("missing.mp3", "Lost Song", "", AudioItem.TrackType.ASSET));

        assertEquals("Lost Song", text(dialog, R.id.title_text));
        // A hidden artist row confirms that no metadata was read.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}
