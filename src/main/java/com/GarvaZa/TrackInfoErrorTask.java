/*
 * Runnable that removes dialog 3 on the radio and shows a toast saying track info could not be
 * fetched.
 */
package com.GarvaZa;

import android.widget.Toast;

final class TrackInfoErrorTask
  implements Runnable
{
  Radio113649 radio;

  TrackInfoErrorTask(Radio113649 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
