/*
 * Runnable that removes dialog 3 and shows a toast built from the unable_to_get_track_info string.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio162624$18 implements Runnable
{
    final Radio162624 this$0;

    Radio162624$18(Radio162624 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
