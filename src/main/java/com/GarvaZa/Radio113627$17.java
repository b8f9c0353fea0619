package com.GarvaZa;

/**
 * Fallback with no web lookup: title and description come from the item, and all other fields are
 * emptied before the info dialog opens.
 */
final class Radio113627$17 
implements Runnable
{
	final Radio113627 outer;
	final AudioItem item;
	
	Radio113627$17(Radio113627 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
    @Override
	public final void run() 
	{
		// Delete "get track info" dialog
		outer.removeDialog(3);

		outer.clearTrackInfoTask();
		outer.prepareTrackInfoDialog();
		
		// Set track info from passed-in item
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// Set info
		outer.resetTrackInfoScroll();

		// Show track info dialog
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
