/*
 * Gives the header screens the action bar height in pixels, read from the current theme.
 */
package com.galveto.yellow.activity;

import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;

import com.galveto.yellow.R;

/**
 * Base of the header screens (FillGapBaseActivity): an ActionBarActivity that can tell how tall
 * the theme's action bar is.
 */
public abstract class BaseActivity extends ActionBarActivity {

    /**
     * Height of the action bar in pixels, from the theme's actionBarSize attribute; 0 when the
     * theme does not set it.
     */
    protected int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            // complexToDimensionPixelSize converts the value from its unit using the display
            // metrics. For example, 56dp at density 2 gives 112 pixels.
            return TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        return 0;
    }
}
