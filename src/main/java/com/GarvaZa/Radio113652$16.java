/*
 * Turns a track lookup into the outer screen's track-info dialog. It removes dialog 3 and resets
 * the fields, fills title and description from the item and artist, album and year from the
 * result, clears the shoutcast field, then shows dialog 2.
 */
package com.GarvaZa;

final class Radio113652$16 implements TrackInfoCallback {
    final Radio113652        outer;
    final AudioItem item;

    Radio113652$16(Radio113652 outer, AudioItem item) {
        this.outer   = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Close the progress dialog before showing the track info dialog.
        outer.removeDialog(3);

        outer.resetTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.applyTrackInfoState();
        outer.showDialog(2);
    }
}
