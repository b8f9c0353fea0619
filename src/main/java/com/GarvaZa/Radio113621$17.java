/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * setting artist, album, year and shoutcast to empty strings.
 */
package com.GarvaZa;

final class Radio113621$17 implements Runnable {
    private final Radio113621 activity;
    private final AudioItem item;

    Radio113621$17(Radio113621 radio113621Activity, AudioItem audioItem) {
        activity = radio113621Activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Views are refreshed here, before the fields are filled, whereas the TrackInfo callback
        // refreshes after filling them.
        activity.refreshTrackInfoViews();

        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;

        activity.updatePlaybackUi();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
