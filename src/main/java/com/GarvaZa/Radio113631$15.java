/*
 * Forwards downloaded track info for one audio item to the radio and records the stream URL on
 * error codes -3 and -1.
 */
package com.GarvaZa;

final class Radio113631$15 implements StreamInfoTask2.DownloadListener
{
	final Radio113631 radio;
	final AudioItem item;

	Radio113631$15(Radio113631 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String streamUrl, int iMsg)
	{

		// Any other error code is ignored.
		switch (iMsg)
		{
			case -3:
				radio.lastFailedUrl = streamUrl;
				break;
			case -1:
				radio.lastFailedUrl = streamUrl;
				break;
		}
	}

}
