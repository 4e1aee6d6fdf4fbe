/*
 * Drives a repeating callback on the main looper. start posts a loop that runs the tick and
 * reposts itself, so the first tick comes 500 ms after start; stop clears the flag and removes the
 * pending post.
 */
package com.SelnoRen.FullKicauLovebird;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between {@link #start()} and {@link #stop()}.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; does nothing while they already run. */
    public void start() {
        // Without this flag a second start would post another loop and double the tick rate.
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
