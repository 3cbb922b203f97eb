/*
 * Blurs a bitmap by running a sliding-window box blur along rows, turning the picture so the next
 * run covers columns, and doing this three times. Each run reads one array and writes the other.
 * The two buffers therefore take turns, and pixels ends every pass upright.
 */
package com.galveto.yellow.ui.widget;

import android.graphics.Bitmap;

/**
 * Blurs bitmaps with three rounds of a box blur, which comes close to a Gaussian blur.
 */
public class Fastblur {
    private static final int PASSES = 3;

    /**
     * Returns a blurred copy of the bitmap; the bitmap itself is left as it is.
     *
     * @param radius how many pixels on each side are averaged in; below 1 the copy is not blurred
     */
    public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
        // Copying to ARGB_8888 gives a mutable bitmap with one int per pixel, whatever the
        // source's config.
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Second buffer for the turned picture; both buffers are allocated once and reused by all
        // passes.
        int[] turned = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < PASSES; pass++) {
            // Each call blurs the rows and turns the picture, so two calls blur both ways.
            blurRowsAndTurn(pixels, turned, width, height, radius);
            // Width and height are swapped because turned holds the picture transposed, so this
            // run blurs the original columns and turns the picture back.
            blurRowsAndTurn(turned, pixels, height, width, radius);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel of every row of in (width by height) with its radius neighbours, edge
     * pixels repeating past the ends, and writes the result to out turned (height by width).
     */
    private static void blurRowsAndTurn(int[] in, int[] out, int width, int height, int radius) {
        // The window covers radius pixels on each side plus the centre, so radius 2 averages 5
        // pixels.
        int size = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            // Fills the window for x 0, with indices below 0 repeating the first pixel; radius 2
            // sums p0, p0, p0, p1, p2.
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + Math.min(Math.max(i, 0), width - 1)];
                // The unsigned shift keeps alpha in 0..255 with no sign extension.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // Each channel is averaged separately and truncated; index x*height+y is the
                // transposed place of y*width+x.
                out[x * height + y] = (a / size) << 24 | (r / size) << 16 | (g / size) << 8 | b / size;
                // Slides the window one pixel right by adding the pixel entering at x+radius+1 and
                // removing the one leaving at x-radius, both clamped to the row.
                int next = in[row + Math.min(x + radius + 1, width - 1)];
                int last = in[row + Math.max(x - radius, 0)];
                a += (next >>> 24) - (last >>> 24);
                r += ((next >> 16) & 0xff) - ((last >> 16) & 0xff);
                g += ((next >> 8) & 0xff) - ((last >> 8) & 0xff);
                b += (next & 0xff) - (last & 0xff);
            }
        }
    }
}
