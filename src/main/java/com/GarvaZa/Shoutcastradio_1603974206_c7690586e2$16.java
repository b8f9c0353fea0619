package com.GarvaZa;

final class Shoutcastradio_1603974206_c7690586e2$16 implements TrackInfoCallback {
	final Shoutcastradio_1603974206_c7690586e2 owner;
final AudioItem item;
    Shoutcastradio_1603974206_c7690586e2$16(Shoutcastradio_1603974206_c7690586e2 owner, AudioItem item) {
		this.owner = owner;
this.item = item;
	}

	/**
	 * Fills the track info fields and shows dialog 2 after closing dialog 3.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);

		Shoutcastradio_1603974206_c7690586e2.access$5200(owner);

		owner.infoTrack = item.title;

		if (trackInfo != null) {

            owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoDescription = trackInfo.description;
		} else {
			// Cleared rather than left alone, so a previous track's details never show when the
			// lookup returned nothing.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoDescription = "";
		}

		owner.infoNotes = "";
		owner.infoStation = item.station;

		Shoutcastradio_1603974206_c7690586e2.access$5000(owner);

		// Set before showDialog(2) so that dialog sees the flag.
		owner.showingTrackInfo = true;

		Shoutcastradio_1603974206_c7690586e2.access$5400(owner);
		owner.showDialog(2);
	}
}
