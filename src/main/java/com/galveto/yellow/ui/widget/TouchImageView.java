/*
 * Keeps one image matrix that fitImage rebuilds whenever the drawable or the view size changes.
 * The pinch and drag detectors then change that matrix in place. After each change,
 * keepImageInView pulls the image back into the view. zoom measures scale against the fitted size,
 * so fitting resets it to 1.
 */
package com.galveto.yellow.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its whole image centred and lets the user pinch to zoom in (up to
 * {@link #MAX_ZOOM} times), drag the zoomed image around, and double-tap back to the whole image.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    // Not final: ImageView's constructor sets the layout's image before these fields are assigned.
    private Matrix matrix;
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Only the ratio is applied, because the matrix already holds the earlier zoom.
                // For example, zoom 3 with a pinch factor of 2 clamps to 4 and post-scales by 4/3.
                float newZoom = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), MAX_ZOOM));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepImageInView();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector gives the distance as the last position minus the new one, so
                // negating it moves the image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                keepImageInView();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                fitImage();
                return true;
            }
        });
        // Usually does nothing here because the view has no size yet; onSizeChanged fits the image
        // once it is laid out.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed in, drags move the image rather than the views around it.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        }
        // Always consumes the event, so both detectors keep receiving the rest of the gesture.
        return true;
    }

    /**
     * Scales the whole image into the view, centred, and drops any zoom.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Waits until both the view and the drawable have a size, which keeps the scale below free
        // of division by zero.
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        // For example, a 1000×500 image in a 500×500 view gets scale 0.5, becomes 500×250 and is
        // moved down by (500 - 250) / 2 = 125.
        float scale = Math.min(getWidth() / width, getHeight() / height);
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - width * scale) / 2f, (getHeight() - height * scale) / 2f);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Centres the image along a side where it is smaller than the view, and otherwise moves it so
     * that no gap shows at that side's edges.
     */
    private void keepImageInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Maps the drawable's own rectangle through the current matrix to find where the image
        // sits in the view now.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(shift(bounds.left, bounds.right, getWidth()), shift(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        // If the image is no wider than the view, it is centred. For example, start 10 and end 110
        // in a 300-wide view shift by (300 - 10 - 110) / 2 = 90, giving 100..200.
        if (end - start <= size) {
            return (size - start - end) / 2f;
        }
        // When the image is larger than the view, it cannot show a gap at both edges, so at most
        // one of these two shifts applies.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
