/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113625$18 implements Runnable {
	final Radio113625 radio;
	
	Radio113625$18(Radio113625 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
