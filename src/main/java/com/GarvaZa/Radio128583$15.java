/*
 * Passes a finished track-info download for the captured item to Radio128583.showTrackInfo, and
 * keeps the error text in lastBad7Html only for codes -3 and -1.
 */
package com.GarvaZa;

final class Radio128583$15
    implements StreamInfoTask2.DownloadListener
{

    final Radio128583 this$0;
    final AudioItem val$item;

    Radio128583$15(Radio128583 radio128583, AudioItem audioitem)
    {
        this$0 = radio128583;
        val$item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo)
    {
        this$0.showTrackInfo(val$item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            this$0.lastBad7Html = s;
    }
}
