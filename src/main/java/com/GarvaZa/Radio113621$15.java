/*
 * Hands the result of a stream-info download to the activity so it can show track info for the
 * captured item, and records certain error messages on the activity.
 */
package com.GarvaZa;

final class Radio113621$15 implements StreamInfoTask2.DownloadListener {
    private final Radio113621 activity;
    private final AudioItem item;

    Radio113621$15(Radio113621 radio113621Activity, AudioItem audioItem) {
        activity = radio113621Activity;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 result) {
        // Show the track info
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = message;
        }
    }
}
