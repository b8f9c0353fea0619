/*
 * Fills Radio113635's track-info fields for one AudioItem when track info arrives, then shows
 * dialog 2. Title and description come from the item, and artist, album and year come from the
 * TrackInfo or are blanked when it is null. Dialog 3 is removed and the views are reset first.
 */
package com.GarvaZa;

// Anonymous inner class
final class Radio113635$16 implements TrackInfoCallback {
	final Radio113635 outer;
	final AudioItem item;
	Radio113635$16(Radio113635 radio113635,
				   AudioItem audioItem) {
		super();
		this.outer = radio113635;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfoViews();
		
		outer.trackInfoTitle = item.title;
		
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
