/*
 * Gives a TextView built in code the cached Roboto Regular typeface, with BOLD passed as the style
 * so the platform emboldens it.
 */
package com.galveto.yellow.ui.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.galveto.yellow.ui.FontCache;

/**
 * A TextView in bold Roboto. The assets carry no bold face, so Roboto Regular is drawn bold.
 */
public class RobotoBoldTextView extends TextView {

    public RobotoBoldTextView(Context context) {
        super(context);
        setTypeface(FontCache.getTypeface("fonts/Roboto-Regular.ttf", context), Typeface.BOLD);
    }
}
