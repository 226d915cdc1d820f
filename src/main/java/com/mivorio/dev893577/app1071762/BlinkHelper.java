/*
 * Repeats a task on a timer: blinkRunnable runs the task and posts itself again to handler every
 * 500 ms while running is true, and stop() clears the flag and drops any post still pending.
 */
package com.mivorio.dev893577.app1071762;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running, e.g. to blink a view. The owner
 * starts it by posting blinkRunnable to handler and setting running; stop() ends it.
 */
public class BlinkHelper {
    public final Handler handler = new Handler();
    public final long interval = 500;
    public boolean running;
    public final Runnable blinkRunnable;

    public BlinkHelper(final Runnable task) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                // Checking the flag before each run lets a post already queued end the loop
                // quietly once running is false.
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(blinkRunnable);
    }
}
