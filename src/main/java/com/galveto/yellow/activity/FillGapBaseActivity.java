/*
 * Base for screens with a large header above a scrollable. Each scroll update moves the image
 * holder at half speed, translates the header and toolbar, and fades the toolbar background. It
 * also resizes headerBackground between the header bar height and that plus toolbarHeight,
 * depending on scroll direction. Subclasses supply the layout id and the Scrollable, and may
 * override calculateHeaderTranslation or updateHeaderOnScroll. Nothing moves until the first
 * global layout sets layoutReady, since view heights read as zero before layout. headerMoving and
 * headerAtEnd keep toggleHeader from restarting a running animation or repeating a finished one.
 */
package com.galveto.yellow.activity;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.galveto.yellow.R;

public abstract class FillGapBaseActivity<S extends Scrollable> extends BaseActivity implements ObservableScrollViewCallbacks {
    View header;
    View headerBar;
    View imageHolder;
    View headerBackground;
    // Optional views, may be absent from the layout
    View headerBackgroundView;
    View contentPlaceholder;
    Toolbar toolbar;
    protected S scrollable;
    protected int headerHeight;
    /**
     * Re-read from the measured toolbar on every ready scroll update, replacing the value computed
     * in onCreate.
     */
    protected int toolbarHeight;
    protected int spacing;
    /**
     * True while an animated height has not yet reached its target.
     */
    private boolean headerMoving;
    /**
     * True when headerBackground last settled at full height, the header bar plus toolbarHeight.
     */
    private boolean headerAtEnd;
    private int headerBarHeight;
    boolean layoutReady;
    /**
     * Compared with the new scrollY to tell the scroll direction.
     */
    private int previousScrollY;

    private float clampRatio(int value, int max) {
        // Fraction of max reached by value, limited to 0..1. For example, 150 of 600 gives 0.25,
        // which toAlpha turns into 63. A max of 0 gives NaN, which toAlpha casts to 0.
        return (float)Math.min(Math.max(value, 0), max) / max;
    }

    private int toAlpha(float ratio) {
        return (int)(255f * ratio);
    }

    /**
     * Keeps topMargin + height equal to the header bar height, so the background's bottom edge
     * stays fixed and it grows upward. Example: bar 100 and height 160 give a margin of -60.
     * headerAtEnd is updated only once the height equals its target, on the last animation frame
     * or the immediate path.
     */
    private void applyHeaderHeight(float height, float targetHeight, float fullHeight) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)headerBackground.getLayoutParams();
        lp.height = (int)height;
        lp.topMargin = (int) ((float)headerBar.getHeight() - height);
        headerBackground.requestLayout();
        headerMoving = height != targetHeight;
        if (!headerMoving) {
            headerAtEnd = height == fullHeight;
        }
    }

    /**
     * visible targets the bar height and !visible targets the full height. The call is ignored
     * while a change is running or when already in the requested state: showing requires
     * headerAtEnd, hiding requires it false. headerAtEnd starts false, so the first change can
     * only be a hide.
     */
    private void toggleHeader(boolean visible, boolean animate) {
        if (headerMoving) {
            return;
        }

        final int headerMargin = this.headerBar.getHeight();
        final int headerFull = headerMargin + toolbarHeight;
        float currentHeight = headerBackground.getLayoutParams().height;
        final float targetHeight = visible ? headerMargin : headerFull;
        if (visible) {
            if (!headerAtEnd) {
                return;
            }
        } else {
            if (headerAtEnd) {
                return;
            }
        }

        if (animate) {
            // Stops any property animation on the same view before the 100 ms height animation
            // starts.
            ViewPropertyAnimator.animate(headerBackground).cancel();
            ValueAnimator animator = ValueAnimator.ofFloat(currentHeight, targetHeight);
            animator.setDuration(100);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float height = (Float)animation.getAnimatedValue();
                    applyHeaderHeight(height, targetHeight, headerFull);
                }
            });
            animator.start();
        } else {
            applyHeaderHeight(targetHeight, targetHeight, headerFull);
        }
    }

    /**
     * Follows the scroll 1:1 as -scrollY + headerHeight - bar height until that value would drop
     * below toolbarHeight - spacing, then holds there. Example: header 600, bar 100, toolbar 112,
     * spacing 16: scrollY 300 gives 200; scrollY 450 gives the minimum 96.
     */
    protected float calculateHeaderTranslation(int scrollY) {
        float headerTranslationY;
        int min = toolbarHeight - spacing;
        if (-scrollY + headerHeight - headerBar.getHeight() - toolbarHeight + spacing >= 0) {
            headerTranslationY = -scrollY + headerHeight - headerBar.getHeight();
        } else {
            headerTranslationY = min;
        }
        return headerTranslationY;
    }

    @Override
    public void onDownMotionEvent() {
    }

    protected void updateHeaderOnScroll(int scrollY, boolean animated) {
        if (layoutReady) {
            headerBarHeight = headerBar.getHeight();
            toolbarHeight = toolbar.getHeight();

            // Half-speed parallax with integer division: scrollY 201 gives -100.
            ViewHelper.setTranslationY(imageHolder, -scrollY / 2);

            ViewHelper.setTranslationY(header, calculateHeaderTranslation(scrollY));

            // The toolbar stays at 0 until scrollY passes headerHeight - bar - toolbar, then moves
            // up by the excess.
            ViewHelper.setTranslationY(toolbar, Math.min(headerHeight - headerBarHeight - toolbarHeight - scrollY, 0));
            // toolbarBackground is set only when the layout has the optional headerBackgroundView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && toolbarBackground != null) {
                // Alpha rises from 0 to 255 as scrollY goes from 0 to headerHeight; for example
                // 150 of 600 gives 63.
                toolbarBackground.setAlpha(toAlpha(clampRatio(scrollY, headerHeight)));
            }


            // An equal scrollY counts as not growing and takes the show branch.
            boolean headerWillBeOpened = previousScrollY < scrollY;
            if (headerWillBeOpened) {
                // Uses the same threshold at which the toolbar starts moving, so the background
                // change and the toolbar movement begin at the same scroll position.
                if (headerHeight - headerBarHeight - toolbarHeight <= scrollY) {
                    toggleHeader(false, animated);
                }
            } else {
                if (scrollY <= headerHeight - headerBarHeight - toolbarHeight) {
                    toggleHeader(true, animated);
                }
            }

            previousScrollY = scrollY;
        }
    }

    /**
     * A mutated copy of headerBackgroundView's background, so alpha changes do not reach other
     * views sharing the same drawable state.
     */
    private Drawable toolbarBackground;
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        updateHeaderOnScroll(scrollY, true);
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    protected abstract int getLayoutId();

    protected abstract S initScrollable();

    /**
     * The order matters: the layout must be set before injection, injection before the toolbar is
     * used, and the dimensions before initScrollable and the layout listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.inject(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        headerHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
        // The toolbar is not laid out yet, so this reads 0. It is replaced below when the optional
        // headerBackgroundView exists, and by the measured height on each ready update.
        toolbarHeight = toolbar.getHeight();
        if (headerBackgroundView != null) {
            toolbarBackground = headerBackgroundView.getBackground().mutate();
            toolbarHeight = TypedValue.complexToDimensionPixelOffset(25, getResources().getDisplayMetrics()) + getActionBarHeight();
        }
        spacing = getResources().getDimensionPixelSize(R.dimen.gap);
        scrollable = initScrollable();

        ((TextView) findViewById(R.id.tvEventName)).setText(getTitle());
        setTitle(null);


        ScrollUtils.addOnGlobalLayoutListener((View) scrollable, new Runnable() {
            @Override
            public void run() {
                if (contentPlaceholder != null) {
                    final View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
                    // Gives the placeholder the height of the window's content area.
                    contentPlaceholder.getLayoutParams().height = contentView.getHeight();
                }
                layoutReady = true;
                // The first update after layout is applied without animation, at the current
                // scroll position.
                updateHeaderOnScroll(scrollable.getCurrentScrollY(), false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns false even after handling up, so the event is reported as not consumed.
        return false;
    }
}
