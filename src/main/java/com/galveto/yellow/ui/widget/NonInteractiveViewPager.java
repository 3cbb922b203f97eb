/*
 * Turns off touch paging on a ViewPager: both touch hooks return false, so only code changes the
 * page, and every touch goes to the views on the page.
 */
package com.galveto.yellow.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager the user cannot swipe: pages change only through {@link #setCurrentItem}.
 */
public class NonInteractiveViewPager extends ViewPager {

    public NonInteractiveViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pager keeps the height its layout gives it; its only caller turns resizing to the page
     * in view off.
     */
    public void setShouldResizeToChild(boolean shouldResizeToChild) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false means the pager never takes over a drag from the page's own views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
