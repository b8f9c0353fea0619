/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113629$18 implements Runnable {
	final Radio113629 owner;
	Radio113629$18(Radio113629 radio) {
		owner = radio;
	}

    @Override
    public final void run() {
		owner.removeDialog(3);

		Toast toast 	= Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
