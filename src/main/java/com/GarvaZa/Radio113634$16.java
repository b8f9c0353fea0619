/*
 * Fills the Radio113634 track-info fields for one audio item from a TrackInfo result, then removes
 * dialog 3, refreshes the views and shows dialog 2.
 */
package com.GarvaZa;

final class Radio113634$16 implements TrackInfoCallback {
   final Radio113634 this$0;

   final AudioItem val$audioItem;

   Radio113634$16(Radio113634 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      // The title always comes from the audio item, whatever trackInfo holds.
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      // A null result still shows the dialog, with artist, album and year set to empty strings.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The shoutcast field is always blanked, and the description comes from the audio item.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.updatePlaybackState();
      this.this$0.showingTrackInfo = true;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showDialog(2);
   }
}
