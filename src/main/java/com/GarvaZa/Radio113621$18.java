/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113621$18 implements Runnable {
    private final Radio113621 activity;

    Radio113621$18(Radio113621 radio113621Activity) {
        activity = radio113621Activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The activity serves as the toast's Context.
        Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
