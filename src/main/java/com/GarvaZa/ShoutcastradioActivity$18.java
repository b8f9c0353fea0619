/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.GarvaZa;

import android.widget.Toast;

final class ShoutcastradioActivity$18 implements Runnable {

	ShoutcastradioActivity$18(
			ShoutcastradioActivity activity) {
		this.activity = activity;
	}
	final ShoutcastradioActivity activity;
	
	@Override
	public final void run() {
	
		// Only the message is shown; none of the activity's info fields are changed.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // end fn: run()
} // end class 'ShoutcastradioActivity$18'
