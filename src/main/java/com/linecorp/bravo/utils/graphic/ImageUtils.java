package com.linecorp.bravo.utils.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Scaling into a new, mutable bitmap. The source is left as it is.
 */
public class ImageUtils {

    /**
     * Scales by the given factor. filter smooths the result.
     */
    public static Bitmap scaleGracefully(Bitmap source, float scale, boolean filter) {
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setScale((float) width / source.getWidth(), (float) height / source.getHeight());
        new Canvas(result).drawBitmap(source, matrix, filter ? new Paint(Paint.FILTER_BITMAP_FLAG) : null);
        return result;
    }

    /**
     * Scales so that the longer side becomes targetSize pixels.
     */
    public static Bitmap scaleGracefully(Bitmap source, int targetSize, boolean filter) {
        return scaleGracefully(source, (float) targetSize / Math.max(source.getWidth(), source.getHeight()), filter);
    }
}
