/*
 * Receives the outcome of a track info download for one audio item: a result goes to the owner's
 * showTrackInfo with that item, and some errors are recorded on the owner.
 */
package com.GarvaZa;

/**
 * Listener for the results of a track info request.
 */
final class Shoutcastradio_1603974206_c7690586e2$15 implements StreamInfoTask2.DownloadListener {
	final Shoutcastradio_1603974206_c7690586e2 owner;
final AudioItem item;
    Shoutcastradio_1603974206_c7690586e2$15(Shoutcastradio_1603974206_c7690586e2 owner, AudioItem item) {
		this.owner = owner;
this.item = item;
	}

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

    @Override
    public final void onError(String message, int duration) {

        // Only durations -3 and -1 store the message as the owner's stream error; any other error
        // is dropped.
        if (duration == -3 || duration == -1) {
			owner.streamError = message;
		}
	}
}
