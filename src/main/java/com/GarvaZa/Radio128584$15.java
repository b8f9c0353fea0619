/*
 * Listens for a track-info download for one audio item and passes a result, with that item, to the
 * outer activity's showTrackInfo.
 */
package com.GarvaZa;

final class Radio128584$15 implements StreamInfoTask2.DownloadListener {
	final AudioItem item;

	Radio128584$15(Radio128584 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	final Radio128584 outer;

	// DownloadListener implementation
	// -------------------------------
	@Override
	public final void onDownloaded(TrackInfo2 result) {
		outer.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String message, int code) {
		// only these two error codes keep their message
		if (code == -3 || code == -1) {
			// Other error codes leave the previously stored message unchanged.
			outer.lastBadHtml = message;
		}
	}
}
