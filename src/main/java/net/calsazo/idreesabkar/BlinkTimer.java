/*
 * Repeats a callback on the main looper: start posts the repeater once, and each run calls tick
 * and re-posts itself 500 ms later until stop removes it.
 */
package net.calsazo.idreesabkar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // The running flag keeps a second start from posting a second chain, which would double
        // the tick rate.
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL_MILLIS);
        }
    }

    /** Only stops the ticks; the caller restores what they changed. */
    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
