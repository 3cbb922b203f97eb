/*
 * Catches the finger-up of a tap on a link in a TextView and gives the tapped URLSpan's URL to a
 * listener. The touch point is turned into a character offset through the widget's layout, and
 * only URLSpans at that offset count. Every other event, and every event while no listener is set,
 * goes on to LinkMovementMethod.
 */
package com.galveto.yellow.ui;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A {@link LinkMovementMethod} that hands a tapped link's address to an
 * {@link OnLinkClickedListener} instead of opening it. Without a listener links open as usual.
 */
public class CustomizableLinkMovementMethod extends LinkMovementMethod {

    public interface OnLinkClickedListener {
        void onLinkClicked(String url);
    }

    private OnLinkClickedListener onLinkClickedListener;

    public void setOnLinkClickedListener(OnLinkClickedListener onLinkClickedListener) {
        this.onLinkClickedListener = onLinkClickedListener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && onLinkClickedListener != null) {
            // Screen touch coordinates become layout coordinates by taking off the padding and
            // adding the scroll; a touch at x 50 with left padding 16 and scroll 0 gives 34.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            // The nearest offset on the touched line is used, so a tap past the end of a line can
            // map to a link that ends the line.
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length != 0) {
                // Clears any selection LinkMovementMethod made on the down event, so the link is
                // not left highlighted.
                Selection.removeSelection(buffer);
                // When links overlap, only the first span returned is reported.
                onLinkClickedListener.onLinkClicked(links[0].getURL());
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
