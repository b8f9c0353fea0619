/*
 * Shows the owner's dialog 2 for one AudioItem with only the item's title and description, leaving
 * artist, album, year and the shoutcast field empty. Unlike the TrackInfo callback, it calls
 * prepareTrackInfoDialog before the fields are set.
 */
package com.GarvaZa;

final class Radio113639$17 implements Runnable {
	    Radio113639$17(Radio113639 owner, AudioItem item) {
	      this.owner = owner;
	      this.item = item;
	   }

	   @Override
	   public final void run() {
	      this.owner.removeDialog(3);
	      this.owner.clearTrackInfoTask();
	      this.owner.prepareTrackInfoDialog();
	      this.owner.trackInfoTitle = this.item.title;
	      this.owner.trackInfoArtist = "";
	      this.owner.trackInfoAlbum = "";
	      this.owner.trackInfoYear = "";
	      this.owner.trackInfoShoutcast = "";
	      this.owner.trackInfoDescription = this.item.description;
	      this.owner.resetTrackInfoScroll();
	      this.owner.showingTrackInfo = true;
	      this.owner.showDialog(2);
	   }

	   final Radio113639 owner;
	   final AudioItem item;
}
