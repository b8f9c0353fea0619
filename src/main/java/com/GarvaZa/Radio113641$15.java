/*
 * Download listener for one AudioItem: it passes a downloaded TrackInfo2 to radio.showTrackInfo,
 * and on error keeps the message in lastBadHtml only for response codes -3 and -1.
 */
package com.GarvaZa;

final class Radio113641$15 implements StreamInfoTask2.DownloadListener {
  final Radio113641 radio;
  final AudioItem    item;

  Radio113641$15(final Radio113641 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(final TrackInfo2 trackInfo2) {
    radio.showTrackInfo(item, trackInfo2);
  }

  @Override
  public final void onError(final String msg, final int responseCode) {
    if (responseCode == -3 || responseCode == -1) {
      radio.lastBadHtml = msg;
    }
  }
}
