/*
 * Shows the track info dialog for one item using only its title and description, leaving artist,
 * album, year and the Shoutcast field empty.
 */
package com.GarvaZa;

final class Radio113643$17 implements Runnable {

    final AudioItem item;
    final Radio113643 outer;

    Radio113643$17(Radio113643 self, AudioItem pl) {
        outer = self;
        item = pl;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);

        outer.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, the reverse of the order used
        // in the TrackInfoCallback path.
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription =
            item.description;

        outer.updatePlaybackState();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
