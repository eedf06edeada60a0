package com.linecorp.bravo.utils.graphic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * Density conversion and the center-fit transform of a bitmap into a view rect.
 */
public class GraphicUtils {

    private static Context context;

    /**
     * The scale and offset that show a whole bitmap centered in a rect.
     */
    public static class TransScaleInfo {
        public float scale;
        public float dx;
        public float dy;
    }

    public static void setContext(Context context) {
        GraphicUtils.context = context;
    }

    public static int dipsToPixels(float dips) {
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Sets matrix to show the whole bitmap as large as fits in the rect's size, centered. Only the
     * rect's width and height count, so the result is in the view's own coordinates.
     */
    public static void centerFitMatrix(Matrix matrix, Bitmap bitmap, Rect rect) {
        TransScaleInfo info = centerFitMatrixInfo(bitmap, rect);
        matrix.setScale(info.scale, info.scale);
        matrix.postTranslate(info.dx, info.dy);
    }

    public static TransScaleInfo centerFitMatrixInfo(Bitmap bitmap, Rect rect) {
        TransScaleInfo info = new TransScaleInfo();
        info.scale = Math.min((float) rect.width() / bitmap.getWidth(), (float) rect.height() / bitmap.getHeight());
        info.dx = (rect.width() - bitmap.getWidth() * info.scale) / 2;
        info.dy = (rect.height() - bitmap.getHeight() * info.scale) / 2;
        return info;
    }
}
