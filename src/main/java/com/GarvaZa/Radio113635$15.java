/*
 * Handles a StreamInfoTask2 download for one AudioItem on behalf of Radio113635: a completed
 * download shows that item's track info, and an error stores the returned HTML in lastBadHtml only
 * for result codes -3 and -1.
 */
package com.GarvaZa;

// Anonymous inner class
final class Radio113635$15 implements StreamInfoTask2.DownloadListener {
	final Radio113635 outer;
	final AudioItem item;
	Radio113635$15(Radio113635 radio113635,
				   AudioItem audioItem) {
		super();
		this.outer = radio113635;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo_2) {
		outer.showTrackInfo(item, trackInfo_2);
	}
	
	@Override
	public final void onError(String badhtml, int resultCode) {
		if ((resultCode == -3) || (resultCode == -1))
			outer.lastBadHtml = badhtml;
	}
}
