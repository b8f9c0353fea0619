package com.GarvaZa;

/**
 * Download listener bound to one activity and audio item; a finished download is forwarded to
 * access$3100 together with that item.
 */
final class ShoutcastradioActivity$15 implements StreamInfoTask2.DownloadListener {
	
	ShoutcastradioActivity$15(
			ShoutcastradioActivity activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	final ShoutcastradioActivity activity;
	final AudioItem item;
	
	@Override
	public final void onDownloaded(TrackInfo2 result) {
		
		ShoutcastradioActivity.access$3100(
				activity,
				item, result);
	} // end fn: onDownloaded(TrackInfo2)
	
	@Override
	public final void onDownloadStatus(String aMessage, int aResult) {
		
		// Only result codes -3 and -1 store the message. Any other code leaves the previous
		// downloadErrorMessage unchanged.
		boolean download_error = 
				(aResult == -3
				|| aResult == -1);
		
		if (download_error) {
			
			activity.downloadErrorMessage = aMessage;
		}
	} // end fn: onDownloadStatus(String, int)
} // end class 'ShoutcastradioActivity$15'
