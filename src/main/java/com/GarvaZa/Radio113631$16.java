/*
 * Once track info arrives, closes dialog 3, restarts track info, fills the radio's track fields
 * from the item and the result, and shows dialog 2.
 */
package com.GarvaZa;

final class Radio113631$16 implements TrackInfoCallback
{
	final Radio113631 radio;
	final AudioItem item;

	Radio113631$16(Radio113631 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.stopTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping the previous track's
		// values.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";			
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfo();
		radio.showingTrackInfo = true;
		radio.startTrackInfo();
		radio.showDialog(2);
	}
}
