/*
 * Callback that fills the owner's track-info fields from a lookup result and the item, then shows
 * dialog 2 in place of dialog 3.
 */
package com.GarvaZa;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio113637 owner;
    final AudioItem item;

    TrackInfoReadyCallback(final Radio113637 owner_, final AudioItem item) {
        this.owner = owner_;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio113637.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank beside the
        // item's title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio113637.updateTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        Radio113637.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
