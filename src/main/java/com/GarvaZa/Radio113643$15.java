/*
 * Handles the download of one audio item's stream info: a result goes to the outer screen's
 * showTrackInfo, and the returned text is kept in lastBadHtml only for error codes -3 and -1.
 */
package com.GarvaZa;

final class Radio113643$15 implements StreamInfoTask2.DownloadListener {

    final AudioItem item;
    final Radio113643 outer;

    Radio113643$15(Radio113643 self, AudioItem pl) {
        outer = self;
        item = pl;
    }

    @Override
    public final void onDownloaded(TrackInfo2 result) {

        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String result, int error) {

        if(error == -3
            || error == -1) {
            outer.lastBadHtml = result;
        }
    }
}
