package com.GarvaZa;

final class Radio113628$16 implements TrackInfoCallback {
	final Radio113628 radio;
	final AudioItem item;

	Radio113628$16(Radio113628 radio113628, AudioItem audioItem) {
		this.radio = radio113628;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo info) {
		this.radio.removeDialog(3);
		// The timeout is cancelled as soon as a reply arrives, so the dialog is not handled twice.
		Radio113628.cancelTrackInfoTimeout(this.radio);
		this.radio.infoTitle = this.item.title;
		// A null info shows empty strings instead of nulls for artist, album and year.
		if (info != null) {
			this.radio.infoArtist = info.artist;
			this.radio.infoAlbum = info.album;
			this.radio.infoYear = info.year;
		} else {
			this.radio.infoArtist = "";
			this.radio.infoAlbum = "";
			this.radio.infoYear = "";
		}
		this.radio.infoComment = "";
		this.radio.infoDescription = this.item.description;
		// Fields are formatted before showDialog(2), which displays them.
		Radio113628.formatTrackInfo(this.radio);
		this.radio.showingTrackInfo = true;
		Radio113628.resetTrackInfoRequest(this.radio);
		this.radio.showDialog(2);
	}
}
