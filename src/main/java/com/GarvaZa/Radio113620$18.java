/*
 * Runnable that closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113620$18 implements Runnable {
   final Radio113620 this$0;

   Radio113620$18(Radio113620 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // The value 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
