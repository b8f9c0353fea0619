/*
 * Takes a track-info result for one item. It closes dialog 3, clears the owner's pending task and
 * fills the owner's info fields from the result, or with empty strings if the result is null. It
 * then prepares and shows dialog 2.
 */
package com.GarvaZa;

final class Shoutcastradio_1603974585_b5a7c6afe7$16 implements TrackInfoCallback {
	final Shoutcastradio_1603974585_b5a7c6afe7 owner;
	final AudioItem item;
	Shoutcastradio_1603974585_b5a7c6afe7$16(Shoutcastradio_1603974585_b5a7c6afe7 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);

		owner.clearTrackInfoTask();

		owner.infoItemTitle = item.title;
		if (result != null) {
			owner.infoArtist = result.artist;
			owner.infoTitle = result.title;
			owner.infoAlbum = result.album;
		} else {
			owner.infoArtist = "";
			owner.infoTitle = "";
			owner.infoAlbum = "";
		}
		owner.infoComment = "";
		owner.infoItemUrl = item.dataSource;
		owner.resetTrackInfoScroll();
		owner.infoReady = true;
		owner.prepareTrackInfoDialog();

		owner.showDialog(2);
	}
}
