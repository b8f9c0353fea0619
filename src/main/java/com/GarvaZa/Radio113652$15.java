/*
 * Listens for a stream-info lookup on one audio item. A result is passed with the item to the
 * outer showTrackInfo, and error codes -1 and -3 keep the returned HTML in lastBadHtml.
 */
package com.GarvaZa;

// Receives track lookup results for an audio item.
final class Radio113652$15 implements StreamInfoTask2.DownloadListener {
    final Radio113652        outer;
    final AudioItem item;

    Radio113652$15(Radio113652 outer, AudioItem item) {
        this.outer   = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other code is ignored, so lastBadHtml keeps its previous value.
        switch (errorCode) {
        case -1:
        case -3:
            outer.lastBadHtml = html;
            break;
        }
    }
}
