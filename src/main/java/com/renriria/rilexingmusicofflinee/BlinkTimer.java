/*
 * Repeats a task on the main thread every 500 ms. start() posts tick after one interval, and tick
 * runs the task and then reposts itself while running stays true. stop() clears the flag and
 * removes any pending tick, so at most one tick is ever queued.
 */
package com.renriria.rilexingmusicofflinee;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again on the main thread, every half second, until stopped.
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start, not at once; a second start while
            // running posts nothing.
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
