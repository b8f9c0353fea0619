/*
 * Passes the result of a track-info download for one AudioItem back to Radio113624: on success it
 * shows the info, and on two error codes it keeps the returned HTML.
 */
package com.GarvaZa;

final class Radio113624$15 implements StreamInfoTask2.DownloadListener {
	final Radio113624 radio;
	final AudioItem item;

	Radio113624$15(final Radio113624 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(final TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int problem) {
		// Only problems -3 and -1 store the HTML; other codes are ignored.
		if (problem == -3 || problem == -1) {
			radio.lastShownHtml = html;
		}
	}
}
