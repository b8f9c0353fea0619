/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113626$18 implements Runnable
{
    final Radio113626 outer;

    Radio113626$18(Radio113626 radio)
    {
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
