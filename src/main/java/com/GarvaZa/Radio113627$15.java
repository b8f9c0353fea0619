package com.GarvaZa;

// Listens for the track info download being either
// completed or cancelled.
final class Radio113627$15 implements StreamInfoTask2.DownloadListener
{
	final Radio113627 outer;
	final AudioItem item;
	
	Radio113627$15(Radio113627 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	// Receives notification that the download
	// completed successfully.
	@Override
	public final void onDownloaded(TrackInfo2 trackMetaData)
	{
		// The item captured at construction is passed along so the metadata is matched to the
		// track it was requested for.
		outer.showTrackInfo(item, trackMetaData);
	}

	// Receives notification that the download was cancelled.
	@Override
	public final void onError(String url, int status) 
	{
		switch (status)
		{
		// Only statuses -1 and -3 record the URL in lastBadHtml; all other cancel statuses are
		// ignored.
		case -1:
		case -3:
			outer.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
