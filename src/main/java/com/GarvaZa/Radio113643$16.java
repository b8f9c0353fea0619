/*
 * Fills the outer screen's track info fields for one item, then removes dialog 3 and shows dialog
 * 2.
 */
package com.GarvaZa;

final class Radio113643$16 implements TrackInfoCallback {

    final AudioItem item;
    final Radio113643 outer;

    Radio113643$16(Radio113643 self, AudioItem pl) {
        outer = self;
        item = pl;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {

        outer.removeDialog(3);

        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year blanked; title and
        // description always come from the item.
        if(ti != null) {
            outer.trackInfoArtist = ti.artist;
            outer.trackInfoAlbum = ti.album;
            outer.trackInfoYear = ti.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updatePlaybackState();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
