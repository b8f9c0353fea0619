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
		Radio113628.cancelTrackInfoTimeout(this.radio);
		Radio113628.resetTrackInfoRequest(this.radio);
		this.radio.infoTitle = this.item.title;
		// Only the item's title and description are shown; the other fields are cleared as for a
		// null TrackInfo.
		this.radio.infoArtist = "";
		this.radio.infoAlbum = "";
		this.radio.infoYear = "";
		this.radio.infoComment = "";
		this.radio.infoDescription = this.item.description;
		Radio113628.formatTrackInfo(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
