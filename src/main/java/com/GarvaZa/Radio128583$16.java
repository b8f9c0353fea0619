/*
 * Fills the Radio128583 track-info fields once a lookup returns: closes dialog 3, clears the
 * pending task, takes title and description from the captured item and artist, album and year from
 * the result, then shows dialog 2.
 */
package com.GarvaZa;

final class Radio128583$16
    implements TrackInfoCallback
{

    final Radio128583 this$0;
    final AudioItem val$item;

    Radio128583$16(Radio128583 radio128583, AudioItem audioitem)
    {
        this$0 = radio128583;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result still opens the dialog, with artist, album and year left blank.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
