/*
 * Listener given to a StreamInfoTask2 download: a result goes to the activity's showStreamInfo
 * together with the item it was made for, and a failure keeps the returned html in lastBadHtml
 * only for response codes -3 and -1.
 */
package com.GarvaZa;

final class Radio113623$15 implements StreamInfoTask2.DownloadListener {
                        final Radio113623 radio;
                        final AudioItem item;

    Radio113623$15(Radio113623 paramAudioItem, AudioItem paramItem) {
        radio = paramAudioItem;
        item = paramItem;
                        }
                        
                        @Override
                        public final void onDownloaded( TrackInfo2 result) {
                            radio.showStreamInfo(item, result);
                        }

                        @Override
                        public final void onError( String html, int responseCode) {
                            if ((responseCode == -3) || (responseCode == -1)) {
                                radio.lastBadHtml = html;
                            }
                        }
}
