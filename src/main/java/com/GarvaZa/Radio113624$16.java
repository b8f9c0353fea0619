/*
 * Takes a track-info result for one item, fills Radio113624's track-info fields, and replaces
 * dialog 3 with dialog 2.
 */
package com.GarvaZa;

final class Radio113624$16 implements TrackInfoCallback {
	final Radio113624 radio;
	final AudioItem item;

	Radio113624$16(final Radio113624 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.title;
		
		// A null result blanks artist, album and year, so values from an earlier track do not
		// show.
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
		// The title and description always come from the item and not from the looked-up info.
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
