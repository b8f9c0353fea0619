/*
 * Handles a track info reply for one audio item by closing dialog 3, cancelling the pending
 * request, filling the activity's track info fields and then opening dialog 2.
 */
package com.GarvaZa;

final class Radio128580$16 implements TrackInfoCallback {
	final Radio128580 activity;
	final AudioItem item;
	
	Radio128580$16(final Radio128580 radio128580, final AudioItem audioItem) {
		super();
		this.activity = radio128580;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoRequest();
		this.activity.trackInfoTitle = this.item.title;
		// A null reply blanks artist, album and year, so dialog 2 still opens with the item's own
		// title and description.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both paths.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.resetTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
