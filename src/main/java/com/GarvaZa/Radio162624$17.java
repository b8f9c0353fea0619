/*
 * Runnable that shows dialog 2 with only the playing track's title and description, and with
 * artist, album, year and shoutcast fields blanked.
 */
package com.GarvaZa;

final class Radio162624$17 implements Runnable
{
    final Radio162624 this$0;
    final AudioItem playingTrack;

    Radio162624$17(Radio162624 radio, AudioItem audioitem)
    {
        this$0 = radio;
        playingTrack = audioitem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        // Unlike the callback path, prepareTrackInfoDialog runs here before the fields are set.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = playingTrack.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = playingTrack.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
