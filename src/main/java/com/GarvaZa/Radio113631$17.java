/*
 * Shows dialog 2 for an item without fetched details: only title and description are filled and
 * the other track fields are blanked.
 */
package com.GarvaZa;

final class Radio113631$17 implements Runnable
{
	final Radio113631 radio;
	final AudioItem item;
	
	Radio113631$17(Radio113631 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run()
	{
		radio.removeDialog(3);
		radio.stopTrackInfo();
		radio.startTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
