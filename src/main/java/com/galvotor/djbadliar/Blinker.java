/*
 * Runs the task every 500 ms on the main thread. start() schedules the first run one interval
 * later rather than at once. Each run schedules the next. stop() clears the flag and removes the
 * pending run, which ends the chain.
 */
package com.galvotor.djbadliar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady pace until stopped, such as to blink a view.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The next run is posted only after the task returns, so the period is the interval
            // plus however long the task takes.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starts blinking; a blinker already running keeps its pace.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Removing the callbacks is what ends the chain; the tick never reads the running flag.
        handler.removeCallbacks(tick);
    }
}
