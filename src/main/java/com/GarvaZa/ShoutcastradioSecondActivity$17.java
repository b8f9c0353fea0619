package com.GarvaZa;

final class ShoutcastradioSecondActivity$17 implements Runnable {

	ShoutcastradioSecondActivity$17(
			ShoutcastradioSecondActivity activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	final ShoutcastradioSecondActivity activity;
	final AudioItem item;
	
	@Override
	public final void run() {
	
		activity.removeDialog(3);
		ShoutcastradioSecondActivity.access$5200(activity);
		ShoutcastradioSecondActivity.access$5400(activity);
		activity.infoItemTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoDetails = "";
		activity.infoNotes = "";
		activity.infoItemDescription = item.description;
		ShoutcastradioSecondActivity.access$5000(activity);
		activity.trackInfoAvailable = true;
		activity.showDialog(2);
	} // end fn: run()
} // end class 'ShoutcastradioSecondActivity$17'
