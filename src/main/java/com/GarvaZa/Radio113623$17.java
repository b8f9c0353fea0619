/*
 * Runnable that shows track info for an item without a lookup result: it removes dialog 3, takes
 * the title and description from the item, clears artist, album, year and shoutcast, refreshes the
 * playback UI and shows dialog 2.
 */
package com.GarvaZa;

final class Radio113623$17 implements Runnable {
                final Radio113623 radio;
                final AudioItem item;

    Radio113623$17(Radio113623 paramAudioItem,
                               AudioItem paramItem) {
        radio = paramAudioItem;
        item = paramItem;
                        }
                        
                        @Override
                        public final void run() {
                           radio.removeDialog(3);
                            radio.saveListPosition();
                            // The list position is restored right after it is saved, before
                            // updatePlaybackUi, unlike in the callback version.
                            radio.restoreListPosition();
                           radio.trackInfoTitle = item.title;
                          radio.trackInfoArtist = "";
                           radio.trackInfoAlbum = "";
                           radio.trackInfoYear = "";
                           radio.trackInfoShoutcast = "";
                           radio.trackInfoDescription =item.description;
                          radio.updatePlaybackUi();
                            radio.showingTrackInfo = true;
                          radio.showDialog(2);
                        }
}
