/*
 * Passes a downloaded track-info result for one item to the Radio113642 screen; on failure only
 * status -3 or -1 keeps the html in lastBadHtml, and any other status is ignored.
 */
package com.GarvaZa;

final class Radio113642$15 implements StreamInfoTask2.DownloadListener
{
	final Radio113642	radio;
	final AudioItem		item;

	Radio113642$15(Radio113642 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == -3
				|| status == -1) {
			radio.lastBadHtml = html;
		}
	}
}
