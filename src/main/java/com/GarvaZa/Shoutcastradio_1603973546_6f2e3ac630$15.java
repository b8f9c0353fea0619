/*
 * Forwards the results of a stream-info download for one audio item to the activity. A successful
 * download goes to showStreamInfo together with that item.
 */
package com.GarvaZa;

final class  Shoutcastradio_1603973546_6f2e3ac630$15 implements StreamInfoTask2.DownloadListener {
    final  Shoutcastradio_1603973546_6f2e3ac630 activity;
    final AudioItem item;

    Shoutcastradio_1603973546_6f2e3ac630$15( Shoutcastradio_1603973546_6f2e3ac630 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
         activity.showStreamInfo(item, trackInfo);
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 store the message in lastErrorMessage; every other status is
        // dropped.
        switch(status) {
            case -3:
            case -1: activity.lastErrorMessage = message; break;
        }
    }
}
