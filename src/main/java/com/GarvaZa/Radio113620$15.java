/*
 * Download listener for one audio item: a successful download shows its track info through the
 * radio, and errors -3 and -1 keep the returned text.
 */
package com.GarvaZa;

final class Radio113620$15 implements StreamInfoTask2.DownloadListener {
   final Radio113620 radio;
   final AudioItem item;

   Radio113620$15(Radio113620 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onDownloaded(TrackInfo2 info) {
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only these two codes store the text in lastBad7Html; any other error code is ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.radio.lastBad7Html = html;
      }

   }
}
