package com.linecorp.bravo.activity.camera.model;

/**
 * A camera preview or picture size in pixels, as the sensor delivers it (landscape).
 */
public class PictureSize {
    public final int width;
    public final int height;

    public PictureSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
