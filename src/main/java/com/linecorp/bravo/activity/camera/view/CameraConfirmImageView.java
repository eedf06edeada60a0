/*
 * Shows a captured bitmap for confirmation, letting the user pan and zoom it by touch and change
 * its brightness before it is exported. Each touch event goes first to a gesture detector, where a
 * double tap restores the initial centre fit, and then to a touch controller that is handed this
 * view. Every reader of the image matrix gets the copy kept in lastAppliedMatrix. The initial fit
 * needs both a bitmap and laid-out bounds, so whichever of setImageBitmap and onLayout runs second
 * computes it. fitFace moves the image to a given scale and offset, with or without animation, and
 * touches are ignored while that animation runs.
 */
package com.linecorp.bravo.activity.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.linecorp.bravo.activity.camera.controller.CameraConfirmviewTouchEventController;
import com.linecorp.bravo.utils.graphic.ColorFilterGenerator;
import com.linecorp.bravo.utils.graphic.GraphicUtils;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * 재편집 기능이 포함된 이미지뷰
 * 1. 줌 팬 기능이 있다.
 * 2. 밝기 보정이 적용된 이미지 뷰이다.
 *
 */
public class CameraConfirmImageView extends ImageView implements android.view.View.OnTouchListener {

    static final LogObject LOG = new LogObject("CameraTakenPreview");
    private static final int FACE_FIT_ANIMATION_TIME = 300;

    private CameraConfirmviewTouchEventController controller;
    private onConfirmImageViewListener listener;

    /**
     * Notified when a touch gesture ends with the controller reporting a change, after a
     * double-tap reset, and when a face-fit animation ends; a fit without animation does not
     * notify.
     */
    interface onConfirmImageViewListener {
        void onMatrixChanged();
    }

    /**
     * @param listener the listener to set
     */
    public void setOnConfirmImageViewListener(onConfirmImageViewListener listener) {
        this.listener = listener;
    }


    /**
     * True from a second pointer going down until a pointer lifts or the gesture ends; it decides
     * whether ACTION_MOVE is handled as a pinch or as a one-finger drag.
     */
    boolean multiTouch = false;
    Paint paint = new Paint();
    RectF srcRect;
    RectF scaledSrcRect = new RectF();
    FaceDetector.Face face;
    /**
     * Kept beside the ImageView's drawable because onDraw and getScreenSizeBitmap draw this bitmap
     * themselves with bitmapPaint.
     */
    private Bitmap imageBitmap;
    /**
     * Shared by onDraw and getScreenSizeBitmap, so the filter set in setBrightness shows on screen
     * and in the exported bitmap alike.
     */
    Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG|Paint.ANTI_ALIAS_FLAG);

    /**
     * Centre-fit matrix for the current bitmap and bounds, restored by setInitialMatrix; touch
     * never changes it because setImageMatrix copies its values into lastAppliedMatrix.
     */
    private Matrix initialImageMatrix = new Matrix();
    private float currentScale = 1f;
    /**
     * Set only by the face-fit animation listener; while true, onTouch returns at once without
     * feeding the detector or the controller.
     */
    private volatile boolean isAnimating = false;
    /**
     * Bounds from onLayout in the parent's coordinates; it stays empty until the first layout,
     * which is how setImageBitmap and onLayout tell whether the fit can be computed yet.
     */
    private Rect uiRect = new Rect();
    /**
     * Own copy of the last matrix passed to setImageMatrix; getImageMatrix returns this instance,
     * so callers read and change it rather than the superclass's matrix.
     */
    private Matrix lastAppliedMatrix = new Matrix();

    public CameraConfirmImageView(Context context) {
        super(context);
        init();
    }

    public CameraConfirmImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraConfirmImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        controller = new CameraConfirmviewTouchEventController();
        // MATRIX scale type makes the superclass use the matrix given to setImageMatrix instead of
        // fitting the image itself.
        setScaleType(ScaleType.MATRIX);
        lastAppliedMatrix.reset();
        setOnTouchListener(this);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        this.imageBitmap = bm;

        // Fits only once layout has produced bounds; before that, onLayout does the fit when it
        // first runs.
        if (this.imageBitmap != null && !this.uiRect.isEmpty()) {
            GraphicUtils.centerFitMatrix(initialImageMatrix, imageBitmap, uiRect);
            this.setInitialMatrix();
        }
    }

    @Override
    public Matrix getImageMatrix() {
        return lastAppliedMatrix;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // A null matrix resets the copy to identity; otherwise the values are copied, so later
        // changes to the argument do not reach lastAppliedMatrix.
        if (matrix == null) {
            lastAppliedMatrix.reset();
        } else {
            lastAppliedMatrix.set(matrix);
        }
        super.setImageMatrix(matrix);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Taken before uiRect is overwritten: the fit runs only on the first layout, so later
        // layouts keep the current pan and zoom.
        boolean rectEmpty = false;
        if (this.uiRect.isEmpty()) {
            rectEmpty = true;
        }
        this.uiRect.left = left;
        this.uiRect.top = top;
        this.uiRect.right = right;
        this.uiRect.bottom = bottom;

        if (imageBitmap != null && rectEmpty) {
            GraphicUtils.centerFitMatrix(initialImageMatrix, imageBitmap, uiRect);
            this.setInitialMatrix();
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;

        // Returning false leaves the event unconsumed during the face-fit animation, so neither
        // the controller nor the double-tap detector sees it.
        if (isAnimating) {
            return consumed;
        }

        final float x = event.getX();
        final float y = event.getY();
        // Every event reaches the detector before the switch so it can recognise a double tap
        // across the whole gesture.
        gestureDetector.onTouchEvent(event);


        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                controller.onDown(x, y);
                multiTouch = false;
                // Returning true for ACTION_DOWN is what makes Android deliver the rest of this
                // gesture to the listener.
                consumed = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                controller.onMultiDown(this, event);
                consumed = true;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                controller.onMultiUp();
                multiTouch = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (multiTouch) {
                    controller.onMultiScroll(this, event);
                } else {
                    controller.onMove(this, x, y);
                }
                break;

            case MotionEvent.ACTION_SCROLL:
                controller.onMultiScroll(this, event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                controller.onUp(x, y);
                multiTouch = false;
                // Only gestures the controller reports as having changed the matrix notify the
                // listener, so a plain tap does not.
                if (listener != null && controller.isMatrixChanged()) {
                    listener.onMatrixChanged();
                }
                break;
        }

        return consumed;
    }

    //원본 이미지 변환 매트릭스를 초기화
    protected void setInitialMatrix() {
        // Restores the centre fit and resets the tracked scale to 1, so getCurrentScale reports 1
        // for the fitted size.
        this.setImageMatrix(initialImageMatrix);
        currentScale = 1f;
        this.invalidate();
    }

    public void setBrightness(float value) {
        // Scales the input by 30 and truncates toward zero: 0.5 gives 15, -1 gives -30, 0.04 gives
        // 1.
        int newValue = (int)(30f * value);
        ColorFilterGenerator.setColorFilteredPaint(bitmapPaint, 0, newValue);
        this.invalidate();
    }

    public void applyDeltaMatrix(Matrix deltaMatrix) {
        // Changes lastAppliedMatrix in place: postConcat applies the delta after the current
        // transform, then setImageMatrix passes the result to the superclass. With scale 2 and a
        // delta translating by 10, bitmap x maps to 2x + 10.
        Matrix matrix = getImageMatrix();
        matrix.postConcat(deltaMatrix);
        setImageMatrix(matrix);
        this.invalidate();
    }

    public float getCurrentScale() {
        return currentScale;
    }

    public void setCurrentScale(float currentScale) {
        this.currentScale = currentScale;
    }

    /**
     * Renders at the view's current size on white with the same matrix and paint as onDraw, so the
     * result matches the screen, brightness included; returns null without a bitmap.
     * Bitmap.createBitmap throws IllegalArgumentException for a width or height of 0, so this
     * needs a laid-out view.
     */
    public Bitmap getScreenSizeBitmap() throws Exception, Error {
        if (imageBitmap == null)
            return null;

        int screenWidth = this.getWidth();
        int screenHeight = this.getHeight();

        final Bitmap result = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);

        Matrix matrix = getImageMatrix();
        canvas.drawBitmap(imageBitmap, matrix, bitmapPaint);

        return result;
    }


    /**
     * A double tap restores the initial fit, resets the touch controller and notifies the listener
     * even if nothing had moved.
     */
    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            setInitialMatrix();
            controller.reset();

            if (listener != null) {
                listener.onMatrixChanged();
            }

            return true;
        }
    };

    /**
     * Field initializers run in declaration order after super(), so gestureListener is already
     * assigned and getContext() is valid when this detector is built.
     */
    final GestureDetector gestureDetector= new GestureDetector(getContext(), gestureListener) ;


    /**
     * The animation always starts from the centre-fit scale and offset computed from the bitmap
     * and uiRect, not from the current pan and zoom. dstScale is an absolute bitmap scale, and
     * dstDx and dstDy are view-pixel offsets applied after scaling. The same uiMatrix is reused
     * for every frame.
     */
    public void fitFace(float dstScale, int dstDx, int dstDy, boolean withAnimation) {
        Matrix uiMatrix = new Matrix();

        GraphicUtils.TransScaleInfo transScaleInfo = GraphicUtils.centerFitMatrixInfo(this.imageBitmap, this.uiRect);
        if (withAnimation) {
            final Animation anim = getTransScaleAnimation(uiMatrix, FACE_FIT_ANIMATION_TIME, transScaleInfo, dstScale, dstDx, dstDy);
            this.startAnimation(anim);
        } else {
            updateUIMatrix(dstScale, dstDx, dstDy, uiMatrix);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the bitmap itself instead of calling super.onDraw, so the filter in bitmapPaint
        // applies; nothing is drawn until a bitmap is set.
        if (imageBitmap != null) {
            canvas.drawBitmap(imageBitmap, getImageMatrix(), bitmapPaint);
        }
    }

    private void drawDebugInfo(Canvas canvas) {
        int saveCount = canvas.save();

        paint.setAlpha(128);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        if (srcRect != null) {
            paint.setColor(Color.BLUE);
            canvas.drawRect(srcRect, paint);

            PointF facePos = new PointF();
            face.getMidPoint(facePos);
        }

        paint.setStyle(Paint.Style.STROKE);
        if (scaledSrcRect != null) {
            paint.setColor(Color.RED);
            canvas.drawRect(this.scaledSrcRect, paint);
        }

        canvas.restoreToCount(saveCount);
    }

    private Animation getTransScaleAnimation(final Matrix uiMatrix, final int animationTime, final GraphicUtils.TransScaleInfo transScaleInfo, final float dstScale, final int dstDx, final int dstDy) {
        Animation anim = new Animation() {
            {
                this.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        CameraConfirmImageView.this.isAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        CameraConfirmImageView.this.isAnimating = false;
                        if (listener != null) {
                            listener.onMatrixChanged();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                setDuration(animationTime);
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Linear interpolation from the fit values to the targets: a fit scale of 0.5 and
                // a dstScale of 1.5 give 1.0 at interpolatedTime 0.5, and the offsets mix the same
                // way.
                final float intermediateScale = transScaleInfo.scale + (dstScale - transScaleInfo.scale) * interpolatedTime;
                final float idx = transScaleInfo.dx + (dstDx - transScaleInfo.dx) * interpolatedTime;
                final float idy = transScaleInfo.dy + (dstDy - transScaleInfo.dy) * interpolatedTime;

                CameraConfirmImageView.this.updateUIMatrix(intermediateScale, idx, idy, uiMatrix);

            }
        };

        return anim;
    }

    private void updateUIMatrix(final float intermediateScale, final float idx, final float idy, final Matrix uiMatrix) {
        // setScale replaces the matrix contents first, so the translation is added after scaling
        // and is not scaled itself: scale 2 with dx 10 maps bitmap x 5 to 20. This neither
        // notifies the listener nor changes currentScale.
        uiMatrix.setScale(intermediateScale, intermediateScale);
        uiMatrix.postTranslate(idx, idy);
        setImageMatrix(uiMatrix);
        CameraConfirmImageView.this.invalidate();
    }
}
