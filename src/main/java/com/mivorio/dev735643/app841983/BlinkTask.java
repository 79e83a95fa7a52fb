/*
 * Repeats a callback on the main looper. start posts this runnable once, each run calls the tick
 * and posts itself again, and stop clears the flag and removes the pending post so the chain ends.
 */
package com.mivorio.dev735643.app841983;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped. Starting it while it runs does
 * nothing, so it is never scheduled twice.
 */
public class BlinkTask implements Runnable
{
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTask(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        // Reposting here, and not in start, keeps exactly one post pending while running, which
        // stop's removeCallbacks then drops.
        handler.postDelayed(this, PERIOD_MILLIS);
    }
}
