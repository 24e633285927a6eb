/*
 * Keeps one self-rescheduling Runnable on a main-looper Handler: loop runs the tick and posts
 * itself again 500 ms later. start removes any pending copy before posting it for an immediate
 * first tick, and stop removes it, so ticks always run on the main thread.
 */
package com.mivorio.dev897117.app1034306;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every 500 ms until stopped; the screens use it to blink the elapsed
 * time while playback is paused.
 */
final class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; a second start restarts them rather than running two. */
    void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
