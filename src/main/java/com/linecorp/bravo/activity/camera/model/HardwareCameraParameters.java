package com.linecorp.bravo.activity.camera.model;

import android.hardware.Camera;

/**
 * What the opened camera was set up with: its preview size, how its image is turned against the
 * display and whether it takes focus areas.
 */
public class HardwareCameraParameters {
    private final PictureSize previewSize;
    private final int displayOrientation;
    private final boolean focusAreaSupported;

    public HardwareCameraParameters(Camera.Parameters parameters, int displayOrientation) {
        Camera.Size size = parameters.getPreviewSize();
        this.previewSize = new PictureSize(size.width, size.height);
        this.displayOrientation = displayOrientation;
        this.focusAreaSupported = parameters.getMaxNumFocusAreas() > 0;
    }

    public PictureSize getPreviewSize() {
        return previewSize;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public boolean isFocusAreaSupported() {
        return focusAreaSupported;
    }
}
