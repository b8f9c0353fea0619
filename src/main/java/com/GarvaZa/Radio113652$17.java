/*
 * Shows the outer screen's track-info dialog for an item without lookup data. Title and
 * description come from the item, every other field is blank, and the steps match the null-result
 * case of Radio113652$16.
 */
package com.GarvaZa;

final class Radio113652$17 implements Runnable {
    final Radio113652        outer;
    final AudioItem item;

    Radio113652$17(Radio113652 outer, AudioItem item) {
        this.outer   = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Close the progress dialog before showing the track info dialog.
        outer.removeDialog(3);

        outer.resetTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.applyTrackInfoState();
        outer.showDialog(2);
    }
}
