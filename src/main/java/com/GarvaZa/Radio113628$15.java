package com.GarvaZa;

final class Radio113628$15 implements StreamInfoTask2.DownloadListener {
	final Radio113628 radio;
	final AudioItem item;

	Radio113628$15(Radio113628 radio113628, AudioItem audioItem) {
		this.radio = radio113628;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo) {
		// The downloaded track info is passed on together with the item this listener was created
		// for.
		this.radio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int state) {
		// lastPageHtml keeps the html only for states -3 and -1; other states leave it
		// unchanged.
		if (state == -3 || state == -1) {
			this.radio.lastPageHtml = html;
		}
	}
}
