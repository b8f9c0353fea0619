package com.GarvaZa;

/**
 * Shows the track info dialog once the track details arrive.
 */
final class Radio113629$16 implements TrackInfoCallback {
	final Radio113629 owner;
	final AudioItem item;

	Radio113629$16(Radio113629 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	/**
	 * This gets called back when finished
	 * @param track
	 */
	@Override
	public final void	onTrackInfo(TrackInfo track) {
		// Dialog 3 and pending runnables are cleared before dialog 2 is filled in and shown.
		owner.removeDialog(3);
		owner.removePendingRunnables();

		owner.trackInfoTitle						=	item.title;			// Get from audio item as initial value
		// Null details leave artist, album and year empty rather than null. Title and description
		// always come from the item.
		if (track != null) {
			owner.trackInfoArtist						=	track.artist;

			owner.trackInfoAlbum						=	track.album;

			owner.trackInfoYear							=	track.year;
		} else {
			owner.trackInfoArtist						=	"";
			owner.trackInfoAlbum						=	"";
			owner.trackInfoYear							=	"";
		}
		owner.trackInfoShoutcast					=	"";
		owner.trackInfoDescription				=	item.description;

		// Every trackInfo field must be set before this call.
		owner.prepareTrackInfo();
		owner.showingTrackInfo			=	true;
		owner.clearTrackInfoDialog();

		owner.showDialog(2);
	}
};
