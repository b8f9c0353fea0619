/*
 * Runnable that shows the track-info dialog for one item without any looked-up info: only the
 * title and description come from the item, and the other fields are set to empty strings.
 */
package com.GarvaZa;

final class Radio128584$17 implements Runnable {
	final AudioItem item;

	Radio128584$17(Radio128584 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	final Radio128584 outer;

	// Runnable implementation
	// -----------------------
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideViewsWhileShowingTrackInfo();
		// Views are hidden and then shown again here before the fields are filled.
		outer.showViewsWhileShowingTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.fillTrackInfo();
        outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
