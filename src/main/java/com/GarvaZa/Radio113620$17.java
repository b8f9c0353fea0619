/*
 * Runnable that opens the track-info dialog for one item with only its title and description set
 * and the other fields empty.
 */
package com.GarvaZa;

final class Radio113620$17 implements Runnable {
   final Radio113620 this$0;
   final AudioItem val$item;

   Radio113620$17(Radio113620 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is closed and the pending task cleared before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfoTask();
      // Unlike the callback path, the dialog is prepared before the fields are assigned.
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.resetTrackInfoScroll();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
