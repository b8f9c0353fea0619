/*
 * Opens the Radio128583 track-info dialog with only the captured item's title and description,
 * leaving artist, album, year and the shoutcast field empty; it closes dialog 3 and clears the
 * pending task first.
 */
package com.GarvaZa;

final class Radio128583$17
    implements Runnable
{

    final Radio128583 this$0;
    final AudioItem val$item;

    Radio128583$17(Radio128583 radio128583, AudioItem audioitem)
    {
        this$0 = radio128583;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
