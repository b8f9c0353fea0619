/*
 * Callback that fills the outer activity's track-info fields for the captured item, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, and a null result
 * leaves artist, album and year blank.
 */
package com.GarvaZa;

final class Radio162623$16 implements TrackInfoCallback
{
	final Radio162623 outer;
	final AudioItem item;

	Radio162623$16(final Radio162623 radio, final AudioItem item)
	{
		this.outer = radio;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo)
	{
        outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
    }
}
