/*
 * Runs a repeating Runnable on the main looper. start posts the loop after one interval, and each
 * run of the loop calls tick and then reposts itself, until stop clears the running flag and
 * removes the pending post.
 */
package com.bradator.garrysandhunewsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop().
 */
class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing when already running. */
    void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        // Removing the pending post stops a later start from adding a second loop beside the old
        // one, which would tick twice per interval.
        handler.removeCallbacks(loop);
    }
}
