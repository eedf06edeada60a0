package com.linecorp.bravo.activity.camera.model;

import android.hardware.Camera;

/**
 * What the opened camera was set up with: its preview size, how its image is turned against the
 * display, whether it faces the user and whether it takes focus areas.
 */
public class HardwareCameraParameters {
    private final PictureSize previewSize;
    private final int displayOrientation;
    private final boolean facingFront;
    private final boolean focusAreaSupported;

    public HardwareCameraParameters(Camera.Parameters parameters, int displayOrientation, boolean facingFront) {
        Camera.Size size = parameters.getPreviewSize();
        this.previewSize = new PictureSize(size.width, size.height);
        this.displayOrientation = displayOrientation;
        this.facingFront = facingFront;
        this.focusAreaSupported = parameters.getMaxNumFocusAreas() > 0;
    }

    public PictureSize getPreviewSize() {
        return previewSize;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public boolean isFacingFront() {
        return facingFront;
    }

    public boolean isFocusAreaSupported() {
        return focusAreaSupported;
    }
}
