/*
 * Shows the time left until an end instant set by setBase, formatted as HH:MM:SS. It refreshes
 * once a second through a Handler and, when the remainder reaches zero, stops and calls the
 * listener once. Call setBase before start. Hours are not capped at 24, so long waits show values
 * such as 30:00:00.
 */
package com.caldaza.gui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Counts down to a wall-clock end time (epoch milliseconds), showing HH:MM:SS once a second.
 */
public class CountdownChronometer extends TextView {

    /**
     * The Handler binds to the looper of the thread that created the view, normally the UI thread,
     * so every tick can call setText.
     */
    private final Handler handler = new Handler();
    private long base;
    private boolean running;
    private CountdownListener countdownListener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public CountdownChronometer(Context context) {
        super(context);
    }

    public CountdownChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBase(long endMillis) {
        base = endMillis;
    }

    public void setCountdownListener(CountdownListener countdownListener) {
        this.countdownListener = countdownListener;
    }

    public void start() {
        // Removing any pending tick first keeps a repeated start from running two tick chains at
        // once.
        handler.removeCallbacks(tick);
        running = true;
        update();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Milliseconds left, never below 0.
     */
    public long getRunningTime() {
        return Math.max(0, base - Calendar.getInstance().getTimeInMillis());
    }

    private void update() {
        // Rounding up makes a partial second count as a full one. For example, 1500 ms shows
        // 00:00:02, 3661000 ms shows 01:01:01, and 0 ms shows 00:00:00 and ends the countdown.
        long seconds = (getRunningTime() + 999) / 1000;
        setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        if (seconds <= 0) {
            running = false;
            if (countdownListener != null) {
                countdownListener.done();
            }
            return;
        }
        // The next tick is scheduled only while time remains, so the chain stops on its own after
        // done.
        handler.postDelayed(tick, 1000);
    }

    public interface CountdownListener {
        void done();
    }
}
