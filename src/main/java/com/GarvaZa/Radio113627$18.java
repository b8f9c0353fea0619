/*
 * Runnable that removes dialog 3 from the outer activity, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113627$18
implements Runnable
{
	final Radio113627 outer;
	
	Radio113627$18(Radio113627 outer)
	{
		this.outer = outer;
	}
	
    @Override
	public final void run() 
	{
   		// Delete "get track info" dialog
		outer.removeDialog(3);

	   	// Toast
		int toastId = R.string.unable_to_get_track_info;
	    // The outer activity supplies the toast's context.
	    Toast toast = Toast.makeText(
	    	outer,
	    	toastId,
	    	Toast.LENGTH_LONG);
	    toast.show();
	}
}
