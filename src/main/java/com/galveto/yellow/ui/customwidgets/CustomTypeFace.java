/*
 * A text span that puts a cached asset font on the paint both when text is measured and when it is
 * drawn, so measured widths match the drawn glyphs.
 */
package com.galveto.yellow.ui.customwidgets;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.galveto.yellow.ui.FontCache;

/**
 * A span that draws its text in a font from the assets' fonts folder, e.g. an action bar title
 * in "Roboto-Regular.ttf".
 */
public class CustomTypeFace extends MetricAffectingSpan {
    private final Typeface typeface;

    public CustomTypeFace(Context context, String fontFile) {
        // fontFile is a name inside the assets' "fonts/" folder; the typeface is looked up once
        // here, not on every draw.
        typeface = FontCache.getTypeface("fonts/" + fontFile, context);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        paint.setTypeface(typeface);
        // The subpixel flag is ORed into the paint's existing flags rather than replacing them.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
