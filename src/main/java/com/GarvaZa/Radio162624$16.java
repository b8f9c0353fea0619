/*
 * Callback that fills Radio162624's track-info fields from the playing track and the looked-up
 * result, then shows dialog 2 after removing dialog 3.
 */
package com.GarvaZa;

final class Radio162624$16 implements TrackInfoCallback
{
    final Radio162624 this$0;
    final AudioItem playingTrack;

    Radio162624$16(Radio162624 radio, AudioItem audioitem)
    {
        this$0 = radio;
        playingTrack = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo2)
    {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = playingTrack.title;
        // A null result blanks artist, album and year, so no values from an earlier track remain.
        // The title and description always come from the playing track.
        if (trackinfo2 != null)
        {
            this.this$0.trackInfoArtist = trackinfo2.artist;
            this.this$0.trackInfoAlbum = trackinfo2.album;
            this.this$0.trackInfoYear = trackinfo2.year;
        } else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = playingTrack.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        // All fields are filled in before prepareTrackInfoDialog and showDialog, so both calls see
        // this track's values.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
