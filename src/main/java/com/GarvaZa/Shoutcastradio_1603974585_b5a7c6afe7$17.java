package com.GarvaZa;

/**
 * Shows dialog 2 for an item with only its title and data source filled in, after closing dialog 3
 * and clearing the pending task. Unlike the result callback, it prepares the dialog before it sets
 * the fields.
 */
final class Shoutcastradio_1603974585_b5a7c6afe7$17 implements Runnable {
	final Shoutcastradio_1603974585_b5a7c6afe7 owner;
	final AudioItem item;
	Shoutcastradio_1603974585_b5a7c6afe7$17(Shoutcastradio_1603974585_b5a7c6afe7 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.clearTrackInfoTask();
		owner.prepareTrackInfoDialog();

		owner.infoItemTitle = item.title;
		owner.infoArtist = "";
		owner.infoTitle = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoItemUrl = item.dataSource;
		owner.resetTrackInfoScroll();
		owner.infoReady = true;

		owner.showDialog(2);
	}
}
