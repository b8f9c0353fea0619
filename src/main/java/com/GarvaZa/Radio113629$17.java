/*
 * Runnable that removes dialog 3 and pending runnables, fills the owner's track info fields from
 * the captured item's title and description with the rest blank, then sets showingTrackInfo and
 * shows dialog 2.
 */
package com.GarvaZa;

final class Radio113629$17 implements Runnable {
	final Radio113629 owner;
	final AudioItem item;

	Radio113629$17(Radio113629 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removePendingRunnables();
		owner.clearTrackInfoDialog();

		owner.trackInfoTitle						=	item.title;			// Get from audio item as initial value
		owner.trackInfoArtist						=	"";
		owner.trackInfoAlbum						=	"";

		owner.trackInfoYear							=	"";
		owner.trackInfoShoutcast				=	"";
		owner.trackInfoDescription			=	item.description;

		owner.prepareTrackInfo();

		owner.showingTrackInfo					=	true;
		owner.showDialog(2);
	}
}
