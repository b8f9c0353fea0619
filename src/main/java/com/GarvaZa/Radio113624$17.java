/*
 * Shows the track-info dialog for an item using only its title and description, with the other
 * fields blank, and replaces dialog 3 with dialog 2.
 */
package com.GarvaZa;

final class Radio113624$17 implements Runnable {
	final Radio113624 radio;
	final AudioItem item;

	Radio113624$17(final Radio113624 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		// Unlike the callback version, this prepares the dialog before the fields are set.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
