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

		Shoutcastradio_1603974585_b5a7c6afe7.access$5200(owner);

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
		owner.infoItemUrl = item.url;
		Shoutcastradio_1603974585_b5a7c6afe7.access$5000(owner);
		// infoReady is set only after every info field is filled, and just before dialog 2 is
		// shown.
		owner.infoReady = true;
		Shoutcastradio_1603974585_b5a7c6afe7.access$5400(owner);

		owner.showDialog(2);
	}
}
