/*
 * Passes a downloaded TrackInfo2 for one audio item to Radio113634.showTrackInfo; on failure it
 * only records HTML.
 */
package com.GarvaZa;

final class Radio113634$15 implements StreamInfoTask2.DownloadListener {
   final Radio113634 this$0;

   final AudioItem val$audioItem;

   Radio113634$15(Radio113634 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$audioItem = item;
   }

   @Override
   public final void onDownloaded(TrackInfo2 trackInfo) {
      this.this$0.showTrackInfo(this.val$audioItem, trackInfo);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }
   }
}
