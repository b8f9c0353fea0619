/*
 * Shows dialog 2 for one AudioItem using only the item's title and description, blanking artist,
 * album, year and the shoutcast field. Unlike Radio113635$16, it calls prepareTrackInfoDialog
 * before the fields are set.
 */
package com.GarvaZa;

// Anonymous inner class
final class Radio113635$17 implements Runnable {
	final Radio113635 outer;
	final AudioItem item;
	Radio113635$17(Radio113635 radio113635,
				   AudioItem audioItem) {
		super();
		this.outer = radio113635;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfoViews();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
