/*
 * Connects a StreamInfoTask2 download for one AudioItem to its Radio113639 owner. A result goes to
 * showTrackInfo together with that item, and an error at most updates lastBadHtml without showing
 * anything.
 */
package com.GarvaZa;

final class Radio113639$15 implements StreamInfoTask2.DownloadListener {
    Radio113639$15(Radio113639 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onDownloaded(TrackInfo2 info) {
      this.owner.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the received text.
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = html;
         return;
      }
   }

   final Radio113639 owner;
   final AudioItem item;
}
