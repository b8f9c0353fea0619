/*
 * Runnable that removes dialog 3 from radio and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113641$18 implements Runnable {
  final Radio113641 radio;

  Radio113641$18(final Radio113641 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
