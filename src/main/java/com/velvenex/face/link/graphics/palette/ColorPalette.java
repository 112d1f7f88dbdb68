/*
 * Runs Palette generation in the constructor and exposes only the vibrant swatch, which it copies
 * into a small Swatch holding the RGB int.
 */
package com.velvenex.face.link.graphics.palette;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

/**
 * The prominent colours of a bitmap, computed once by the support library's Palette.
 */
public class ColorPalette {

    private final Palette palette;

    public ColorPalette(Bitmap bitmap) {
        // generate() runs on the calling thread, so the whole bitmap is analysed before the
        // constructor returns.
        palette = Palette.from(bitmap).generate();
    }

    /**
     * Null when the bitmap has no vibrant colour.
     */
    public Swatch getVibrantSwatch() {
        Palette.Swatch swatch = palette.getVibrantSwatch();
        return swatch == null ? null : new Swatch(swatch.getRgb());
    }

    public static class Swatch {
        public final int rgb;

        Swatch(int rgb) {
            this.rgb = rgb;
        }
    }
}
