/*
 * Turns the raw frame from a one-shot preview callback into a Bitmap by compressing it to JPEG and
 * decoding it again. It then passes the Bitmap to the inherited deliver, which rotates and mirrors
 * it and calls the controller on the UI thread.
 */
package com.linecorp.bravo.activity.camera.controller.camerasub;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.linecorp.bravo.activity.camera.controller.CameraController;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.view.CameraTakeUILayer;

import java.io.ByteArrayOutputStream;

/**
 * Silent capture: takes one NV21 preview frame, converts it and hands it on like a shutter
 * capture.
 */
public class CameraTakePreviewCallback extends CameraTakePictureCallback implements Camera.PreviewCallback {

    public CameraTakePreviewCallback(Activity owner, CameraModel model, CameraTakeUILayer takeLayer,
            CameraController controller, int orientation) {
        super(owner, model, takeLayer, controller, orientation);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame has the preview size, which is at most 1280 wide when HardwareCameraController
        // found a 4:3 size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is the platform's default preview format, and open never sets another one.
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The whole frame is compressed at quality 95.
        yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height), 95, jpeg);
        byte[] bytes = jpeg.toByteArray();
        deliver(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
}
