/*
 * Runnable that removes dialog 3 and shows a long toast, with the outer activity as its context,
 * saying track info could not be obtained.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio128584$18 implements Runnable {
	Radio128584$18(Radio128584 radio) {
		outer = radio;
	}

	final Radio128584 outer;

	// Runnable implementation
	// -----------------------
	@Override
	public final void run() {
        outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
