/*
 * Draws a page indicator for a ViewPager. setViewPager builds one round dot per adapter page and
 * hooks a page-change listener. On each change, select repaints every dot so that only the current
 * page's dot has the highlight color.
 */
package com.caldaza.ads.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.caldaza.ads.utils.Utils;

/**
 * A row of dots, one a page of a ViewPager, the current page's dot highlighted.
 */
public class MobIndicator extends LinearLayout {

    private static final int COLOR_SELECTED = 0xFFFFC107;
    private static final int COLOR_NORMAL = 0xFF90A4AE;

    public MobIndicator(Context context) {
        super(context);
    }

    public MobIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call after the pager has its adapter.
     */
    public void setViewPager(ViewPager pager) {
        removeAllViews();
        // The count is read once here, so later adapter changes add or remove no dots until this
        // is called again.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        int size = Utils.dpToPx(getContext(), 8);
        for (int i = 0; i < count; i++) {
            LayoutParams params = new LayoutParams(size, size);
            // Half the dot size on each side puts one full dot width between neighbours.
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(new View(getContext()), params);
        }
        // Paints the page already shown, since the listener fires only on later page changes.
        select(pager.getCurrentItem());

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    private void select(int position) {
        // Each dot gets a fresh oval drawable on every call; a position outside 0..count-1 leaves
        // every dot in the normal color.
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
            getChildAt(i).setBackground(dot);
        }
    }
}
