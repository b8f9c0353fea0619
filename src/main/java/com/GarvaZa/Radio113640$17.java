/*
 * Runnable that shows the track dialog from the selected item alone: after removing dialog 3 and
 * requesting audio focus again, it fills only the title and description, blanks the other fields
 * and shows dialog 2.
 */
package com.GarvaZa;

/**
 * The Class Radio113640$AnonymousClass17.
 */
final class Radio113640$17 implements Runnable {
    
    final Radio113640 this$0;
    
    final AudioItem val$selectedItem;
    
    /**
     * Instantiates a new radio113640$ anonymous class17.
     *
     * @param radio the radio
     * @param audioitem the audioitem
     */
    Radio113640$17(Radio113640 radio, AudioItem audioitem) {
        this$0 = radio;
        val$selectedItem = audioitem;
    }


    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.abandonAudioFocus();
        this$0.requestAudioFocus();
        this$0.trackInfoTitle = val$selectedItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$selectedItem.description;
        this$0.setTrackInfoButtonText();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
