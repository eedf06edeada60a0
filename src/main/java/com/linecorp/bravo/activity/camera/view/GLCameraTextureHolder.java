package com.linecorp.bravo.activity.camera.view;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

import com.linecorp.bravo.activity.camera.controller.CameraController;
import com.linecorp.bravo.activity.camera.model.HardwareCameraParameters;
import com.linecorp.bravo.activity.camera.model.PictureSize;
import com.linecorp.bravo.gl.gpuimage.GPUImageFilter;

/**
 * The camera's external texture and its SurfaceTexture: each new camera frame asks for a render,
 * and the renderer latches it on the GL thread.
 */
public class GLCameraTextureHolder {
    private int cameraTexture;
    private SurfaceTexture surfaceTexture;
    private final float[] cameraTextureTransform = new float[16];
    private volatile int cameraInputWidth;
    private volatile int cameraInputHeight;

    public GLCameraTextureHolder() {
        android.opengl.Matrix.setIdentityM(cameraTextureTransform, 0);
    }

    /**
     * GL thread: creates the external texture and the SurfaceTexture that the camera fills.
     */
    public void init(final GLRenderer.ScreenUpdater screenUpdater) {
        cameraTexture = GPUImageFilter.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(cameraTexture);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                screenUpdater.requestRender();
            }
        });
    }

    /**
     * Gives the opened camera this texture and starts its preview. The input size is the preview
     * turned upright by the display orientation.
     */
    public void setUpSurfaceTexture(CameraController controller, HardwareCameraParameters parameters) {
        PictureSize previewSize = parameters.getPreviewSize();
        boolean turned = parameters.getDisplayOrientation() % 180 != 0;
        cameraInputWidth = turned ? previewSize.height : previewSize.width;
        cameraInputHeight = turned ? previewSize.width : previewSize.height;
        controller.setPreviewTexture(surfaceTexture);
        controller.startPreview();
    }

    public void updateCameraTexture() {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(cameraTextureTransform);
    }

    public float[] getCameraTextureTransform() {
        return cameraTextureTransform;
    }

    public int getCameraTexture() {
        return cameraTexture;
    }

    public int getCameraInputWidth() {
        return cameraInputWidth;
    }

    public int getCameraInputHeight() {
        return cameraInputHeight;
    }
}
