/*
 * Opens the track-info dialog for an item when no track details are available. It closes dialog 3,
 * clears the pending task, and fills the activity's fields with the item's title and location and
 * empty artist, title, album and extra. It then shows dialog 2.
 */
package com.GarvaZa;

final class  Shoutcastradio_1603973546_6f2e3ac630$17 implements Runnable {
    final  Shoutcastradio_1603973546_6f2e3ac630 activity;
    final AudioItem item;

    Shoutcastradio_1603973546_6f2e3ac630$17( Shoutcastradio_1603973546_6f2e3ac630 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // Here prepareTrackInfoDialog runs before the fields are filled. In the track-info
        // callback it runs after them.
        activity.prepareTrackInfoDialog();
        activity.trackItemTitle = item.title;
        activity.trackArtist = "";
        activity.trackTitle = "";
        activity.trackAlbum = "";
        activity.trackExtra = "";
        activity.trackItemLocation = item.description;
        activity.resetTrackInfoScroll();
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
