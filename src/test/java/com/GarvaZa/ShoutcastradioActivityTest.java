/*
 * Tests ShoutcastradioActivity's navigation list and its track info dialog for file and asset
 * items. The @Before step calls Stations.standIns() and opens the screen. Each test then either
 * clicks the first navigation entry and checks that no activity was started, or registers metadata
 * for a file path and has Stations.showTrackInfo show the dialog for an AudioItem, then reads the
 * dialog's texts and visibilities.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * ShoutcastradioActivity's own track-info rule for items that are not streams: a file's title,
 * artist, album and year are read into the info dialog (ShoutcastradioActivity$16), and an asset
 * that cannot be opened shows its title alone (ShoutcastradioActivity$17). And the launcher's
 * navigation, which every screen has from AndromoActivity: picking the open screen starts no copy.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastradioActivityTest {
    private ShoutcastradioActivity screen;

    @Before
    public void openScreen() throws Exception {
        Stations.standIns();
        screen = (ShoutcastradioActivity) Stations.open(ShoutcastradioActivity.class);
    }

    @Test
    public void pickingTheOpenScreenInTheNavigationStartsNoSecondCopy() throws Exception {
        ListView navigation = (ListView) screen.findViewById(R.id.navigation_list);
        // performItemClick needs a row view, so one is built from the adapter for position 0.
        navigation.performItemClick(navigation.getAdapter().getView(0, null, navigation), 0, 0);

        // Null means the click made no startActivity call.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void readsAFilesArtistAlbumAndYearIntoTheTrackInfo() throws Exception {
        // ShadowMediaMetadataRetriever keys its data by this path string, so no file is written.
        String file = new File(screen.getFilesDir(), "song.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        // No title tag is registered, so the expected title is the AudioItem's own title.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1970");

        // AudioItem takes the path, the title, the description and the type. The empty description
        // is not checked here.
        Dialog dialog = Stations.showTrackInfo(screen, "pendingTrack",
                new AudioItem(file, "A Song", "", AudioItem.TrackType.FILE));

        assertEquals("A Song", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("Live", text(dialog, R.id.album_text));
        assertEquals("1970", text(dialog, R.id.year_text));
        // A file is not a stream, so the shoutcast line stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void showsAnAssetThatCannotBeOpenedByItsTitleAlone() throws Exception {
        // This asset cannot be opened, so the dialog falls back to the item's title.
        Dialog dialog = Stations.showTrackInfo(screen, "pendingTrack",
                new AudioItem("missing.mp3", "Lost Song", "", AudioItem.TrackType.ASSET));

        assertEquals("Lost Song", text(dialog, R.id.title_text));
        // A hidden artist row shows that no metadata was filled in after the failed open.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}
