package com.galveto.yellow.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager the user cannot swipe: pages change only through {@link #setCurrentItem}. With
 * {@link #setShouldResizeToChild(boolean)} on, it takes the height of the page in view.
 */
public class NonInteractiveViewPager extends ViewPager {
    private boolean shouldResizeToChild;

    public NonInteractiveViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Measures again once another page is selected and again once it has scrolled into view.
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (shouldResizeToChild) {
                    requestLayout();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (shouldResizeToChild && state == SCROLL_STATE_IDLE) {
                    requestLayout();
                }
            }
        });
    }

    public void setShouldResizeToChild(boolean shouldResizeToChild) {
        this.shouldResizeToChild = shouldResizeToChild;
        requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View page = shouldResizeToChild ? getPageInView() : null;
        if (page != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    page.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The page whose left edge is nearest the scroll position, i.e. the one showing.
     */
    private View getPageInView() {
        View pageInView = null;
        int nearest = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).isDecor) {
                continue;
            }
            int distance = Math.abs(child.getLeft() - getPaddingLeft() - getScrollX());
            if (distance < nearest) {
                nearest = distance;
                pageInView = child;
            }
        }
        return pageInView;
    }
}
