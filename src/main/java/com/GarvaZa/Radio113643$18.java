/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113643$18 implements Runnable {

    final Radio113643 outer;

    Radio113643$18(Radio113643 self) {
        outer = self;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        Toast.makeText(outer,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
