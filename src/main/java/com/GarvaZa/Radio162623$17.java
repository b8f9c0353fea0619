package com.GarvaZa;

final class Radio162623$17 implements Runnable
{
	final Radio162623 outer;
	final AudioItem item;

	Radio162623$17(final Radio162623 radio, final AudioItem item)
	{
		this.outer = radio;
		this.item = item;
	}

	/**
	 * Shows the same dialog as the track-info callback. Artist, album and year are always blank,
	 * and prepareTrackInfoDialog runs before the fields are set.
	 */
	@Override
    public final void run()
	{
        outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
    }
}
