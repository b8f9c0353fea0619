/*
 * Callback that fills the activity's track fields from the captured item and an optional
 * TrackInfo, then refreshes the playback UI and views and replaces dialog 3 with dialog 2.
 */
package com.GarvaZa;

final class Radio113621$16 implements TrackInfoCallback {
    private final Radio113621 activity;
    private final AudioItem item;

    Radio113621$16(Radio113621 radio113621Activity, AudioItem audioItem) {
        activity = radio113621Activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tif) {
        activity.removeDialog(3);

        activity.resetTrackInfo();

        // Title and description always come from the item, even when TrackInfo is present;
        // shoutcast is always cleared.
        activity.trackTitle = item.title;
        // With no TrackInfo, artist, album and year are set to empty strings.
        if (tif != null) {
            activity.trackArtist = tif.artist;
            activity.trackAlbum = tif.album;
            activity.trackYear = tif.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;

        activity.updatePlaybackUi();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoViews();
        activity.showDialog(2);
    }
}
