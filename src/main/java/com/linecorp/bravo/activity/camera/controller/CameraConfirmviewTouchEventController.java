/*
 * Turns touch gestures on the confirm screen into step-by-step transforms for a
 * CameraConfirmImageView. A one-finger drag becomes a translation, and a two-finger gesture
 * becomes a pinch scale around the fingers' midpoint plus a rotation. Each move event builds a
 * fresh delta matrix, hands it to the view, then clears it, so the view builds up the total
 * transform while this class keeps only the previous point, distance and angle. Callers must send
 * onDown before onMove and onMultiDown before onMultiScroll, because those calls set the mode and
 * the baselines that the deltas are measured from.
 */
package com.linecorp.bravo.activity.camera.controller;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.linecorp.bravo.activity.camera.view.CameraConfirmImageView;
import com.linecorp.bravo.infra.LogTag;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class CameraConfirmviewTouchEventController {

    /** Logger */
    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    enum TouchState {
        NONE, ONE_POINT, TWO_POINT
    }

    /**
     * Minimum finger spread, in event coordinates, for a two-finger gesture to count. At or below
     * it, onMultiDown does not enter TWO_POINT and onMultiScroll skips the scale step, which also
     * keeps the distance ratio away from tiny divisors.
     */
    private static float MultiPointMinDistance = 10f;
    /**
     * Bounds on the view's total scale. A pinch step whose result would leave the range 0.1 to 10
     * is dropped rather than clamped.
     */
    private static float SCALE_MAX_LIMIT = 10f;
    private static float SCALE_MIN_LIMIT = 0.1f;

    private Matrix deltaMatrix = new Matrix();

    /**
     * Set after any delta is applied and cleared by onDown, so isMatrixChanged tells whether the
     * current gesture touched the image.
     */
    private boolean matrixChanged = false;

    private TouchState mode = TouchState.NONE;
    private PointF previousPoint = new PointF();
    private PointF pivotPoint = new PointF();
    /**
     * Baseline for the pinch ratio; onMultiDown overwrites it before any TWO_POINT scaling reads
     * it.
     */
    private float previousDistance = 1;
    private float previousRotation = 0f;

    public void reset() {
        deltaMatrix.reset();
        mode = TouchState.NONE;
        previousPoint.set(0, 0);
        pivotPoint.set(0, 0);
        previousDistance = 1;
        previousRotation = 0f;
    }

    /**
     * Reads pointer indexes 0 and 1, so the event must carry at least two pointers.
     */
    private float calcDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    private void calcPivotPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);

        // The midpoint of both fingers becomes the scale pivot, e.g. (100, 200) and (300, 400)
        // give (200, 300).
        point.set(x / 2, y / 2);

        if (AppConfig.isDebug()) {
            LOG.info("******calcPivotPoint start*******");
            LOG.info(String.format("p1(%f, %f) p2(%f, %f)", event.getX(0), event.getY(0), event.getX(1), event.getY(1)));
            LOG.info(String.format("PivotPoint(%f, %f)", x / 2, y / 2));
            LOG.info("******calcPivotPoint end*******");
        }
    }

    private float calcRotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        // atan2 of the vector from the second pointer to the first gives an absolute angle between
        // -180 and 180 degrees. onMultiScroll only uses differences between successive angles.
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    private void applyDeltaMatrix(CameraConfirmImageView imageView) {
        imageView.applyDeltaMatrix(deltaMatrix);
        imageView.invalidate();
        imageView.requestLayout();

        // Cleared after handing it over, so the next event starts from identity and no delta is
        // applied twice.
        deltaMatrix.reset();

        matrixChanged = true;
    }

    public boolean isMatrixChanged() {
        return matrixChanged;
    }

    public void onDown(float x, float y) {
        previousPoint.set(x, y);
        mode = TouchState.ONE_POINT;

        matrixChanged = false;
    }

    public boolean onMove(CameraConfirmImageView imageView, float x, float y) {
        // Outside ONE_POINT the identity matrix is still applied, so matrixChanged becomes true on
        // any move.
        deltaMatrix.reset();
        if (mode == TouchState.ONE_POINT) {
            float deltaX = x - previousPoint.x;
            float deltaY = y - previousPoint.y;
            deltaMatrix.postTranslate(deltaX, deltaY);
        }
        // Moving the baseline on every call makes each translation relative to the last event:
        // going from (10, 10) to (15, 8) translates by (5, -2).
        previousPoint.set(x, y);

        applyDeltaMatrix(imageView);
        return false;
    }

    public void onUp(float x, float y) {
        mode = TouchState.NONE;
    }

    public void onMultiDown(CameraConfirmImageView imageView, MotionEvent event) {
        if (imageView != null) {
            previousDistance = calcDistance(event);
            // If the fingers start 10 units apart or closer, the mode stays as it was, but the
            // rotation baseline below is still recorded.
            if (previousDistance > MultiPointMinDistance) {
                calcPivotPoint(pivotPoint, event);
                // The pivot is shifted by the view's left and top offsets, so it is expressed
                // relative to the view's position.
                pivotPoint.offset(-imageView.getLeft(), -imageView.getTop());
                mode = TouchState.TWO_POINT;
            }
            previousRotation = calcRotation(event);
        }
    }

    public void onMultiUp() {
        mode = TouchState.NONE;
    }

    public boolean onMultiScroll(CameraConfirmImageView imageView, MotionEvent event) {
        if (imageView == null) {
            return false;
        }
        deltaMatrix.reset();

        if (mode == TouchState.TWO_POINT) {
            //Scale
            float newDistance = calcDistance(event);
            if (newDistance > MultiPointMinDistance) {
                float currentScale = imageView.getCurrentScale();
                // Scale is a ratio of successive distances. With previousDistance 100, newDistance
                // 150 and current scale 2, deltaScale is 1.5 and newScale is 3, which is within
                // the limits and gets applied.
                float deltaScale = newDistance / previousDistance;
                float newScale = currentScale * deltaScale;

                if (newScale <= SCALE_MAX_LIMIT && newScale >= SCALE_MIN_LIMIT) {
                    deltaMatrix.postScale(deltaScale, deltaScale, pivotPoint.x, pivotPoint.y);
                    imageView.setCurrentScale(newScale);
                }
                // Updated even when the step was rejected, so the next ratio is measured from the
                // latest spread rather than the last accepted one.
                previousDistance = newDistance;
            }
            //Rotate
            float newRotation = calcRotation(event);
            if (event.getPointerCount() == 2) {
                float deltaRotation = newRotation - previousRotation;

                float[] matrixValues = new float[9];
                deltaMatrix.getValues(matrixValues);

                float deltaX = matrixValues[Matrix.MTRANS_X];
                float deltaY = matrixValues[Matrix.MTRANS_Y];
                float currScaleX = matrixValues[Matrix.MSCALE_X];
                float currScaleY = matrixValues[Matrix.MSCALE_Y];
                // The rotation centre is the delta's translation plus half the view size times the
                // delta's scale. The integer division truncates, so a width of 301 gives 150
                // before scaling.
                float xc = (imageView.getWidth() / 2) * currScaleX;
                float yc = (imageView.getHeight() / 2) * currScaleY;

                deltaMatrix.postRotate(deltaRotation, deltaX + xc, deltaY + yc);
                previousRotation = newRotation;
            }

            applyDeltaMatrix(imageView);
        }
        // Returns true whenever a view is given, even when the mode is not TWO_POINT and nothing
        // was applied.
        return true;
    }
}
