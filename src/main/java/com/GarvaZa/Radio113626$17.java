/*
 * Removes dialog 3, then shows dialog 2 with only the captured item's title and description; every
 * other track info field is blank.
 */
package com.GarvaZa;

final class Radio113626$17 implements Runnable
{
    final Radio113626 outer;
    final AudioItem val$item;

    Radio113626$17(Radio113626 radio, AudioItem audioitem)
    {
        outer = radio;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        // Unlike the callback path, prepareTrackInfoDialog runs here before the fields are set.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
