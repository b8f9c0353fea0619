/*
 * Runnable that closes dialog 3, cancels the pending track info request and opens dialog 2 using
 * only the item's title and description, with artist, album, year and shoutcast cleared.
 */
package com.GarvaZa;

final class Radio128580$17 implements Runnable {
	final Radio128580 activity;
	final AudioItem item;
	
	Radio128580$17(final Radio128580 radio128580, final AudioItem audioItem) {
		super();
		this.activity = radio128580;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoRequest();
		this.activity.resetTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
