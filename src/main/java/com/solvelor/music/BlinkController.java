/*
 * Keeps a single tick queued on a main-looper Handler; each tick runs the callback, then requeues
 * itself.
 */
package com.solvelor.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every half second, on the main thread, from start() until stop().
 */
public class BlinkController {

    private static final long BLINK_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, BLINK_MILLIS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // Removing first means calling start() twice leaves one tick queued, not two; the first
        // run waits a full 500 ms.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, BLINK_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
