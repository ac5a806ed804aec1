/*
 * Runs the given tick on the main looper every PERIOD_MS. start schedules the first tick one
 * period ahead, each run reposts the loop after its tick, and ticks go on until stop removes the
 * pending post.
 */
package com.valvotia.astrofullalbum;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second while started. */
public class Blinker {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public Blinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    public void start() {
        // Clearing first makes a repeated start restart the count instead of running two loops at
        // once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
