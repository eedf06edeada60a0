package com.linecorp.bravo.gl.oasis;

/**
 * Sizes and scale factors of the current preview, shared by the filter passes (GL thread).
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

    public static float getBlurPreviewScaleFactor() {
        return blurPreviewScaleFactor;
    }

    public static void setPreviewSaleFactor(float factor) {
        previewScaleFactor = factor;
    }

    public static float getPreviewScaleFactor() {
        return previewScaleFactor;
    }

    public static void setScreenDisplaySize(int width, int height) {
        screenDisplayWidth = width;
        screenDisplayHeight = height;
    }

    public static void setCameraInputSize(int width, int height) {
        cameraInputWidth = width;
        cameraInputHeight = height;
    }

    public static int getScreenDisplayWidth() {
        return screenDisplayWidth;
    }

    public static int getScreenDisplayHeight() {
        return screenDisplayHeight;
    }

    public static int getCameraInputWidth() {
        return cameraInputWidth;
    }

    public static int getCameraInputHeight() {
        return cameraInputHeight;
    }
}
