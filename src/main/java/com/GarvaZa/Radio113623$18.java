/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the activity as the context.
 */
package com.GarvaZa;

import android.widget.Toast;

final class Radio113623$18 implements Runnable {
                        final Radio113623 radio;

                        Radio113623$18( Radio113623 radioclass )
                        {
                           radio = radioclass;
                        }
                        
                        @Override
                        public final void run() {
                            radio.removeDialog(3);
                            Toast.makeText(radio,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
}
