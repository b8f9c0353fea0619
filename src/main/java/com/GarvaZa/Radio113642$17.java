/*
 * Opens the track-info dialog for an item with no looked-up details, so only title and description
 * are set and every other field is blank. Unlike the TrackInfo callback, this refreshes the
 * playback UI before the fields change.
 */
package com.GarvaZa;

final class TrackInfoEmptyRunnable implements Runnable
{
	final Radio113642	radio;
	final AudioItem		item;

	TrackInfoEmptyRunnable(Radio113642 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removeTrackInfoTimeoutRunner();
		radio.refreshPlaybackUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoButton();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
