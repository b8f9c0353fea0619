/*
 * Checks that the Radio113629 track-info dialog for a file item is filled from that file's
 * metadata tags. The test first writes a one-item saved list. It registers title, artist, album
 * and year tags for the item's URL with Robolectric's metadata shadow. Then it opens and lays out
 * the screen, asks for track info at position 0 and reads each text view back.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.text;
import static com.GarvaZa.Stations.trackInfo;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio113629's own rule for a file's track info: the file's title, artist, album and year tags. */
@RunWith(RobolectricTestRunner.class)
public class Radio113629Test {
    /**
     * The same URL keys both the saved item and the shadow's tags, so the tags are found only if
     * both use this exact string.
     */
    private static final String FILE = "http://127.0.0.1:8765/files/song.mp3";

    @Test
    public void aFilesTrackInfoShowsItsTags() throws Exception {
        Stations.standIns();
        // A fresh saved list is what the screen shows: here one file.
        Playlist saved = new Playlist.PlaylistBuilder(Radio113629.class.getName(), "")
                .addItems(new String[] {FILE}, new String[] {"A file"}, new String[] {"Kept on the server"},
                        new String[] {"file"})
                .build();
        // The list is written under the name the screen loads from, and before the screen opens,
        // so the one file is the only row.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Radio113629_playlist.json");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Activity screen = Stations.open(Radio113629.class);
        Stations.layOut(screen);
        Dialog dialog = trackInfo(screen, 0);
        // The title view joins the item's own title and the file's title tag with the system line
        // separator.
        assertEquals("A file" + System.getProperty("line.separator") + "Song", text(dialog, R.id.title_text));
        // Joining the three views with slashes checks artist, album and year in one comparison,
        // each read from its own tag.
        assertEquals("Singer / Album / 1999", text(dialog, R.id.artist_text) + " / " + text(dialog, R.id.album_text)
                + " / " + text(dialog, R.id.year_text));
        assertEquals("Kept on the server", text(dialog, R.id.description_text));
    }
}
