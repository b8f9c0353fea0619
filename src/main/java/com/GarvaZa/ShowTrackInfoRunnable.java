/*
 * Runnable that replaces dialog 3 with dialog 2 showing an item's title and description, with
 * artist, album, year and stream fields blanked; the owner's fields are filled before the display
 * update and dialog.
 */
package com.GarvaZa;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio113637 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio113637 owner_, final AudioItem item) {
        this.owner = owner_;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio113637.clearTrackInfo(owner);
        Radio113637.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio113637.updateTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
