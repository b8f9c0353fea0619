package com.GarvaZa;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info
 * could not be retrieved - may be invoked as a Runnable.
 */
final class Shoutcastradio_1603974206_c7690586e2$18 implements Runnable {
	final Shoutcastradio_1603974206_c7690586e2 owner;
    Shoutcastradio_1603974206_c7690586e2$18(Shoutcastradio_1603974206_c7690586e2 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {


        // Closes dialog 3 before the toast appears.
        owner.removeDialog(3);

        // Toast needs a thread with a Looper, so post this Runnable to the UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();

    }
}
