/*
 * Fills the radio's track-info fields from a lookup result for one item, then removes dialog 3 and
 * shows dialog 2.
 */
package com.GarvaZa;

final class Radio113625$16 implements TrackInfoCallback {
	final Radio113625 radio;
	final AudioItem item;
	
	Radio113625$16(Radio113625 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoTask();
		// Title and description always come from the item; only artist, album and year come from
		// the result.
		this.radio.trackInfoTitle = item.title;
		if (result != null) {
			this.radio.trackInfoArtist = result.artist;
			this.radio.trackInfoAlbum = result.album;
			this.radio.trackInfoYear = result.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
		return;
	}
}
