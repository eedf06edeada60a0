/*
 * Calls run in this order. open picks the camera, orientation, preview size and focus mode and
 * copies them into CameraModel. setPreviewTexture and startPreview start the frames. autoFocus,
 * takePicture and takePictureSilently act on the open camera. release closes it, and open calls
 * release first. The static CameraModel.cameraStatus follows these steps, from OPENING through
 * PREVIEW_READY to CLOSING and NOT_OPENED.
 */
package com.linecorp.bravo.activity.camera.controller.camerasub;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.HardwareCameraParameters;
import com.linecorp.bravo.infra.LogTag;

import java.util.Collections;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Owns the android.hardware.Camera: opens it with a 4:3 preview, hands it the preview texture,
 * starts and stops the preview, focuses, captures and sets the exposure. Called from the UI thread
 * and from the controller's serial task thread, so every camera access is synchronized. It keeps
 * the camera part of CameraModel up to date.
 */
public class HardwareCameraController {
    private static final LogObject LOG = LogTag.LOG_CAMERA;
    /**
     * Caps the width that choosePreviewSize may pick: 1280x960 is allowed, but 1440x1080 is not.
     */
    private static final int MAX_PREVIEW_WIDTH = 1280;

    private final Activity owner;
    private final CameraModel model;

    private Camera camera;
    private HardwareCameraParameters cameraParameters;
    private volatile boolean surfaceReady;
    /**
     * Volatile because setReadyToFocus and isReadyToFocus use it without the lock. startPreview
     * sets it, and autoFocus and release clear it.
     */
    private volatile boolean readyToFocus;

    public HardwareCameraController(Activity owner, CameraModel model) {
        this.owner = owner;
        this.model = model;
    }

    /**
     * The preview goes to the GL camera texture (setPreviewTexture), not to the holder.
     */
    public synchronized void open(SurfaceHolder holder, int cameraId, Camera.AutoFocusMoveCallback autoFocusMoveCallback)
            throws Exception {
        // Releases any camera already held, so calling open again, for example to switch cameras,
        // frees the old one before Camera.open.
        release();
        int numberOfCameras = Camera.getNumberOfCameras();
        // With two cameras, ids 0 and 1 pass and id 2 throws before any status change.
        if (cameraId < 0 || cameraId >= numberOfCameras) {
            throw new IllegalStateException("no camera " + cameraId + " of " + numberOfCameras);
        }
        CameraModel.cameraStatus = CameraModel.CameraStatus.OPENING;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        camera = Camera.open(cameraId);

        boolean facingFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int displayOrientation = getDisplayOrientation(info, facingFront);
        camera.setDisplayOrientation(displayOrientation);

        Camera.Parameters parameters = camera.getParameters();
        // Null means no 4:3 size fit, and the camera keeps its default preview size.
        Camera.Size previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Guards against a null list so the contains checks below need no null test.
        if (focusModes == null) {
            focusModes = Collections.emptyList();
        }
        // Continuous picture focus is used only when a move callback is given and the camera
        // supports that mode. Otherwise AUTO is used if supported; if not, the camera's default
        // mode stays.
        boolean continuousFocus = autoFocusMoveCallback != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        if (continuousFocus) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        if (continuousFocus) {
            camera.setAutoFocusMoveCallback(autoFocusMoveCallback);
        }

        // The parameters are read back after setParameters, so the model holds what the camera
        // reports rather than what was requested.
        cameraParameters = new HardwareCameraParameters(camera.getParameters(), displayOrientation);
        model.setCurrentCameraId(cameraId);
        model.numberOfCameras = numberOfCameras;
        model.setFacingFront(facingFront);
        model.setDisplayOrientation(displayOrientation);
        model.continuousFocus = continuousFocus;
        // Depends only on AUTO support, so it can be true while continuousFocus is also true.
        model.canAutoFocus = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        model.setHardwareCameraParam(cameraParameters);
        CameraModel.cameraStatus = CameraModel.CameraStatus.OPENED_BUT_PREVIEW_NOT_READY;
        LOG.info(String.format("camera %d opened: preview %dx%d, orientation %d", cameraId,
                cameraParameters.getPreviewSize().width, cameraParameters.getPreviewSize().height, displayOrientation));
    }

    /**
     * Converts the display rotation to degrees and combines it with the sensor's mounting angle.
     * For example, a back sensor at 90 gives (90 - 0 + 360) % 360 = 90 with the display at
     * rotation 0, and 0 at rotation 90.
     */
    private int getDisplayOrientation(Camera.CameraInfo info, boolean facingFront) {
        int degrees = 0;
        switch (owner.getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        default:
            break;
        }
        // For example, a front sensor at 270 with display rotation 0 gives (360 - 270) % 360 = 90.
        // The outer % 360 turns a sum of 0 or 360 into 0 rather than 360.
        if (facingFront) {
            // The front camera is mirrored, so its turn is counted the other way.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The largest 4:3 size not wider than MAX_PREVIEW_WIDTH; null keeps the camera's own.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // An integer check for exactly 4:3: 1280x960 passes (3840 = 3840) and 1280x720
                // fails. Among sizes of equal width, the first one listed is kept.
                if (size.width * 3 == size.height * 4 && size.width <= MAX_PREVIEW_WIDTH
                        && (best == null || size.width > best.width)) {
                    best = size;
                }
            }
        }
        return best;
    }

    public void setSurfaceReady(boolean surfaceReady) {
        this.surfaceReady = surfaceReady;
    }

    public synchronized void setPreviewTexture(SurfaceTexture surfaceTexture) throws Exception {
        if (camera != null) {
            camera.setPreviewTexture(surfaceTexture);
        }
    }

    /**
     * Needs a prior successful open; the status is PREPARING_PREVIEW while startPreview runs.
     */
    public synchronized void startPreview() throws Exception {
        if (camera == null) {
            throw new IllegalStateException("camera is not opened");
        }
        CameraModel.cameraStatus = CameraModel.CameraStatus.PREPARING_PREVIEW;
        camera.startPreview();
        readyToFocus = true;
        CameraModel.cameraStatus = CameraModel.CameraStatus.PREVIEW_READY;
    }

    /**
     * Does nothing when no camera is open. The finally releases the camera and clears the field
     * even when stopPreview throws, so a later open can go ahead.
     */
    public synchronized void release() {
        if (camera == null) {
            return;
        }
        CameraModel.cameraStatus = CameraModel.CameraStatus.CLOSING;
        readyToFocus = false;
        try {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        } finally {
            camera.release();
            camera = null;
            CameraModel.cameraStatus = CameraModel.CameraStatus.NOT_OPENED;
        }
    }

    /**
     * Not synchronized. It returns the snapshot from the last open, which release does not clear.
     */
    public HardwareCameraParameters getCameraParameters() {
        return cameraParameters;
    }

    /**
     * Returns a fresh copy from the camera on each call, or null when no camera is open.
     */
    public synchronized Camera.Parameters getParameters() {
        return camera == null ? null : camera.getParameters();
    }

    /**
     * Counts the device's cameras whether or not one is open.
     */
    public boolean canSwitchCamera() {
        return Camera.getNumberOfCameras() > 1;
    }

    public void setReadyToFocus(boolean readyToFocus) {
        this.readyToFocus = readyToFocus;
    }

    public boolean isReadyToFocus() {
        return readyToFocus;
    }

    /**
     * Focuses once in auto mode, on focusArea (camera coordinates, -1000..1000) where the camera
     * takes focus areas.
     */
    public synchronized void autoFocus(Camera.AutoFocusCallback callback, Rect focusArea) throws Exception {
        if (camera == null) {
            throw new IllegalStateException("camera is not opened");
        }
        Camera.Parameters parameters = camera.getParameters();
        // The weight 1000 is the largest a Camera.Area allows. Without focus-area support,
        // focusArea is ignored and the camera picks its own area.
        if (focusArea != null && parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(focusArea, 1000)));
        }
        // The focus mode stays AUTO after this call, even if open chose continuous focus.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        // Cleared before focusing starts; the caller turns it back on through setReadyToFocus.
        readyToFocus = false;
        camera.autoFocus(callback);
    }

    public synchronized void takePictureSilently(Camera.PreviewCallback callback) {
        if (camera != null) {
            // Only the next preview frame reaches the callback, for example a
            // CameraTakePreviewCallback. With no open camera, the call does nothing and no
            // callback follows.
            camera.setOneShotPreviewCallback(callback);
        }
    }

    public synchronized void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        if (camera != null) {
            // Likewise ignored when no camera is open, so none of the callbacks run.
            camera.takePicture(shutter, raw, postview, jpeg);
        }
    }

    public synchronized void clearPreviewCallback() {
        if (camera != null) {
            camera.setPreviewCallback(null);
        }
    }

    /**
     * -1..1 spread over the camera's exposure compensation range; ignored while no camera is open.
     */
    public synchronized void setBrightness(float brightness) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // The minimum is zero or negative, so limit is never negative. For example, a range of
        // -12..12 maps 0.5 to 6 and -0.5 to round(-0.5 * 12) = -6. A camera without exposure
        // compensation reports 0..0, which gives 0.
        int limit = brightness > 0 ? parameters.getMaxExposureCompensation() : -parameters.getMinExposureCompensation();
        parameters.setExposureCompensation(Math.round(brightness * limit));
        camera.setParameters(parameters);
    }
}
