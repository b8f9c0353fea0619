/*
 * Download listener bound to one Radio162624 and the track that was playing: a successful download
 * shows that track's info, and error codes -3 and -1 store the text in lastBadHtml.
 */
package com.GarvaZa;

final class Radio162624$15 implements StreamInfoTask2.DownloadListener {
    final Radio162624 this$0;
    final AudioItem playingTrack;

    Radio162624$15(Radio162624 radio, AudioItem audioitem) {
        this$0 = radio;
        playingTrack = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo2) {
        this.this$0.showTrackInfo(playingTrack, trackinfo2);
    }

    @Override
    public final void onError(String bad, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = bad;
                break;
            default:
                break;
        }
    }
}
