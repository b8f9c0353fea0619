/*
 * Runnable that shows dialog 2 using only the item's own title and description, after closing
 * dialog 3 and dropping the pending track-info request.
 */
package com.GarvaZa;

final class Radio113628$17 implements Runnable {
	final Radio113628 radio;
	final AudioItem item;

	Radio113628$17(Radio113628 radio113628, AudioItem audioItem) {
		this.radio = radio113628;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.cancelTrackInfoTimeout();
		this.radio.resetTrackInfoRequest();
		this.radio.trackInfoTitle = this.item.title;
		// These fields are blanked because this path has no lookup result to fill them.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.formatTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
