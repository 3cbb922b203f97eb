/*
 * Keeps one process-wide map from asset path to Typeface, so each font file is read only once.
 */
package com.galveto.yellow.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each font from the assets once and hands out the same {@link Typeface} afterwards.
 */
public class FontCache {
    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    /**
     * @param assetPath the font's path inside the assets, e.g. "fonts/Roboto-Light.ttf"
     */
    public static Typeface getTypeface(String assetPath, Context context) {
        // Locking the map makes the lookup and the load a single step, so two threads asking for
        // the same path load it only once.
        synchronized (cache) {
            Typeface typeface = cache.get(assetPath);
            if (typeface == null) {
                // A missing asset makes createFromAsset throw, and then nothing is cached for that
                // path.
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
                cache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
