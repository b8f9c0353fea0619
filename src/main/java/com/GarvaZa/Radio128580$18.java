/*
 * Runnable that closes dialog 3 and reports that track info could not be fetched.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio128580$18 implements Runnable {
	final Radio128580 activity;
	
	Radio128580$18(final Radio128580 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
