/*
 * Track-info callback for one audio item: it closes dialog 3, drops the pending task, fills the
 * radio's track-info fields and opens dialog 2.
 */
package com.GarvaZa;

final class Radio113620$16 implements TrackInfoCallback {
   final Radio113620 this$0;
   final AudioItem val$item;

   Radio113620$16(Radio113620 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfoTask();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result still opens the dialog, with artist, album and year set to empty strings.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The shoutcast text is cleared on every result, so none from an earlier lookup stays.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.resetTrackInfoScroll();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
