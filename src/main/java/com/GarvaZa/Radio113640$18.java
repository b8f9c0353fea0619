package com.GarvaZa;

import android.widget.Toast;

/**
 * The Class Radio113640$AnonymousClass18.
 */
final class Radio113640$18 implements Runnable {
    
    final Radio113640 this$0;
    
    /**
     * Instantiates a new radio113640$ anonymous class18.
     *
     * @param radio the radio
     */
    Radio113640$18(Radio113640 radio) {
        this$0 = radio;
    }


    @Override
    public final void run() {
        // Dialog 3 is removed and a long toast reports that no track info could be fetched.
        this$0.removeDialog(3);
        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
