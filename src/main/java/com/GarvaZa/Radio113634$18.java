/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113634$18 implements Runnable {
   final Radio113634 this$0;

   Radio113634$18(Radio113634 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
