/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.GarvaZa;

import android.widget.Toast;

final class  Shoutcastradio_1603973546_6f2e3ac630$18 implements Runnable {
    final  Shoutcastradio_1603973546_6f2e3ac630 activity;

    Shoutcastradio_1603973546_6f2e3ac630$18( Shoutcastradio_1603973546_6f2e3ac630 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
