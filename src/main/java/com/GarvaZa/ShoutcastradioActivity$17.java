/*
 * Shows dialog 2 for one audio item with only its title and description, after removing dialog 3
 * and clearing the track-info task.
 */
package com.GarvaZa;

final class ShoutcastradioActivity$17 implements Runnable {

	ShoutcastradioActivity$17(
			ShoutcastradioActivity activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	final ShoutcastradioActivity activity;
	final AudioItem item;
	
	@Override
	public final void run() {
	
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.prepareTrackInfoDialog();
		activity.infoItemTitle = item.title;
		// Artist, album, details and notes are blanked so that values of a previously shown item
		// do not remain.
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoDetails = "";
		activity.infoNotes = "";
		activity.infoItemDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.trackInfoAvailable = true;
		activity.showDialog(2);
	} // end fn: run()
} // end class 'ShoutcastradioActivity$17'
