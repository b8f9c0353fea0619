/*
 * Callback that receives track details for a selected audio item and displays them: it removes
 * dialog 3, takes title and description from the item and artist, album and year from the result,
 * then shows dialog 2 after requesting audio focus again.
 */
package com.GarvaZa;

/**
 * The Class Radio113640$AnonymousClass16.
 */
final class Radio113640$16 implements TrackInfoCallback {
    
    final Radio113640 this$0;
    
    final AudioItem val$selectedItem;
    
    /**
     * Instantiates a new radio113640$ anonymous class16.
     *
     * @param radio the radio
     * @param audioitem the audioitem
     */
    Radio113640$16(Radio113640 radio, AudioItem audioitem) {
        this$0 = radio;
        val$selectedItem = audioitem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.abandonAudioFocus();
        this$0.trackInfoTitle = val$selectedItem.title;
        // A null result blanks artist, album and year, so values from an earlier item are not
        // shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$selectedItem.description;
        this$0.setTrackInfoButtonText();
        this$0.showingTrackInfo = true;
        this$0.requestAudioFocus();
        this$0.showDialog(2);
    }
}
