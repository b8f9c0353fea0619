/*
 * Removes dialog 3 from the second activity and shows a long toast saying that track info could
 * not be fetched.
 */
package com.GarvaZa;

import android.widget.Toast;

final class ShoutcastradioSecondActivity$18 implements Runnable {

	ShoutcastradioSecondActivity$18(
			ShoutcastradioSecondActivity activity) {
		this.activity = activity;
	}
	final ShoutcastradioSecondActivity activity;
	
	@Override
	public final void run() {
	
		// Only the message is shown; none of the activity's info fields are changed.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // end fn: run()
} // end class 'ShoutcastradioSecondActivity$18'
