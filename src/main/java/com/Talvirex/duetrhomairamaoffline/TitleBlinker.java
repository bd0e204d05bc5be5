/*
 * Repeats a task on the main thread by having tick run it and then repost itself 500 ms later.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its runnable on the main thread every 500 ms from start() until stop().
 */
class TitleBlinker {
    private static final long BEAT_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            TitleBlinker.this.task.run();
            TitleBlinker.this.handler.postDelayed(this, BEAT_MS);
        }
    };

    TitleBlinker(Runnable task) {
        this.task = task;
    }

    void start() {
        // Removing first keeps a single chain, so calling start twice does not double the rate;
        // the first run is immediate.
        this.handler.removeCallbacks(this.tick);
        this.handler.post(this.tick);
    }

    void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
