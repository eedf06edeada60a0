/*
 * Device-specific camera behavior: how to trigger a capture, and whether the camera and surface
 * view need special release handling. Implementing classes share one LOG.
 */
package com.linecorp.bravo.activity.camera.strategy;

import com.linecorp.bravo.activity.camera.controller.CameraController;

import jp.quatenex.android.commons.lang.LogObject;

public interface DeviceDependentStrategy {
    static final LogObject LOG = new LogObject("DeviceDependentStrategy");

    public void takePicture(final CameraController controller);

    public boolean needToReleaseCameraInUIThread();

    public boolean needToReleaseSurfaceView();
}
