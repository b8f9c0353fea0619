/*
 * Callback that fills the outer activity's track-info fields from one item and its looked-up info,
 * then shows dialog 2 after removing dialog 3.
 */
package com.GarvaZa;

final class Radio128584$16 implements TrackInfoCallback {
	final AudioItem item;

	Radio128584$16(Radio128584 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	final Radio128584 outer;

	// TrackInfoCallback implementation
	// --------------------------------
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
		outer.hideViewsWhileShowingTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so values from an earlier item are not left behind.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// fillTrackInfo runs only after every field has been assigned.
		outer.fillTrackInfo();
        outer.showingTrackInfo = true;
		outer.showViewsWhileShowingTrackInfo();
		outer.showDialog(2);
	}
}
