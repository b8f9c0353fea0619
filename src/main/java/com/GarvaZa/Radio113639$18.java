/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113639$18 implements Runnable {
	    Radio113639$18(Radio113639 owner) {
	      this.owner = owner;
	   }

	   @Override
	   public final void run() {
	      this.owner.removeDialog(3);
	      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	   }

	   final Radio113639 owner;
	}
