/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113642$18 implements Runnable
{
	final Radio113642	radio;

	Radio113642$18(Radio113642 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
