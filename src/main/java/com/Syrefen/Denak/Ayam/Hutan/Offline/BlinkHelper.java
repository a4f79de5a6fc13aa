/*
 * Drives a repeating tick on the main looper: start posts a Runnable that posts itself again after
 * each tick, and stop clears the flag and removes that pending post, which ends the cycle.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started: the screens blink the current
 * time with it while playback is paused.
 */
public class BlinkHelper {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Posting itself again after each tick keeps ticks coming every 500 ms until stop
            // removes the pending post; the first tick comes one interval after start, not at
            // once.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a helper already running keeps its pace. */
    public void start() {
        // Without this flag a second start would post another loop, and the two would together
        // tick twice per interval.
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
