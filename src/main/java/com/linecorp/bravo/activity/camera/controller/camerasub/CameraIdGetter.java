/*
 * Looks up camera ids by the facing the platform reports for each camera.
 */
package com.linecorp.bravo.activity.camera.controller.camerasub;

import android.hardware.Camera;

import com.linecorp.bravo.activity.camera.model.CameraModel;

/**
 * Finds camera ids by facing.
 */
public class CameraIdGetter {
    public static final int INVALID_CAMERA_ID = CameraModel.INVALID_CAMERA_ID;

    /**
     * The first camera facing the user, else camera 0.
     */
    public static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id;
            }
        }
        // Reached when no camera faces front, such as on a device with only a back camera. It
        // returns 0 even when the device reports no cameras.
        return 0;
    }
}
