/*
 * Track-info callback that fills the radio's fields from the AudioItem and, when supplied, the
 * TrackInfo's artist, album and year, then removes dialog 3 and shows dialog 2.
 */
package com.GarvaZa;

final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  Radio113649 radio;
  AudioItem item;

  TrackInfoLoadedCallback(Radio113649 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.disallowOrientationChanges();
    radio.trackInfoTitle = this.item.title;

    // A null result still shows the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;
    radio.setFavoriteMenuItemVisibility();
    radio.showingTrackInfo = true;
    radio.labelNowPlaying();
    radio.showDialog(2);
  }
}
