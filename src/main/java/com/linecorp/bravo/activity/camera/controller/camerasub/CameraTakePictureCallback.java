package com.linecorp.bravo.activity.camera.controller.camerasub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

import com.linecorp.bravo.activity.camera.controller.CameraController;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.view.CameraTakeUILayer;

/**
 * Receives the JPEG of a shutter capture, turns it upright as the preview shows it and hands it
 * to the controller on the UI thread.
 */
public class CameraTakePictureCallback implements Camera.PictureCallback {
    protected final Activity owner;
    protected final CameraModel model;
    protected final CameraController controller;
    protected final int orientation;

    public CameraTakePictureCallback(Activity owner, CameraModel model, CameraTakeUILayer takeLayer,
            CameraController controller, int orientation) {
        this.owner = owner;
        this.model = model;
        this.controller = controller;
        this.orientation = orientation;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        deliver(BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    /**
     * Turns the sensor image by the display orientation (plus the given one) and mirrors a front
     * camera image, as the preview shows it.
     */
    protected void deliver(Bitmap sensorBitmap) {
        Matrix matrix = new Matrix();
        matrix.setRotate((model.getDisplayOrientation() + orientation) % 360);
        if (model.isFacingFront()) {
            matrix.postScale(-1, 1);
        }
        final Bitmap picture = Bitmap.createBitmap(sensorBitmap, 0, 0, sensorBitmap.getWidth(), sensorBitmap.getHeight(),
                matrix, true);
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controller.onCompleteTakePicture(picture, 0f);
            }
        });
    }
}
