/*
 * Repeats a caller's tick on the main looper every INTERVAL_MILLIS until stopped, re-posting one
 * loop runnable after each tick; the running flag gates both the posting and each run.
 */
package com.GarvaZa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use it
 * to blink the time display while paused.
 */
public class BlinkTimer {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // If tick itself calls stop(), this run still re-posts, but the next run finds running
            // false and ends without ticking.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing when already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    /** Stops ticking and drops the pending tick. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }

    public boolean isRunning() {
        return running;
    }
}
