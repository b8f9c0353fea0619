/*
 * Callback for one item's track-info lookup: it closes dialog 3, cancels the timeout, fills the
 * activity's track-info fields from the item and the result, clears the request and shows dialog
 * 2.
 */
package com.GarvaZa;

final class Radio113628$16 implements TrackInfoCallback {
	final Radio113628 radio;
	final AudioItem item;

	Radio113628$16(Radio113628 radio113628, AudioItem audioItem) {
		this.radio = radio113628;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.cancelTrackInfoTimeout();
		this.radio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.formatTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.resetTrackInfoRequest();
		this.radio.showDialog(2);
	}
}
