/*
 * Copies a TrackInfo result for one audio item into the second activity's info fields, then shows
 * dialog 2; the notes are always emptied and the description is taken from the item.
 */
package com.GarvaZa;

final class ShoutcastradioSecondActivity$16 implements TrackInfoCallback {

	ShoutcastradioSecondActivity$16(
			ShoutcastradioSecondActivity activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	final ShoutcastradioSecondActivity activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo info) {

		activity.removeDialog(3);
		
		activity.clearTrackInfoTask();
		
		activity.infoItemTitle = item.title;
		
		// The year goes into the details field; a null result blanks all three fields so that no
		// earlier item's values stay on screen.
		if (info != null) {
			
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoDetails = info.year;
		}
		
		else {
			
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoDetails = "";
		}
		
		activity.infoNotes = "";
		activity.infoItemDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.trackInfoAvailable = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	} // end fn: onTrackInfo(TrackInfo)
} // end class 'ShoutcastradioSecondActivity$16'
