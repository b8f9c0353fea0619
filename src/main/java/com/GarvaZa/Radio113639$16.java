/*
 * Handles a TrackInfo result for one AudioItem. It removes dialog 3, clears the owner's track info
 * task, fills the owner's track info fields and shows dialog 2. Title and description always come
 * from the item. Artist, album and year come from the result, or are empty strings when it is
 * null; the shoutcast field is always cleared.
 */
package com.GarvaZa;

final class Radio113639$16 implements TrackInfoCallback {
	    Radio113639$16(Radio113639 owner, AudioItem item) {
	      this.owner = owner;
	      this.item = item;
	   }

	   @Override
	   public final void onTrackInfo(TrackInfo info) {
	      this.owner.removeDialog(3);
	      this.owner.clearTrackInfoTask();
	      this.owner.trackInfoTitle = this.item.title;
	      if(info != null) {
	         this.owner.trackInfoArtist = info.artist;
	         this.owner.trackInfoAlbum = info.album;
	         this.owner.trackInfoYear = info.year;
	      } else {
	         this.owner.trackInfoArtist = "";
	         this.owner.trackInfoAlbum = "";
	         this.owner.trackInfoYear = "";
	      }

	      this.owner.trackInfoShoutcast = "";
	      this.owner.trackInfoDescription = this.item.description;
	      this.owner.resetTrackInfoScroll();
	      this.owner.showingTrackInfo = true;
	      this.owner.prepareTrackInfoDialog();
	      this.owner.showDialog(2);
	   }

	   final Radio113639 owner;
	   final AudioItem item;
}
