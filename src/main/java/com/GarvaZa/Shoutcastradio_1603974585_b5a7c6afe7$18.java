package com.GarvaZa;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows R.string.unable_to_get_track_info as a long toast.
 */
final class Shoutcastradio_1603974585_b5a7c6afe7$18 implements Runnable {
	final Shoutcastradio_1603974585_b5a7c6afe7 owner;
	Shoutcastradio_1603974585_b5a7c6afe7$18(Shoutcastradio_1603974585_b5a7c6afe7 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
