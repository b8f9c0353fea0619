/*
 * Callback that fills the activity's track-info fields from a lookup result, then shows dialog 2
 * after removing dialog 3. Artist, album and year come from trackInfo and fall back to empty
 * strings when it is null, while title and description always come from the item.
 */
package com.GarvaZa;

final class Radio113623$16 implements TrackInfoCallback {
                final Radio113623 radio;
                final AudioItem item;

    Radio113623$16(Radio113623 paramAudioItem,
                               AudioItem paramItem) {
        radio = paramAudioItem;
        item = paramItem;
                        }
                        
                        @Override
                        public final void onTrackInfo( TrackInfo trackInfo) {
                            radio.removeDialog(3);
                            // Saving the list position here and restoring it after
                            // updatePlaybackUi brackets the UI refresh.
                            radio.saveListPosition();
                            radio.trackInfoTitle = item.title;
                            if (trackInfo != null) {
                                radio.trackInfoArtist = trackInfo.artist;
                                radio.trackInfoAlbum = trackInfo.album;
                                radio.trackInfoYear = trackInfo.year;
                            }
                            else {
                                radio.trackInfoArtist = "";
                                radio.trackInfoAlbum = "";
                                radio.trackInfoYear = "";
                            }
                            // The shoutcast field is cleared on both paths.
                            radio.trackInfoShoutcast = "";
                            radio.trackInfoDescription = item.description;
                            radio.updatePlaybackUi();
                            radio.showingTrackInfo = true;
                            radio.restoreListPosition();
                            radio.showDialog(2);
                        }
}
