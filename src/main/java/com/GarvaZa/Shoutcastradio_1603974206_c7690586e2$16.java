/*
 * Fills the owner's track info fields for one item from a TrackInfo result, after removing dialog
 * 3 and clearing the pending task, then prepares and shows dialog 2.
 */
package com.GarvaZa;

final class Shoutcastradio_1603974206_c7690586e2$16 implements TrackInfoCallback {
	final Shoutcastradio_1603974206_c7690586e2 owner;
final AudioItem item;
    Shoutcastradio_1603974206_c7690586e2$16(Shoutcastradio_1603974206_c7690586e2 owner, AudioItem item) {
		this.owner = owner;
this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);

		owner.clearTrackInfoTask();

		owner.infoTrack = item.title;

		// A null result blanks artist, album and description, so only the item's title and
		// description appear.
		if (trackInfo != null) {

            owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			// The description field takes the result's year.
			owner.infoDescription = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoDescription = "";
		}

		owner.infoNotes = "";
		owner.infoStation = item.description;

		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;

		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
