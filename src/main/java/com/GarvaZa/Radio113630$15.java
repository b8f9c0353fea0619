/*
 * Relays a StreamInfoTask2 download result for one AudioItem back to the Radio113630 that created
 * it.
 */
package com.GarvaZa;

final class Radio113630$15 implements StreamInfoTask2.DownloadListener
{
    final AudioItem item;

    Radio113630$15(Radio113630 this$0, AudioItem this$1) {
        radio = this$0;
        item = this$1;
    }

    @Override
    public final void onDownloaded(TrackInfo2 info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int rc)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
        if (rc == -3 || rc == -1)
            radio.lastBadHtml = message;
    }

    final Radio113630 radio;
}
