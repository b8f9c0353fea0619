/*
 * Runnable that fills the radio's track-info fields from an AudioItem alone, then removes dialog 3
 * and shows dialog 2.
 */
package com.GarvaZa;

final class ShowTrackInfoTask
  implements Runnable
{
  Radio113649 radio;
  AudioItem item;

  ShowTrackInfoTask(Radio113649 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.disallowOrientationChanges();
    radio.labelNowPlaying();
    // Only the title and description come from the item; the other fields are set to empty so
    // values from an earlier track do not remain.
    radio.trackInfoTitle = this.item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;
    radio.setFavoriteMenuItemVisibility();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
