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
	 * and access$5400 runs before the fields are set.
	 */
	@Override
    public final void run()
	{
        outer.removeDialog(3);
		Radio162623.access$5200(outer);
		Radio162623.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio162623.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
    }
}
