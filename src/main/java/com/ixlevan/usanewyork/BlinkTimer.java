/*
 * Runs a callback on the main thread, first at once and then every 500 ms, until it is stopped.
 * The Runnable loop runs the tick and then posts itself again, and the running flag makes start
 * idempotent.
 */
package com.ixlevan.usanewyork;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started; the activities use it to blink
 * the elapsed-time label while playback is paused.
 */
class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    /**
     * Main-thread state only: start and stop are meant to be called from the main thread, which is
     * where loop also runs.
     */
    private boolean running;

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            // Reposting after the tick keeps one pending post at a time, so ticks stay
            // INTERVAL_MILLIS apart.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    /**
     * Starts ticking; a timer already running goes on unchanged.
     */
    void start()
    {
        // Without this check a second start would queue a second loop and the tick would fire
        // twice as often.
        if (!running)
        {
            running = true;
            handler.post(loop);
        }
    }

    /**
     * Stops ticking. The caller makes the label visible again.
     */
    void stop()
    {
        running = false;
        handler.removeCallbacks(loop);
    }
}
