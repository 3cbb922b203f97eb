// Stand-in for AndroidSlidingUpPanel 1.0.x's com.sothree.slidinguppanel.SlidingUpPanelLayout,
// written for this project: a small working panel. Of its two children the first is the main
// content and the second the panel that slides up over it, showing collapsedHeight of itself when
// collapsed. It is dragged (by its dragView, else anywhere on it) or moved by collapsePane(), comes
// to rest expanded, collapsed or at the anchor point, and tells its PanelSlideListener. As in
// 1.0.x the slide offset is 0 when expanded and 1 when collapsed. Attributes are read through the
// library's R.styleable / R.drawable classes.
package com.sothree.slidinguppanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.sothree.slidinguppanel.library.R;

public class SlidingUpPanelLayout extends ViewGroup {

    private static final int DEFAULT_PANEL_HEIGHT = 68; // dp
    private static final int DEFAULT_SHADOW_HEIGHT = 4; // dp
    private static final int DEFAULT_FADE_COLOR = 0x99000000;
    private static final int DEFAULT_MIN_FLING_VELOCITY = 400; // dips per second
    private static final int SETTLE_DURATION = 250; // ms

    private enum SlideState {
        EXPANDED, COLLAPSED, ANCHORED
    }

    /**
     * Told while the panel moves and when it comes to rest.
     */
    public interface PanelSlideListener {
        /**
         * @param slideOffset 0 when the panel is expanded, 1 when it is collapsed
         */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);
    }

    private int mPanelHeight;
    private int mShadowHeight;
    private final int mCoveredFadeColor;
    private final int mMinFlingVelocity;
    private final int mDragViewResId;
    private final int mTouchSlop;
    private final Paint mCoveredFadePaint = new Paint();
    private Drawable mShadowDrawable;
    private View mDragView;

    /** 0 when there is no anchor point, else the slide offset the panel may rest at. */
    private float mAnchorPoint = 0f;
    private float mSlideOffset = 1f;
    private int mSlideRange;
    private SlideState mSlideState = SlideState.COLLAPSED;
    private PanelSlideListener mPanelSlideListener;
    private ValueAnimator mSettleAnimator;
    private boolean mFirstLayout = true;

    private boolean mCanDrag;
    private boolean mIsDragging;
    private float mInitialMotionY;
    private float mLastMotionY;
    private VelocityTracker mVelocityTracker;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = context.getResources().getDisplayMetrics().density;
        int panelHeight = (int) (DEFAULT_PANEL_HEIGHT * density + 0.5f);
        int shadowHeight = (int) (DEFAULT_SHADOW_HEIGHT * density + 0.5f);
        int fadeColor = DEFAULT_FADE_COLOR;
        int flingVelocity = DEFAULT_MIN_FLING_VELOCITY;
        int dragViewResId = View.NO_ID;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
            panelHeight = ta.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_collapsedHeight, panelHeight);
            shadowHeight = ta.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_shadowHeight, shadowHeight);
            fadeColor = ta.getColor(R.styleable.SlidingUpPanelLayout_fadeColor, fadeColor);
            flingVelocity = ta.getInt(R.styleable.SlidingUpPanelLayout_flingVelocity, flingVelocity);
            dragViewResId = ta.getResourceId(R.styleable.SlidingUpPanelLayout_dragView, View.NO_ID);
            ta.recycle();
        }
        mPanelHeight = panelHeight;
        mShadowHeight = shadowHeight;
        mCoveredFadeColor = fadeColor;
        mMinFlingVelocity = (int) (flingVelocity * density);
        mDragViewResId = dragViewResId;
        if (mShadowHeight > 0) {
            mShadowDrawable = context.getResources().getDrawable(R.drawable.above_shadow);
        }
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mDragViewResId != View.NO_ID) {
            mDragView = findViewById(mDragViewResId);
        }
    }

    public void setShadowDrawable(Drawable drawable) {
        mShadowDrawable = drawable;
        invalidate();
    }

    /**
     * @param anchorPoint where, between 0 (top of the layout, expanded) and 1 (collapsed), the
     *                    panel may also come to rest
     */
    public void setAnchorPoint(float anchorPoint) {
        if (anchorPoint > 0 && anchorPoint < 1) {
            mAnchorPoint = anchorPoint;
        }
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    /**
     * Slides the panel down to its collapsed height.
     *
     * @return true if there is a panel, now collapsed or on its way
     */
    public boolean collapsePane() {
        return smoothSlideTo(1f);
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFirstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mSettleAnimator != null) {
            mSettleAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any measure mode is accepted here and the spec's size is used as it is, while the
        // library's layout throws IllegalStateException unless both width and height are EXACTLY.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        final int contentWidth = width - getPaddingLeft() - getPaddingRight();
        final int contentHeight = height - getPaddingTop() - getPaddingBottom();
        final View panel = getPanel();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int availableHeight = contentHeight;
            if (child != panel && panel != null && panel.getVisibility() != GONE) {
                // The main content ends where the collapsed panel begins.
                availableHeight -= mPanelHeight;
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            child.measure(childMeasureSpec(lp.width, contentWidth), childMeasureSpec(lp.height, availableHeight));
        }
        mSlideRange = panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - mPanelHeight);
    }

    private static int childMeasureSpec(int size, int available) {
        if (size == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.AT_MOST);
        }
        if (size == ViewGroup.LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final View panel = getPanel();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childTop = child == panel ? panelTop(mSlideOffset) : getPaddingTop();
            child.layout(getPaddingLeft(), childTop,
                    getPaddingLeft() + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
        mFirstLayout = false;
    }

    /** The panel's top at the given slide offset. */
    private int panelTop(float slideOffset) {
        int expandedTop = getMeasuredHeight() - getPaddingBottom() - getPanel().getMeasuredHeight();
        return expandedTop + (int) (slideOffset * mSlideRange);
    }

    private void setSlideOffset(float slideOffset) {
        final View panel = getPanel();
        mSlideOffset = Math.max(0f, Math.min(1f, slideOffset));
        panel.offsetTopAndBottom(panelTop(mSlideOffset) - panel.getTop());
        invalidate();
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelSlide(panel, mSlideOffset);
        }
    }

    private boolean smoothSlideTo(final float slideOffset) {
        if (getPanel() == null) {
            return false;
        }
        if (mSettleAnimator != null) {
            mSettleAnimator.cancel();
        }
        if (mFirstLayout) {
            // Not laid out yet: the first layout puts the panel there.
            mSlideOffset = slideOffset;
            mSlideState = stateAt(slideOffset);
            requestLayout();
            return true;
        }
        if (mSlideOffset == slideOffset) {
            onSettled();
            return true;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(mSlideOffset, slideOffset);
        animator.setDuration(SETTLE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mSettleAnimator == animator) {
                    mSettleAnimator = null;
                }
                if (!canceled) {
                    setSlideOffset(slideOffset);
                    onSettled();
                }
            }
        });
        mSettleAnimator = animator;
        animator.start();
        return true;
    }

    private SlideState stateAt(float slideOffset) {
        if (slideOffset == 0f) {
            return SlideState.EXPANDED;
        }
        if (slideOffset == 1f) {
            return SlideState.COLLAPSED;
        }
        if (mAnchorPoint > 0 && slideOffset == mAnchorPoint) {
            return SlideState.ANCHORED;
        }
        return null;
    }

    /** Tells the listener where the panel came to rest, if that is a new place. */
    private void onSettled() {
        SlideState state = stateAt(mSlideOffset);
        if (state == null || state == mSlideState) {
            return;
        }
        mSlideState = state;
        if (mPanelSlideListener == null) {
            return;
        }
        View panel = getPanel();
        switch (state) {
            case EXPANDED:
                mPanelSlideListener.onPanelExpanded(panel);
                break;
            case COLLAPSED:
                mPanelSlideListener.onPanelCollapsed(panel);
                break;
            case ANCHORED:
                mPanelSlideListener.onPanelAnchored(panel);
                break;
        }
    }

    private boolean isDragViewUnder(int x, int y) {
        View panel = getPanel();
        if (panel == null || panel.getVisibility() != VISIBLE) {
            return false;
        }
        View target = mDragView != null ? mDragView : panel;
        Rect rect = new Rect();
        target.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(target, rect);
        return rect.contains(x, y);
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void startDrag(float y) {
        mIsDragging = true;
        mLastMotionY = y;
        if (mSettleAnimator != null) {
            mSettleAnimator.cancel();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsDragging = false;
                mCanDrag = isDragViewUnder((int) ev.getX(), (int) ev.getY());
                mInitialMotionY = mLastMotionY = ev.getY();
                if (mCanDrag) {
                    trackVelocity(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCanDrag) {
                    trackVelocity(ev);
                    if (!mIsDragging && Math.abs(ev.getY() - mInitialMotionY) > mTouchSlop) {
                        startDrag(ev.getY());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsDragging = false;
                mCanDrag = isDragViewUnder((int) ev.getX(), (int) ev.getY());
                mInitialMotionY = mLastMotionY = ev.getY();
                if (mCanDrag) {
                    trackVelocity(ev);
                }
                return mCanDrag;
            case MotionEvent.ACTION_MOVE:
                if (!mCanDrag) {
                    return false;
                }
                trackVelocity(ev);
                if (!mIsDragging && Math.abs(ev.getY() - mInitialMotionY) > mTouchSlop) {
                    startDrag(ev.getY());
                }
                if (mIsDragging && mSlideRange > 0) {
                    setSlideOffset(mSlideOffset + (ev.getY() - mLastMotionY) / mSlideRange);
                    mLastMotionY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    trackVelocity(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    release(mVelocityTracker.getYVelocity());
                }
                endDrag();
                return true;
        }
        return mCanDrag;
    }

    private void endDrag() {
        mIsDragging = false;
        mCanDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Settles the let-go panel: a fling down goes to the next resting place below, a fling up to
     * the next one above, otherwise the panel goes to the nearest one.
     */
    private void release(float yVelocity) {
        float[] stops = mAnchorPoint > 0 ? new float[] {0f, mAnchorPoint, 1f} : new float[] {0f, 1f};
        float target;
        if (yVelocity > mMinFlingVelocity) {
            target = 1f;
            for (float stop : stops) {
                if (stop > mSlideOffset) {
                    target = stop;
                    break;
                }
            }
        } else if (yVelocity < -mMinFlingVelocity) {
            target = 0f;
            for (int i = stops.length - 1; i >= 0; i--) {
                if (stops[i] < mSlideOffset) {
                    target = stops[i];
                    break;
                }
            }
        } else {
            target = stops[0];
            for (float stop : stops) {
                if (Math.abs(stop - mSlideOffset) < Math.abs(target - mSlideOffset)) {
                    target = stop;
                }
            }
        }
        smoothSlideTo(target);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        View panel = getPanel();
        if (mShadowDrawable != null && panel != null && panel.getVisibility() == VISIBLE) {
            mShadowDrawable.setBounds(panel.getLeft(), panel.getTop() - mShadowHeight, panel.getRight(), panel.getTop());
            mShadowDrawable.draw(canvas);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        View panel = getPanel();
        if (child != panel && panel != null && mSlideOffset < 1f) {
            // The main content darkens as the panel rises over it.
            int alpha = (int) ((mCoveredFadeColor >>> 24) * (1f - mSlideOffset));
            mCoveredFadePaint.setColor((alpha << 24) | (mCoveredFadeColor & 0xffffff));
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), panel.getTop(), mCoveredFadePaint);
        }
        return result;
    }
}
