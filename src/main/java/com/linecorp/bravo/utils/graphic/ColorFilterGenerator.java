package com.linecorp.bravo.utils.graphic;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Contrast and brightness as a paint's color filter.
 */
public class ColorFilterGenerator {

    /**
     * contrast scales the colours about mid grey by (100 + contrast) percent; brightness is added
     * to each of red, green and blue (0 to 255 scale). Zero for both leaves colours as they are.
     */
    public static void setColorFilteredPaint(Paint paint, int contrast, int brightness) {
        float scale = (100 + contrast) / 100f;
        float offset = 127.5f * (1 - scale) + brightness;
        ColorMatrix matrix = new ColorMatrix(new float[] {
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0 });
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
    }
}
