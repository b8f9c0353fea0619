/*
 * Ends a failed track lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info text, using outer as the toast's Context.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113652$18 implements Runnable {
    final Radio113652 outer;

    Radio113652$18(Radio113652 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Close the progress dialog before reporting the failure.
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
