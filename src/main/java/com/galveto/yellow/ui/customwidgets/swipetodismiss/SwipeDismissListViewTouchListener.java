/*
 * Tracks one touch at a time on a ListView. On down it finds the row under the finger and checks
 * canDismiss. On move it decides once whether the gesture is a sideways swipe, then drags and
 * fades the row. On up it either animates the row out and calls onDismiss, or animates it back.
 * The state from the down event (downView, downX, downY, downPosition, velocityTracker) lives in
 * fields, and reset clears it after every up or cancel. The scroll listener shares the paused flag
 * with the touch handling, so scrolling the list blocks new swipes.
 */
package com.galveto.yellow.ui.customwidgets.swipetodismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a row of a ListView sideways to dismiss it. Set it as the list's touch
 * listener, and {@link #makeScrollListener()} as its scroll listener so that swipes are ignored
 * while the list scrolls. A row swiped more than half its width, or flung sideways, slides out
 * and is handed to {@link DismissCallbacks#onDismiss}, which should remove it from the adapter;
 * any other swipe slides the row back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /**
         * Whether the row at this adapter position may be swiped away.
         */
        boolean canDismiss(int position);

        /**
         * The rows at these adapter positions were swiped away, highest position first.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    /**
     * How far in pixels a finger must move sideways before a swipe starts.
     */
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    /**
     * Set by the scroll listener while the user drags the list; down and move events are ignored
     * while it is true.
     */
    private boolean paused;
    private float downX;
    private float downY;
    /**
     * True once this gesture has been taken as a swipe; from then on the move events belong to the
     * row, not the list.
     */
    private boolean swiping;
    /**
     * Non-null only from a down on a dismissable row until that gesture ends, so the other cases
     * use it as the sign that a gesture is being tracked.
     */
    private VelocityTracker velocityTracker;
    private View downView;
    private int downPosition;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        slop = configuration.getScaledTouchSlop();
        // The system's minimum fling speed is multiplied by 16, so dismissing by speed alone needs
        // a much faster flick than an ordinary fling.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // Duration in milliseconds of the slide-out and slide-back animations.
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * A scroll listener that pauses swiping while the user scrolls the list.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only touch scrolling pauses; the fling and idle states unpause.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (paused) {
                    return false;
                }
                downView = findRowAt((int) event.getRawX(), (int) event.getRawY());
                if (downView != null) {
                    downPosition = listView.getPositionForView(downView);
                    // A row with no adapter position, or one the callbacks refuse, is not tracked;
                    // velocityTracker stays null, so the moves that follow are ignored.
                    if (downPosition == ListView.INVALID_POSITION || !callbacks.canDismiss(downPosition)) {
                        downView = null;
                    } else {
                        downX = event.getRawX();
                        downY = event.getRawY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    }
                }
                // Down is never consumed, so the list still gets it and can start a press or a
                // scroll.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null || paused) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                // The swipe starts only when sideways movement passes the slop and exceeds
                // vertical movement; with slop 16, dx 20 and dy 5 start it, while dx 20 and dy 30
                // leave the touch to the list.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(event.getRawY() - downY)) {
                    swiping = true;
                    // Stops the list's parent from taking over the rest of the gesture.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list stops treating this touch as a press or a scroll.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // The row fades linearly and is fully transparent at half the list's width; a
                    // 240px drag on a 720px list gives alpha 1 - 480/720, about 0.33.
                    downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / listView.getWidth()));
                    // Consuming moves while swiping keeps the list from scrolling under the row.
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                boolean wasSwiping = swiping;
                if (swiping) {
                    finishSwipe(event.getRawX() - downX);
                }
                reset();
                // Up is consumed only if it ended a swipe, so a plain tap still reaches the list
                // as a click.
                return wasSwiping;

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null && swiping) {
                    // A cancelled swipe always slides back and never dismisses.
                    slideBack(downView);
                }
                reset();
                return false;
        }
        return false;
    }

    /**
     * Dismisses the row if it went far or fast enough towards where it was dragged, else slides
     * it back.
     */
    private void finishSwipe(float deltaX) {
        // Velocity is computed in pixels per second.
        velocityTracker.computeCurrentVelocity(1000);
        float velocityX = velocityTracker.getXVelocity();
        float absVelocityY = Math.abs(velocityTracker.getYVelocity());
        int width = listView.getWidth();
        // Dismisses if the row was dragged past half the width (over 360 on a 720px list). It also
        // dismisses if the horizontal speed lies between the two fling limits, beats the vertical
        // speed and points the same way as the drag.
        boolean dismiss = Math.abs(deltaX) > width / 2f
                || (Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityX) <= maxFlingVelocity
                && absVelocityY < Math.abs(velocityX) && (velocityX < 0) == (deltaX < 0));
        // Copied into finals because reset clears the fields right after this returns, while the
        // animation ends later.
        final View row = downView;
        if (!dismiss) {
            slideBack(row);
            return;
        }
        final int position = downPosition;
        row.animate().translationX(deltaX < 0 ? -width : width).alpha(0f).setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener is removed so that later animations on this reused row view
                        // do not dismiss again.
                        row.animate().setListener(null);
                        // Only one position is ever reported, so the one-element array is
                        // trivially in reverse order.
                        callbacks.onDismiss(listView, new int[]{position});
                        // The row view is reused by the list for other rows.
                        row.setTranslationX(0f);
                        row.setAlpha(1f);
                    }
                });
    }

    private void slideBack(View row) {
        // setListener(null) also drops any dismiss listener still attached to this row's animator.
        row.animate().translationX(0f).alpha(1f).setDuration(animationTime).setListener(null);
    }

    /**
     * Runs after every up and cancel so the next down starts fresh; any animation already running
     * on the row goes on.
     */
    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downView = null;
        swiping = false;
    }

    /**
     * The list's row under the given screen point, or null.
     */
    private View findRowAt(int rawX, int rawY) {
        // getHitRect gives a child's bounds in the list's coordinates, so the raw screen point is
        // first shifted by the list's position on screen.
        int[] listOnScreen = new int[2];
        listView.getLocationOnScreen(listOnScreen);
        int x = rawX - listOnScreen[0];
        int y = rawY - listOnScreen[1];
        Rect rect = new Rect();
        // Only the children currently laid out are checked, so a point over empty list space gives
        // null.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }
}
