/*
 * Runnable that closes dialog 3, then shows a long toast (duration 1) saying the track info could
 * not be fetched.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113628$18 implements Runnable {
	final Radio113628 radio;

	Radio113628$18(Radio113628 radio113628) {
		this.radio = radio113628;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
