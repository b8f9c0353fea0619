/*
 * Reacts to one audio item's stream-info download: a result is shown through the activity's
 * showTrackInfo, while an error keeps its text only for some codes.
 */
package com.GarvaZa;

final class Radio128580$15 implements StreamInfoTask2.DownloadListener {
	final Radio128580 activity;
	final AudioItem item;
	
	Radio128580$15(final Radio128580 radio128580, final AudioItem audioItem) {
		super();
		this.activity = radio128580;
		this.item = audioItem;
	}
	
	@Override
	public final void onDownloaded(final TrackInfo2 trackInfo2) {
		this.activity.showTrackInfo(this.item, trackInfo2);
	}
	
	@Override
	public final void onError(final String lastBad7Html, final int n) {
		// Only codes -3 and -1 store the text in lastBad7Html; any other code is ignored.
		if (n == -3 || n == -1) {
			this.activity.lastBad7Html = lastBad7Html;
		}
	}
}
