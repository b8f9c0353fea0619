/*
 * Track-info callback that fills radio's track-info fields from one AudioItem and the lookup
 * result, updates the buttons and controls, then replaces dialog 3 with dialog 2.
 */
package com.GarvaZa;

final class Radio113641$16 implements TrackInfoCallback {
  final Radio113641 radio;
  final AudioItem    item;

  Radio113641$16(final Radio113641 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.hideProgressBar();
    radio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blank and only the item's
    // title and description filled.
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
    radio.trackInfoDescription = item.description;
    radio.updateGreenButtons();
    radio.showingTrackInfo = true;
    radio.refreshControls();
    radio.showDialog(2);
  }
}
