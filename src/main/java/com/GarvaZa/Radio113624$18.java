/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113624$18 implements java.lang.Runnable {
	final Radio113624 radio;

	Radio113624$18(final Radio113624 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
