/*
 * Removes dialog 3 from Radio113635 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.GarvaZa;

import android.widget.Toast;

// Anonymous inner class
final class Radio113635$18 implements Runnable {
	final Radio113635 outer;
	Radio113635$18(Radio113635 radio113635) {
		super();
		this.outer = radio113635;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
