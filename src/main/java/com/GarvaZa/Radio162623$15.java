/*
 * Download listener tied to one item: a result goes to outer.showTrackInfo for that item.
 */
package com.GarvaZa;

final class Radio162623$15 implements StreamInfoTask2.DownloadListener
{
	final Radio162623 outer;
	final AudioItem item;

	Radio162623$15(final Radio162623 radio, final AudioItem item)
	{
		this.outer = radio;
		this.item = item;
	}

	@Override
    public final void onDownloaded(TrackInfo2 trackInfo)
	{
        outer.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(String html, int trackNbr)
	{
        // On error the HTML is kept only for these two track numbers, and other errors are
        // dropped.
        if (trackNbr == -3 
			|| trackNbr == -1)
			outer.lastBadHtml = html;
    }
}
