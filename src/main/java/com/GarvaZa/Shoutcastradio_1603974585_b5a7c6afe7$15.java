package com.GarvaZa;

/**
 * Passes downloaded stream info to owner through showTrackInfo.
 */
final class Shoutcastradio_1603974585_b5a7c6afe7$15 implements StreamInfoTask2.DownloadListener {
	final Shoutcastradio_1603974585_b5a7c6afe7 owner;
	final AudioItem item;
	Shoutcastradio_1603974585_b5a7c6afe7$15(Shoutcastradio_1603974585_b5a7c6afe7 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final TrackInfo2 result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only these two error codes keep their message
		if (errorCode == -3 || errorCode == -1) {
			// For any other error code, the previous lastStreamError is kept.
			owner.lastStreamError = message;
		}
	}
}
