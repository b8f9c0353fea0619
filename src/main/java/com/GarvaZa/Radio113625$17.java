/*
 * Shows the track-info dialog for one item with only its title and description, leaving artist,
 * album, year and Shoutcast empty.
 */
package com.GarvaZa;

final class Radio113625$17 implements Runnable {
	final Radio113625 radio;
	final AudioItem item;
	
	Radio113625$17(Radio113625 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and drops the pending track-info task before the fields are reset.
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoTask();
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		return;
	}
}
