package com.GarvaZa;

/**
 * The Class Radio113640$AnonymousClass15.
 */
final class Radio113640$15 implements StreamInfoTask2.DownloadListener {
    
    final Radio113640 this$0;
    
    final AudioItem val$selectedItem;
    
    /**
     * Instantiates a new radio113640$ anonymous class15.
     *
     * @param radio the radio
     * @param audioitem the audioitem
     */
    Radio113640$15(Radio113640 radio, AudioItem audioitem) {
        this$0 = radio;
        val$selectedItem = audioitem;
    }


    @Override
    public final void onDownloaded(TrackInfo2 trackinfo) {
        // Passes the downloaded info along with the item that was selected when the download
        // started.
        this$0.showTrackInfo(val$selectedItem, trackinfo);
    }
    
    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. Other errors are dropped.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
