/*
 * Supplies the Paint text-measuring and cursor-stepping calls for the legacy graphics mode,
 * treating every character as one pixel wide so that a layout can map a touch x position back to a
 * character offset. The static run-advance call and the two cursor overloads are independent; the
 * two overloads differ only in how they give the context end and share one helper. The nested
 * picker chooses the shadow per run, so none of this code is reached under native graphics.
 */
package com.galveto.yellow;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativePaint;
import org.robolectric.shadows.ShadowPaint;

/**
 * The host's part that Robolectric 4.18.1's legacy graphics leaves out: the advance of a text run
 * up to an offset inside it, and the cursor positions beside an offset, which a text layout needs
 * to find the character under a touch (the app's link text). As the legacy measureText does,
 * every character is one pixel wide and its own cursor position. Native graphics keeps
 * Robolectric's own paint. Registered for every run in robolectric.properties.
 */
@Implements(value = Paint.class, shadowPicker = ShadowPaintRunAdvance.Picker.class)
public class ShadowPaintRunAdvance extends ShadowPaint {

    @Implementation
    protected static float nGetRunAdvance(long paintPtr, char[] text, int start, int end, int contextStart,
            int contextEnd, boolean isRtl, int offset) {
        // The advance is the count of characters from start to offset: start 3 and offset 7 give
        // 4.0. Text, context and direction are ignored, so right-to-left runs measure the same.
        return offset - start;
    }

    @Implementation
    protected int nGetTextRunCursor(long paintPtr, char[] text, int contextStart, int contextLength, int dir,
            int offset, int cursorOpt) {
        // This overload passes a length, so the end is contextStart plus contextLength: start 2
        // and length 5 give end 7.
        return cursor(contextStart, contextStart + contextLength, offset, cursorOpt);
    }

    @Implementation
    protected int nGetTextRunCursor(long paintPtr, String text, int contextStart, int contextEnd, int dir,
            int offset, int cursorOpt) {
        return cursor(contextStart, contextEnd, offset, cursorOpt);
    }

    /**
     * Steps one character in the requested direction, clamped to the context. Offset 7 with
     * CURSOR_AFTER and end 7 stays 7, and with CURSOR_BEFORE and start 0 it becomes 6. Any other
     * option, such as CURSOR_AT, returns the offset unchanged.
     */
    private static int cursor(int contextStart, int contextEnd, int offset, int cursorOpt) {
        if (cursorOpt == Paint.CURSOR_AFTER) {
            return Math.min(offset + 1, contextEnd);
        } else if (cursorOpt == Paint.CURSOR_BEFORE) {
            return Math.max(offset - 1, contextStart);
        }
        return offset;
    }

    /** Legacy graphics take this shadow, native graphics Robolectric's native one. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            // The first class serves legacy graphics and the second serves native graphics.
            super(ShadowPaintRunAdvance.class, ShadowNativePaint.class);
        }
    }
}
