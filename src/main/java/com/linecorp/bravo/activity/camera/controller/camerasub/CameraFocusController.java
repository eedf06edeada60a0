package com.linecorp.bravo.activity.camera.controller.camerasub;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.lineselfie.android.R;

/**
 * Shows the focus marks where the user tapped and turns the tap into the camera's focus area.
 */
public class CameraFocusController {
    private static final int FOCUS_AREA_HALF_SIZE = 100;
    private static final int MARK_DURATION = 1000;

    private final CameraModel model;
    private final View previewView;
    private final View focusView;
    private final View focusFailedView;
    private Rect focusRect;

    private final Runnable hideMarks = new Runnable() {
        @Override
        public void run() {
            clear();
        }
    };

    public CameraFocusController(Activity owner, CameraModel model, View rootView) {
        this.model = model;
        this.previewView = rootView.findViewById(R.id.take_camera_preview_layout);
        this.focusView = rootView.findViewById(R.id.take_camera_focus_image_view);
        this.focusFailedView = rootView.findViewById(R.id.take_camera_focus_failed_image_view);
    }

    public void clear() {
        focusView.removeCallbacks(hideMarks);
        focusView.setVisibility(View.INVISIBLE);
        focusFailedView.setVisibility(View.INVISIBLE);
    }

    /**
     * A manual focus at point (preview view pixels) gets a focus area and its mark there; an
     * automatic one focuses on the whole frame with the mark in the centre.
     */
    public void autoFocus(boolean manual, Point point) {
        clear();
        int width = previewView.getWidth();
        int height = previewView.getHeight();
        Point at = manual && point != null ? point : new Point(width / 2, height / 2);
        focusRect = manual && point != null && model.isFocusAreaSupported() ? toCameraArea(at, width, height) : null;
        showAt(focusView, at);
    }

    public Rect getFocusRect() {
        return focusRect;
    }

    public void onAutoFocus(boolean success) {
        if (!success) {
            focusFailedView.setX(focusView.getX());
            focusFailedView.setY(focusView.getY());
            focusView.setVisibility(View.INVISIBLE);
            focusFailedView.setVisibility(View.VISIBLE);
        }
        focusView.postDelayed(hideMarks, MARK_DURATION);
    }

    private void showAt(View mark, Point at) {
        mark.setX(at.x - mark.getWidth() / 2f);
        mark.setY(at.y - mark.getHeight() / 2f);
        mark.setVisibility(View.VISIBLE);
    }

    /**
     * The camera's area space is -1000..1000 on the sensor, which is turned by the display
     * orientation and mirrored for the front camera.
     */
    private Rect toCameraArea(Point at, int width, int height) {
        float x = at.x * 2000f / Math.max(width, 1) - 1000;
        float y = at.y * 2000f / Math.max(height, 1) - 1000;
        if (model.isFacingFront()) {
            x = -x;
        }
        float[] sensor = new float[] { x, y };
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setRotate(-model.getDisplayOrientation());
        matrix.mapPoints(sensor);
        RectF area = new RectF(sensor[0] - FOCUS_AREA_HALF_SIZE, sensor[1] - FOCUS_AREA_HALF_SIZE,
                sensor[0] + FOCUS_AREA_HALF_SIZE, sensor[1] + FOCUS_AREA_HALF_SIZE);
        Rect rect = new Rect();
        area.round(rect);
        rect.intersect(-1000, -1000, 1000, 1000);
        return rect;
    }
}
