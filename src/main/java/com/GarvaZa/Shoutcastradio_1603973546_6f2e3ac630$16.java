/*
 * Receives a track-info result for one audio item and turns it into the track-info dialog. It
 * closes dialog 3, clears the activity's pending track-info task, and copies the item's title and
 * location and the track's artist, title and album into the activity's fields. It then prepares
 * and shows dialog 2.
 */
package com.GarvaZa;

final class  Shoutcastradio_1603973546_6f2e3ac630$16 implements TrackInfoCallback {
    final  Shoutcastradio_1603973546_6f2e3ac630 activity;
    final AudioItem item;

    Shoutcastradio_1603973546_6f2e3ac630$16( Shoutcastradio_1603973546_6f2e3ac630 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackItemTitle = item.title;
        // A null trackInfo still opens the dialog, with empty artist, title and album.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackTitle = trackInfo.title;
            activity.trackAlbum = trackInfo.album;
        } else {
            activity.trackArtist = "";
            activity.trackTitle = "";
            activity.trackAlbum = "";
        }
        activity.trackExtra = "";
        activity.trackItemLocation = item.description;
        activity.resetTrackInfoScroll();
        activity.showTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
