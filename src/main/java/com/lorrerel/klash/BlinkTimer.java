package com.lorrerel.klash;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second between start() and stop(); the screens
 * use it to flip the current-time view while playback is paused. start() while running does
 * nothing more.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            step.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };
    private boolean running;

    public BlinkTimer(Runnable step)
    {
        this.step = step;
    }

    public void start()
    {
        if (!running)
        {
            running = true;
            handler.post(tick);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
