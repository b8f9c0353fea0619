/*
 * Shows dialog 2 for one item using only its title and description, after removing dialog 3 and
 * clearing the pending task.
 */
package com.GarvaZa;

final class Shoutcastradio_1603974206_c7690586e2$17 implements Runnable {
	final Shoutcastradio_1603974206_c7690586e2 owner;
final AudioItem item;
    Shoutcastradio_1603974206_c7690586e2$17(Shoutcastradio_1603974206_c7690586e2 owner, AudioItem item) {
		this.owner = owner;
this.item = item;
	}

	@Override
	public final void run() {

        owner.removeDialog(3);

		owner.clearTrackInfoTask();

		// Launch the Track Information Dialog with only the item's own details.

		owner.prepareTrackInfoDialog();

        // The other fields are blanked so no details from an earlier item stay visible.
        owner.infoTrack = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoDescription = "";
		owner.infoNotes = "";
		owner.infoStation = item.description;

		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
