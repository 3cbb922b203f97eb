/*
 * Draws one round-capped arc inside a square that fits within the padding, and recomputes that
 * square only when the size changes. Each draw takes the arc's angle and length from the uptime
 * clock. While the view is visible, each draw asks for the next animation frame, so the spinner
 * keeps moving without a separate animator.
 */
package com.galveto.yellow.ui.widget.materialdesign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.galveto.yellow.R;

/**
 * A material-style indeterminate spinner: an arc that turns and grows and shrinks, drawn while
 * the view is shown.
 */
public class ProgressBarCircularIndeterminate extends View {
    private static final long TURN_MILLIS = 1333;
    private static final float STROKE_DP = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();

    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_DP * context.getResources().getDisplayMetrics().density);
        paint.setColor(context.getResources().getColor(R.color.yellow_primary_dark));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The arc is inset by half the stroke width, so the outer edge of the stroke stays inside
        // the square instead of being clipped.
        float inset = paint.getStrokeWidth() / 2f;
        float side = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - side) / 2f;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - side) / 2f;
        arc.set(left + inset, top + inset, left + side - inset, top + side - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The angles follow the clock, so the spinner keeps its pace however often it is drawn.
        float turn = (SystemClock.uptimeMillis() % TURN_MILLIS) / (float) TURN_MILLIS;
        float start = turn * 360f * 2f;
        float sweep = 20f + 250f * (float) Math.abs(Math.sin(Math.PI * turn));
        canvas.drawArc(arc, start, sweep, false, paint);
        // Once the view is hidden, no more frames are requested; the loop starts again only when
        // something next redraws the view.
        if (getVisibility() == VISIBLE) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
