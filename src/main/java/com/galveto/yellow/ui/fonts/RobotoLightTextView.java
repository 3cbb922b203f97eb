/*
 * Gives a TextView built in code the cached Roboto Light typeface.
 */
package com.galveto.yellow.ui.fonts;

import android.content.Context;
import android.widget.TextView;

import com.galveto.yellow.ui.FontCache;

/**
 * A TextView in Roboto Light.
 */
public class RobotoLightTextView extends TextView {

    public RobotoLightTextView(Context context) {
        super(context);
        setTypeface(FontCache.getTypeface("fonts/Roboto-Light.ttf", context));
    }
}
