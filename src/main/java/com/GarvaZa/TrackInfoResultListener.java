/*
 * Download listener that passes a finished TrackInfo2 to radio.showTrackInfo with its AudioItem;
 * on failure it keeps the HTML only for error codes -3 and -1.
 */
package com.GarvaZa;

final class TrackInfoResultListener implements StreamInfoTask2.DownloadListener
{
  Radio113649 radio;
  AudioItem item;

  TrackInfoResultListener(Radio113649 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 result)
  {
    radio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int error)
  {
    // Any other error code returns early and leaves lastBadHtml unchanged.
    if ((error != -3) && (error != -1)) {
      return;
    }

    radio.lastBadHtml = html;
  }
}
