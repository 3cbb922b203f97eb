/*
 * Overrides canChildScrollUp so that SwipeRefreshLayout asks the given AdapterView, not its own
 * child, whether the content is at its top.
 */
package com.galveto.yellow.ui.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

/**
 * A SwipeRefreshLayout whose pull-to-refresh starts only when a given list is scrolled to its
 * top, for layouts where that list is not the layout's direct child (e.g. it sits in a pager).
 */
public class AdapterSwipeRefreshLayout extends SwipeRefreshLayout {
    private AdapterView<?> adapterView;

    public AdapterSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapterView(AdapterView<?> adapterView) {
        this.adapterView = adapterView;
    }

    @Override
    public boolean canChildScrollUp() {
        // Without an adapter view, the default check on the layout's own child applies.
        if (adapterView == null) {
            return super.canChildScrollUp();
        }
        // An empty list counts as being at its top, so pulling on it starts a refresh.
        if (adapterView.getChildCount() == 0) {
            return false;
        }
        View first = adapterView.getChildAt(0);
        // The list is not at its top if a later row is first, or if the first row is pushed above
        // the top padding, e.g. a top of -10 with padding 0.
        return adapterView.getFirstVisiblePosition() > 0 || first.getTop() < adapterView.getPaddingTop();
    }
}
