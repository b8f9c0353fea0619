/*
 * Forwards a StreamInfoTask2 result to the owning Radio113629: success shows track info for the
 * captured item, and an error with code -1 or -3 stores its text in owner.lastBadHtml.
 */
package com.GarvaZa;

final class Radio113629$15 implements StreamInfoTask2.DownloadListener {
	final Radio113629 owner;
	final AudioItem item;

	Radio113629$15(Radio113629 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
    	owner.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(String s, int windows_error_code) {
    	switch (windows_error_code) {
    	case -1: 
       	case -3:
    		owner.lastBadHtml	=	s;
    		break;
    	}
    }
};
