package com.GarvaZa;

/**
 * Web lookup callback: fills the track info fields from the item and, when present, from the web
 * result, then opens the info dialog.
 */
final class Radio113627$16
implements TrackInfoCallback
{
	final Radio113627 outer;
	final AudioItem item;
	
	Radio113627$16(Radio113627 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfoOnWeb) 
	{
		// Delete "get track info" dialog
		outer.removeDialog(3);

		outer.clearTrackInfoTask();
		
		// Set track info from passed-in item
		outer.trackInfoTitle = item.title;
		
		// Set track info from web, if there is any
		if (trackInfoOnWeb != null)
		{
			// Set track info fields
			outer.trackInfoArtist = trackInfoOnWeb.artist;
			outer.trackInfoAlbum = trackInfoOnWeb.album;
			outer.trackInfoYear = trackInfoOnWeb.year;
		}
		else
		{
			// Set defaults
			outer.trackInfoArtist = "";
			// With no web result, the fields become empty strings, so setTrackInfo never gets a
			// null artist, album or year from here.
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// This is cleared whichever branch ran.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// Set info
		outer.resetTrackInfoScroll();

		// Show track info dialog
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
