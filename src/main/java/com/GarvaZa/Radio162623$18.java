/*
 * Removes dialog 3 and shows a toast, with duration 1 meaning long, saying track info is
 * unavailable.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio162623$18 implements Runnable
{
	Radio162623$18(final Radio162623 radio)
	{
		this.outer = radio;
	}

	final Radio162623 outer;

	@Override
    public final void run()
	{
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
