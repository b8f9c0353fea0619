/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, after
 * removing dialog 3 and blanking the other track-info fields.
 */
package com.GarvaZa;

final class Radio113630$17 implements Runnable
{
    final Radio113630 radio;
    final AudioItem item;

    Radio113630$17(Radio113630 this$0, AudioItem this$1) {
        radio = this$0;
        item = this$1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // State is saved right after clearing, before the new fields are set.
        radio.saveTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoUi();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
