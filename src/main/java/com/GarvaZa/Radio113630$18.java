/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113630$18
    implements Runnable
{

    Radio113630$18(Radio113630 radio)
    {
        super();
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio113630 this$0;
}
