/*
 * Fills the Radio113642 track-info fields for one item from a TrackInfo result, blanking artist,
 * album and year when the result is null, then marks track info as showing, refreshes the playback
 * UI and opens dialog 2.
 */
package com.GarvaZa;

final class Radio113642$16 implements TrackInfoCallback
{
	final Radio113642	radio;
	final AudioItem		item;

	Radio113642$16(Radio113642 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.removeTrackInfoTimeoutRunner();
		radio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// The shoutcast field is cleared for every result, including a non-null one.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoButton();
		radio.showingTrackInfo = true;
		radio.refreshPlaybackUi();
		radio.showDialog(2);
	}
}
