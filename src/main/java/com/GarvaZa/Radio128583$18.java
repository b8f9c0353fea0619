/*
 * Closes dialog 3 on Radio128583 and shows the unable_to_get_track_info message as a toast.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio128583$18
    implements Runnable
{

    final Radio128583 this$0;

    Radio128583$18(Radio128583 radio128583)
    {
        this$0 = radio128583;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
