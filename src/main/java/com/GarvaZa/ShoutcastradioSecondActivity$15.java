package com.GarvaZa;

/**
 * Download listener bound to one activity and audio item; a finished download is forwarded to
 * showTrackInfo together with that item.
 */
final class ShoutcastradioSecondActivity$15 implements StreamInfoTask2.DownloadListener {
	
	ShoutcastradioSecondActivity$15(
			ShoutcastradioSecondActivity activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	final ShoutcastradioSecondActivity activity;
	final AudioItem item;
	
	@Override
	public final void onDownloaded(TrackInfo2 result) {
		
		activity.showTrackInfo(
				item, result);
	} // end fn: onDownloaded(TrackInfo2)
	
	@Override
	public final void onError(String aMessage, int aResult) {
		
		// Only result codes -3 and -1 store the message. Any other code leaves the previous
		// downloadErrorMessage unchanged.
		boolean download_error = 
				(aResult == -3
				|| aResult == -1);
		
		if (download_error) {
			
			activity.downloadErrorMessage = aMessage;
		}
	} // end fn: onError(String, int)
} // end class 'ShoutcastradioSecondActivity$15'
