/*
 * Shows dialog 2 for one audio item with only its title and description, blanking artist, album,
 * year and shoutcast.
 */
package com.GarvaZa;

final class Radio113634$17 implements Runnable {
   final Radio113634 this$0;

   final AudioItem val$audioItem;

   Radio113634$17(Radio113634 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$audioItem = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      // Views are refreshed right after clearing, before the fields below are set, unlike
      // Radio113634$16, which refreshes after filling them.
      this.this$0.refreshTrackInfoViews();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.updatePlaybackState();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
