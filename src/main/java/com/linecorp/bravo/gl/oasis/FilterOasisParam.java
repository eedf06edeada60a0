/*
 * Static holder for the preview scale factors and the screen and camera sizes. The setters only
 * store values; scale factors start at 1.0, meaning no scaling, and sizes at 0 until set.
 */
package com.linecorp.bravo.gl.oasis;

/**
 * Sizes and scale factors of the current preview, kept for the filter passes (GL thread).
 */
public class FilterOasisParam {
    private static float blurPreviewScaleFactor = 1.0f;
    private static float previewScaleFactor = 1.0f;
    private static int screenDisplayWidth;
    private static int screenDisplayHeight;
    private static int cameraInputWidth;
    private static int cameraInputHeight;

    public static void setBlurPreviewScaleFactor(float factor) {
        blurPreviewScaleFactor = factor;
    }

    public static void setPreviewScaleFactor(float factor) {
        previewScaleFactor = factor;
    }

    public static void setScreenDisplaySize(int width, int height) {
        screenDisplayWidth = width;
        screenDisplayHeight = height;
    }

    /**
     * Stored as given, with no check for zero.
     */
    public static void setCameraInputSize(int width, int height) {
        cameraInputWidth = width;
        cameraInputHeight = height;
    }
}
