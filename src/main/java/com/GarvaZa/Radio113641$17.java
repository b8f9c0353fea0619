/*
 * Runnable that fills radio's track-info fields with just the AudioItem's title and description,
 * blanks the rest and replaces dialog 3 with dialog 2; unlike Radio113641$16, refreshControls runs
 * first.
 */
package com.GarvaZa;

final class Radio113641$17 implements Runnable {
  final Radio113641 radio;
  final AudioItem  item;

  Radio113641$17(final Radio113641 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.hideProgressBar();
    radio.refreshControls();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateGreenButtons();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
