/*
 * Hands a downloaded stream-info result for its audio item to the radio's showStreamInfo.
 */
package com.GarvaZa;

final class Radio113625$15 implements StreamInfoTask2.DownloadListener {
	final Radio113625 radio;
	final AudioItem item;
	
	Radio113625$15(Radio113625 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(TrackInfo2 result) {
		this.radio.showStreamInfo(this.item, result);
		return;
	}
	
	@Override
	public final void onError(String html, int responseOrErrorCode) {
		// Only codes -3 and -1 store the returned HTML in lastBadHtml; every other code is
		// ignored.
		if ((responseOrErrorCode != -3) && (responseOrErrorCode != -1)) {
			return;
		}
		this.radio.lastBadHtml = html;
	}
}
