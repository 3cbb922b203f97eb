/*
 * An ImageView that rebuilds a circular clip path whenever its size changes and clips all of its
 * drawing to that path.
 */
package com.galveto.yellow.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round image button: everything it draws (background and image) is cut to the largest circle
 * that fits, and it takes clicks like a button.
 */
public class CircleButton extends ImageView {
    private final Path circle = new Path();

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        circle.reset();
        // The circle is centred, with a radius of half the shorter side; 100 by 60 gives radius 30
        // at (50, 30).
        circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving and restoring keep the clip from spreading to whatever the canvas draws after
        // this view.
        int saveCount = canvas.save();
        // Clipping in draw rather than onDraw cuts the background too.
        canvas.clipPath(circle);
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
