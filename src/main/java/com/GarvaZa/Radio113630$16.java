/*
 * Fills the Radio113630 track-info fields from a TrackInfo lookup for one AudioItem, then swaps
 * dialog 3 for dialog 2 to show them.
 */
package com.GarvaZa;

final class Radio113630$16 implements TrackInfoCallback {
	final Radio113630 radio;
	final AudioItem item;

	Radio113630$16(Radio113630 this$0, AudioItem this$1) {
		radio = this$0;
		item = this$1;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoUi();
		radio.showingTrackInfo = true;
		radio.saveTrackInfoState();
		radio.showDialog(2);
	}
}
