/*
 * Download callback for one captured item. A result opens the outer track info dialog, and an
 * error with code -3 or -1 keeps its text in lastBadHtml; other codes are ignored.
 */
package com.GarvaZa;

final class Radio113626$15 implements StreamInfoTask2.DownloadListener
{
    final Radio113626 outer;
    final AudioItem val$item;

    Radio113626$15(Radio113626 radio, AudioItem audioitem)
    {
        outer = radio;
        val$item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackresult)
    {
        outer.showTrackInfoDialog(val$item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }
}
