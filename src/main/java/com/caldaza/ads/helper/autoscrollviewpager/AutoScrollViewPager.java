/*
 * A Runnable posted on the view's own message queue advances the pager and reposts itself.
 * startAutoScroll begins that chain, and onDetachedFromWindow ends it.
 */
package com.caldaza.ads.helper.autoscrollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that moves to the next page, wrapping round, every interval ms once started. It stops
 * when it leaves the window.
 */
public class AutoScrollViewPager extends ViewPager {

    private long interval;

    private final Runnable scrollToNext = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // With fewer than two pages, the chain ends without reposting, so startAutoScroll must
            // be called again once pages are added.
            if (adapter == null || adapter.getCount() < 2) return;
            // From the last of three pages, (2 + 1) % 3 gives 0, back to the first page. interval
            // is read at each run, so setInterval changes the next delay.
            setCurrentItem((getCurrentItem() + 1) % adapter.getCount());
            postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void startAutoScroll() {
        // Clearing first keeps repeated calls from running several chains at once.
        removeCallbacks(scrollToNext);
        postDelayed(scrollToNext, interval);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(scrollToNext);
        super.onDetachedFromWindow();
    }
}
