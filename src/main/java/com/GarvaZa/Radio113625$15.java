package com.GarvaZa;

/**
 * On success, hands the item and result to the radio. On failure, the HTML is kept only for codes
 * -3 and -1.
 */
final class Radio113625$15 implements TrackInfoDownloader.DownloadListener {
	final Radio113625 radio;
	final AudioItem item;
	
	Radio113625$15(Radio113625 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(DownloadedTrackInfo result) {
		Radio113625.access$3100(this.radio, this.item, result);
		return;
	}
	
	@Override
	public final void onFailure(String html, int responseOrErrorCode) {
		if ((responseOrErrorCode != -3) && (responseOrErrorCode != -1)) {
			return;
		}
		this.radio.lastBadHtml = html;
	}
}
