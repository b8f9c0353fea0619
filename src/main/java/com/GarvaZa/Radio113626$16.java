/*
 * Removes dialog 3 and fills the outer activity's track info fields for the captured item. When
 * the info is null, artist, album and year are blank. It then refreshes the views and shows dialog
 * 2.
 */
package com.GarvaZa;

final class Radio113626$16 implements TrackInfoCallback
{
    final Radio113626 outer;
    final AudioItem val$item;

    Radio113626$16(Radio113626 radio, AudioItem audioitem)
    {
        outer = radio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both branches of this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
