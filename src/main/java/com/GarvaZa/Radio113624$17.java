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
		Radio113624.access$5200(radio);
		Radio113624.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio113624.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
